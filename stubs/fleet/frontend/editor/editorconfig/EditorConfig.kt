// Plain stand-in for the host's editor and typing settings.
package fleet.frontend.editor.editorconfig

import fleet.api.FileAddress

class EditorConfigs(val indentSize: Int = 4, val continuation: Int = 8)

fun EditorConfigs.continuationIndentSize(path: FileAddress?): Int = continuation

data class TypingSettingKey(val id: String)

data class TypingSettingValue(val id: String) {
  infix fun or(other: TypingSettingValue?): Set<TypingSettingValue?> = setOf(this, other)
}

object CommonTypingSettingsKeys { val autoIndent = TypingSettingKey("autoIndent") }

object CommonTypingSettingsValues {
  val smart = TypingSettingValue("smart")
  val simple = TypingSettingValue("simple")
}

class TypingSettings(val editorConfigs: EditorConfigs = EditorConfigs(), val values: Map<TypingSettingKey, TypingSettingValue> = emptyMap()) {
  companion object { var current = TypingSettings() }
}
