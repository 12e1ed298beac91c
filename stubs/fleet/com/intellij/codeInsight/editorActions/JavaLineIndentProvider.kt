// Plain stand-in for the host's Java line indent provider.
package fleet.com.intellij.codeInsight.editorActions

import fleet.com.intellij.psi.*
import fleet.com.intellij.psi.impl.source.codeStyle.lineIndent.*
import fleet.com.intellij.psi.java.JavaTokenType

/** The previous code line's indent, one unit more after an unclosed ( [ {, one less on a line starting with a closer. */
class JavaLineIndentProvider(text: CharSequence, tokens: ITokenSequence, options: IndentOptions) : JavaLikeLangLineIndentProvider(text, tokens, options) {
  private val openers = setOf(JavaTokenType.LBRACE, JavaTokenType.LPARENTH, JavaTokenType.LBRACKET)
  private val closers = setOf(JavaTokenType.RBRACE, JavaTokenType.RPARENTH, JavaTokenType.RBRACKET)

  /**
   * Always returns a string, built only from the previous non-blank line and its bracket tokens;
   * IntelliJ's Java line indent provider returns null when it cannot decide, which leaves the
   * indent to the formatter.
   */
  override fun getLineIndent(offset: Long): String {
    val lineStart = text.lastIndexOf('\n', offset.toInt() - 1) + 1
    var prevEnd = lineStart - 1
    var prevStart = lineStart
    while (prevEnd >= 0) {
      prevStart = text.lastIndexOf('\n', prevEnd - 1) + 1
      if (text.substring(prevStart, prevEnd).isNotBlank()) break
      prevEnd = prevStart - 1
    }
    if (prevEnd < 0) return ""
    val unit = " ".repeat(options.indentSize)
    var depth = 0
    for (t in tokens.tokens.filter { it.startOffset in prevStart until prevEnd }) {
      if (t.type in openers) depth++ else if (t.type in closers && depth > 0) depth--
    }
    val indent = text.substring(prevStart, prevEnd).takeWhile { it == ' ' || it == '\t' } + if (depth > 0) unit else ""
    val first = tokens.tokens.firstOrNull { it.startOffset >= lineStart && it.type != TokenType.WHITE_SPACE }
    return if (first != null && first.type in closers && text.substring(lineStart, first.startOffset.toInt()).isBlank()) indent.removeSuffix(unit) else indent
  }
}
