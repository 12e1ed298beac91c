/*
 * Registers the JPS application run task as a CLI task type whose launcher params are recomputed
 * from the task root, the resolved Java executable and the smart mode state, then attaches meta
 * and debugger modifiers keyed on the same task type.
 */
package fleet.language.java.v2

import fleet.common.run.api.v2.smartModeRequired
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.smartModeState
import fleet.frontend.debug.v2.debugBackendTaskModifier
import fleet.frontend.icons.IconKeys
import fleet.frontend.run.api.v2.CliTaskLauncherParamsFactory
import fleet.frontend.run.api.v2.RunContextKeys
import fleet.frontend.run.api.v2.cliTaskType
import fleet.java.common.javaExecutablePathFlow
import fleet.java.common.v2.JpsAppParams
import fleet.java.common.v2.jpsAppLauncherID
import fleet.java.protocol.JpsAppRunTask
import fleet.java.protocol.jvmDebuggerId
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.util.Either
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest

fun ContributionScope.jpsAppTaskV2() {
  cliTaskType(taskType = JpsAppRunTask.TYPE) {
    // The task root is declared as required here and read back per task through getValue inside
    // the factory.
    val taskRoot = required(RunContextKeys.taskRoot)

    presenter {
      icon = IconKeys.FileTypes.java
    }

    // The combined flow re-emits when either smart mode or the Java path changes; a null path
    // falls back to plain "java".
    CliTaskLauncherParamsFactory { task ->
      val root = getValue(taskRoot)
      // Launcher params are only offered while smart mode is running
      combine(
        query { smartModeState() }.asValuesFlow(),
        javaExecutablePathFlow(root).mapLatest { javaExecutablePath ->
          Either.value(TaskLauncherParams.new(jpsAppLauncherID, JpsAppParams(task.params, root, javaExecutablePath ?: "java")))
        }
      ) { smartModeState, taskLauncherParamsEither ->
        if (smartModeState == SmartModeState.RUNNING) taskLauncherParamsEither else Either.smartModeRequired()
      }
    }
  }

  jpsMetaModifier(taskType = JpsAppRunTask.TYPE)

  // Attaches the JVM debugger backend to this task type.
  debugBackendTaskModifier(taskType = JpsAppRunTask.TYPE, debuggerId = jvmDebuggerId)
}
