// Plain stand-in for the host's run configurations UI: copy handlers, run nodes and reruns.
package fleet.frontend.run.api

import com.jetbrains.rhizomedb.*
import fleet.common.run.api.*
import fleet.kernel.*
import fleet.kernel.plugins.*
import fleet.protocol.run.RunTask
import fleet.protocol.run.v2.TaskType
import noria.model.DataKey

interface ConfigurationCopyHandler {
  suspend fun preprocess(runTask: RunTask): RunTask?
}

class CopyHandlerRecord(val type: TaskType<*>, val handler: ConfigurationCopyHandler) { override fun toString() = "copy handler $type" }

fun ContributionScope.configurationCopyHandler(type: TaskType<*>, handler: ConfigurationCopyHandler) = contribute(CopyHandlerRecord(type, handler))

enum class RunOrigin { RUN, RESTART_TEST }

val runNodeDataKey = DataKey<RunNodeEntity>("runNode")

object RunNodes { var last: RunNodeEntity? = null }

suspend fun runConfigNode(runConfig: RunConfigEntity, debug: Boolean, origin: RunOrigin, prepare: ChangeScope.(RunTaskRequestEntity) -> Unit): RunNodeEntity {
  val node = change {
    val request = Db.add(RunTaskRequestEntity(runConfig.runTask, runConfig)).also { prepare(it) }
    Db.add(RunNodeEntity(null, request))
  }
  RunNodes.last = node
  Kernel.show("run '${runConfig.name}' ($origin${if (debug) ", debug" else ""}): ${node.request!!.runTask.task}")
  return node
}
