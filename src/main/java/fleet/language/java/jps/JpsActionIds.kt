/*
 * Action identifiers for the JPS compile, recompile and build-cache cleanup commands.
 */
package fleet.language.java.jps

import noria.model.ActionId

object JpsActionIds {
  val Compile: ActionId = ActionId("jps/compile")
  val Recompile: ActionId = ActionId("jps/recompile")
  val CleanupBuildCache: ActionId = ActionId("jps/clear-build-cache")
}
