/*
 * Names the action whose trigger opens the reload-changed-classes picker.
 */
package fleet.language.java.debug

import noria.model.ActionId

object HotswapActionIds {
  val reloadChangedClasses: ActionId = ActionId("hotswap/reload-changed-classes")
}
