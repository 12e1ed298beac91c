// Plain stand-in for the host's icon keys.
package fleet.frontend.icons

import fleet.compose.theme.ThemeKey

object IconKeys {
  val build = ThemeKey<String>("build")
  object Nodes {
    val `class` = ThemeKey<String>("class")
    val `interface` = ThemeKey<String>("interface")
    val method = ThemeKey<String>("method")
    val field = ThemeKey<String>("field")
  }
  object FileTypes { val java = ThemeKey<String>("java") }
}
