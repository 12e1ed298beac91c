// Plain stand-in for the host's theme keys.
package fleet.compose.theme

data class ThemeKey<T>(val id: String) { override fun toString() = id }
