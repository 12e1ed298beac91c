// Plain stand-in for the host's context menu items.
package fleet.compose.theme.components

import noria.model.ActionContext

sealed class MenuItem(val name: String) {
  class Action(name: String, val shortcut: String?, val callback: (ActionContext) -> Unit) : MenuItem(name)
  class Group(name: String, vararg val items: MenuItem) : MenuItem(name)
}
