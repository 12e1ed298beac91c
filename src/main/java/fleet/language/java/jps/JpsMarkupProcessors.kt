/*
 * Defines the markup processors that style JPS build output lines.
 */
package fleet.language.java.jps

import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.run.api.pty.MarkupProcessor
import fleet.frontend.run.api.pty.RegexpFileRefMarkupProcessor
import fleet.frontend.run.api.pty.RegexpMarkupProcessor
import noria.model.components.editor.TextAttributesKey
import noria.model.components.editor.editorScheme
import org.intellij.lang.annotations.Language

/**
 * Matches a word, a colon and a second word at line start, and captures the second word as
 * severity; for example `jps:WARNING` yields `WARNING`.
 */
@Language("RegExp")
private const val JPS_PREFIX: String = """^\w+:(?<severity>\w+)"""

/**
 * Maps a severity to a coloured text style; matching is case-sensitive, so `warning` or any
 * unlisted value keeps the default text colour.
 */
private fun severityAttribute(severity: String): TextAttributesKey = when (severity) {
  "INFO" -> editorScheme.text.copy(color = ThemeKeys.terminalAnsiTextCyan)
  "WARNING" -> editorScheme.text.copy(color = ThemeKeys.terminalAnsiTextYellow)
  "ERROR" -> editorScheme.text.copy(color = ThemeKeys.terminalAnsiTextRed)
  else -> editorScheme.text
}

/**
 * Captures a file path followed by ` at (line:column)`; for a path followed by ` at (12:5)`, line
 * is 12, column is 5, and ref spans the whole match.
 */
@Language("RegExp")
private val JPS_LOCATION: String = """(?<ref>${RegexpFileRefMarkupProcessor.FILE_PATH_PATTERN} at \((?<line>\d+):(?<column>\d+)\))"""

/** Colours a build output line's severity prefix and links its `path at (line:column)` to the file. */
internal val jpsMarkupProcessors: List<MarkupProcessor> = listOf(
  RegexpMarkupProcessor(JPS_PREFIX) { severityAttribute(it.groups["severity"]!!.value) },
  RegexpFileRefMarkupProcessor(JPS_LOCATION),
)
