/*
 * Registers running a single Java source file, plus debugging support for it. javaSourceTask
 * registers a CLI task type. Its launcher factory resolves the source file against the task root,
 * then emits launcher params built from the Java executable path. javaSourceDebug attaches the JVM
 * debugger to the same task type.
 */
package fleet.language.java.v2

import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.taskError
import fleet.common.topology.parseToFileAddress
import fleet.frontend.debug.v2.debugBackendTaskModifier
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.v2.CliTaskLauncherParamsFactory
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.cliTaskType
import fleet.java.common.javaExecutablePathFlow
import fleet.java.common.v2.JavaSourceTask
import fleet.java.common.v2.javaSourceLauncherID
import fleet.java.protocol.JavaSourceRunTask
import fleet.java.protocol.jvmDebuggerId
import fleet.kernel.plugins.ContributionScope
import fleet.util.Either
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest

fun ContributionScope.javaSourceTaskV2() {
  javaSourceTask()
  javaSourceDebug()
}

fun ContributionScope.javaSourceTask() {
  cliTaskType(JavaSourceRunTask.TYPE) {
    // Both keys must be present in the run context, and their values are read only when a task is
    // launched.
    val taskRoot = required(RunContextKeys.taskRoot)
    val taskRootFs = required(RunContextKeys.taskRootFs)
    presenter {
      icon = IconKeys.FileTypes.java
    }
    CliTaskLauncherParamsFactory { task ->
      val root = taskRoot.value
      val fs = taskRootFs.value
      channelFlow {
        // An unparseable source path emits a single task error and closes the flow, so no launcher
        // params are ever sent.
        val sourceAddress = fs.parseToFileAddress(task.params.sourceFile, root).getOrElse { e ->
          send(Either.taskError(e.message ?: "Failed to locate source file"))
          return@channelFlow
        }
        // collectLatest re-sends params whenever the executable path changes, cancelling work for
        // the previous value.
        javaExecutablePathFlow(root).collectLatest { javaExecutablePath ->
          val path = javaExecutablePath ?: "java"
          send(
            Either.value(
              TaskLauncherParams.new(
                javaSourceLauncherID,
                JavaSourceTask(
                  sourceAddress,
                  path,
                  task.params.options,
                  task.params.args
                )
              )
            )
          )
        }
      }
    }
  }
}

fun ContributionScope.javaSourceDebug() {
  debugBackendTaskModifier(JavaSourceRunTask.TYPE, jvmDebuggerId)
}
