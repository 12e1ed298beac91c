/*
 * Binds each rerun action to the RepeatMode it requests. The raw id string is wrapped into an
 * ActionId once, when each constant is constructed.
 */
package fleet.language.java.jps

import noria.model.ActionId

enum class RerunTestUntilActionId(id: String, val mode: RepeatMode) {
  RerunUntilFailure("run/rerun-until-failure", RepeatMode.UNTIL_FAILURE),
  RerunUntilSuccess("run/rerun-until-success", RepeatMode.UNTIL_SUCCESS),
  RerunUntilStopped("run/rerun-until-stopped", RepeatMode.UNLIMITED),
  RerunOnce ("run/rerun-once", RepeatMode.ONCE);

  val id: ActionId = ActionId(id)

}
