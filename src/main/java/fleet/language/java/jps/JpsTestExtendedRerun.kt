/*
 * Registers one rerun action for each RerunTestUntilActionId entry, plus a test context menu whose
 * items fire those same action ids, so both paths end in the same callback. Each action reruns the
 * chosen run node's configuration with RESTART_TEST origin, under the debugger when that flag is
 * set. For JPS test tasks it also rewrites the request's stored task so that its options carry the
 * selected repeat mode in place of any earlier repeat argument.
 */
package fleet.language.java.jps

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.run.api.RunTaskRequestEntity
import fleet.common.run.api.configuration
import fleet.common.run.api.requestEntity
import fleet.common.run.api.root
import fleet.compose.theme.components.MenuItem
import fleet.frontend.actions.actions
import fleet.frontend.run.api.RunOrigin
import fleet.frontend.run.api.runConfigNode
import fleet.frontend.run.api.runNodeDataKey
import fleet.frontend.run.api.test.testContextActions
import fleet.java.protocol.JpsTestRunTask
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.saga
import kotlinx.serialization.json.Json
import noria.NoriaContext
import noria.model.Trigger
import noria.model.performAction
import noria.ui.components.triggerToShortcut

/**
 * These are the exact-match repeat arguments that isRepeatArgument recognises, one per mode.
 */
private val repeatModes = RepeatMode.entries.map { it.arg }
private const val N_TIMES_PREFIX = "@N Times"

fun ContributionScope.jpsTestExtendedRerun() {
  actions {
    RerunTestUntilActionId.entries.forEach { rerunActionId ->
      action(rerunActionId.id, "Rerun ${rerunActionId.mode.arg}") {
        val contextRunNode = required(runNodeDataKey)
        // This is optional, and a missing value is read as false below, so the rerun then runs
        // without the debugger.
        val rerunWithDebug = optional(fleet.frontend.run.impl.test.view.rerunWithDebug)

        dynamic {
          // The node may no longer exist; any null along this chain leaves the action without a
          // callback.
          getValue(contextRunNode)
            .takeIfExists()
            ?.root
            ?.requestEntity()
            ?.runConfigEntity
            ?.let { runConfig ->
              callback {
                // Runs in the scope of the contribution that registered these actions.
                saga(this@jpsTestExtendedRerun.contributorScope, runConfig) {
                  runConfigNode(
                    runConfig,
                    getValue(rerunWithDebug) ?: false,
                    RunOrigin.RESTART_TEST
                  ) { request ->
                    val runTask = request.runTask
                    // Only JPS test tasks get the repeat option; any other task type is rerun
                    // unchanged.
                    if (runTask.type == JpsTestRunTask.TYPE) {
                      // Decodes the stored task so its options can be edited, then re-encodes the
                      // copy with the same serializer before storing it back on the request.
                      val jpsTestRunTask = runTask.configuration<JpsTestRunTask>()

                      // drop any earlier repeat argument and append the selected mode
                      this[request, RunTaskRequestEntity.runTaskAttr] = runTask.copy(
                        task = Json.encodeToJsonElement(JpsTestRunTask.serializer(), jpsTestRunTask.copy(
                          options = jpsTestRunTask.options
                            .filterNot { it.isRepeatArgument() }
                          + rerunActionId.mode.arg
                        ))
                      )
                    }
                  }
                }
              }
            }
        }
      }
    }
  }

  // The menu entries fire the same action ids registered above, so they share their handlers and
  // shortcuts.
  testContextActions(JpsTestRunTask.TYPE) {
    // Builds a single "Rerun" group with one item per entry, in entry order. Each item's shortcut
    // is read from its action's trigger.
    listOf(
      MenuItem.Group("Rerun", *RerunTestUntilActionId.entries.map { menuItem(it.mode.arg, it.id) }.toTypedArray())
    )
  }
}

@Composable
private fun NoriaContext.menuItem(name: String, trigger: Trigger) =
  MenuItem.Action(
    name = name,
    shortcut = triggerToShortcut(trigger),
  ) { it.performAction(trigger) }

private fun String.isRepeatArgument() =
  this in repeatModes
  || startsWith(N_TIMES_PREFIX)
     && substring(N_TIMES_PREFIX.length).toIntOrNull() != null
