// Plain stand-in for the host's named theme colours.
package fleet.compose.theme.keys

import fleet.compose.theme.ThemeKey

object ThemeKeys {
  val terminalAnsiTextCyan = ThemeKey<String>("cyan")
  val terminalAnsiTextYellow = ThemeKey<String>("yellow")
  val terminalAnsiTextRed = ThemeKey<String>("red")
}
