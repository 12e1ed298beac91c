// Plain stand-in for the host's editor colour scheme keys.
package noria.model.components.editor

import fleet.compose.theme.ThemeKey
import kotlin.properties.ReadOnlyProperty

enum class HoverableKind { None, HyperLink }

data class TextAttributesKey(val id: String, val color: ThemeKey<String>? = null, val kind: HoverableKind = HoverableKind.None) {
  override fun toString() = id.substringAfter('.') + (color?.let { "($it)" } ?: "") + if (kind == HoverableKind.HyperLink) "+link" else ""
}

class EditorSchemeGenerator(val language: String) {
  private val keys = ReadOnlyProperty<Any?, TextAttributesKey> { _, p -> TextAttributesKey("$language.${p.name}") }
  val text by keys
  val keyword by keys
  val string by keys
  val number by keys
  val lineComment by keys
  val blockComment by keys
  val docComment by keys
  val operator by keys
  val braces by keys
  val brackets by keys
  val parentheses by keys
  val semicolon by keys
  val comma by keys
  val dot by keys
  val validEscape by keys
  val invalidEscape by keys
  val todo by keys
  val badCharacter by keys
  val identifier by keys
  val parameter by keys
  val field by keys
  val staticField by keys
  val functionDeclaration by keys
  val functionCall by keys
  val `class` by keys
  val metadata by keys
}

val editorScheme = EditorSchemeGenerator("editor")
