// Plain stand-in for the host's run configurations, requests and run nodes.
package fleet.common.run.api

import com.jetbrains.rhizomedb.*
import fleet.api.FileAddress
import fleet.common.fs.SharedProjectRootEntity
import fleet.protocol.run.RunTask
import kotlinx.serialization.json.*

val jsonIgnoreUnknownKeys: Lazy<Json> = lazy { Json { ignoreUnknownKeys = true } }

inline fun <reified T> RunTask.configuration(): T = jsonIgnoreUnknownKeys.value.decodeFromJsonElement(task)

fun projectDir(runTask: RunTask): FileAddress? = SharedProjectRootEntity.all().map { it.fileAddress }
  .firstOrNull { runTask.workingDir.path.value.startsWith(it.path.value) }

class RunConfigEntity(val name: String, val runTask: RunTask) : Entity()

class RunTaskRequestEntity(var runTask: RunTask, val runConfigEntity: RunConfigEntity?) : Entity() {
  companion object { val runTaskAttr = attribute(RunTaskRequestEntity::runTask) }
}

class RunNodeEntity(val parent: RunNodeEntity?, val request: RunTaskRequestEntity?) : Entity()

val RunNodeEntity.root: RunNodeEntity get() = parent?.root ?: this

fun RunNodeEntity.requestEntity(): RunTaskRequestEntity? = request
