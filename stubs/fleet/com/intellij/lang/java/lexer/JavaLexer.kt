// Plain stand-in for the host's Java lexer.
package fleet.com.intellij.lang.java.lexer

import fleet.com.intellij.lexer.*
import fleet.com.intellij.pom.java.LanguageLevel
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.impl.source.BasicJavaDocElementType
import fleet.com.intellij.psi.java.JavaTokenType as J

/**
 * The level is stored but never read, so every word in KEYWORDS is a keyword at every level;
 * IntelliJ's JavaLexer checks the level for words such as assert and enum.
 */
class JavaLexer(val level: LanguageLevel) : Lexer {
  private val ops = (J.OPERATORS + J.SEPARATORS).entries.sortedByDescending { it.key.length }

  override fun tokenize(text: CharSequence): List<Token> {
    val out = ArrayList<Token>()
    val n = text.length
    var i = 0
    fun at(k: Int) = if (k < n) text[k] else '\u0000'
    fun cp(k: Int) = Character.codePointAt(text, k)
    fun ws(c: Char) = c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u000c'
    fun eol(k: Int): Int { var j = k; while (j < n && text[j] != '\n' && text[j] != '\r') j++; return j }
    fun skip(k: Int, ok: (Char) -> Boolean): Int { var j = k; while (j < n && (ok(text[j]) || text[j] == '_')) j++; return j }
    fun exp(k: Int) = skip(if (at(k + 1) == '+' || at(k + 1) == '-') k + 2 else k + 1, Char::isDigit)
    while (i < n) {
      val c = text[i]
      var j = i + 1
      val type = when {
        ws(c) -> TokenType.WHITE_SPACE.also { while (j < n && ws(text[j])) j++ }
        c == '/' && at(i + 1) == '/' -> J.END_OF_LINE_COMMENT.also { j = eol(i) }
        c == '/' && at(i + 1) == '*' -> {
          j = text.indexOf("*/", i + 2).let { if (it < 0) n else it + 2 }
          if (at(i + 2) == '*' && at(i + 3) != '/') BasicJavaDocElementType.DOC_COMMENT else J.C_STYLE_COMMENT
        }
        text.startsWith("\"\"\"", i) -> {
          j = i + 3
          while (j < n && !text.startsWith("\"\"\"", j)) j += if (text[j] == '\\') 2 else 1
          j = minOf(n, j + 3)
          J.TEXT_BLOCK_LITERAL
        }
        c == '"' || c == '\'' -> {
          val e = eol(i)
          while (j < e && text[j] != c) j += if (text[j] == '\\') 2 else 1
          j = minOf(j + 1, e)
          if (c == '"') J.STRING_LITERAL else J.CHARACTER_LITERAL
        }
        c.isDigit() || c == '.' && at(i + 1).isDigit() -> {
          var real = false
          val hex = c == '0' && at(i + 1) in "xX"
          if (hex || c == '0' && at(i + 1) in "bB") {
            j = skip(i + 2) { it.isDigit() || hex && (it.lowercaseChar() in 'a'..'f' || it == '.') }
            if (hex && at(j) in "pP") { real = true; j = exp(j) }
          } else {
            j = skip(i, Char::isDigit)
            if (at(j) == '.' && at(j + 1) != '.') { real = true; j = skip(j + 1, Char::isDigit) }
            if (at(j) in "eE") { real = true; j = exp(j) }
          }
          when (at(j)) {
            'l', 'L' -> J.LONG_LITERAL.also { j++ }
            'f', 'F' -> J.FLOAT_LITERAL.also { j++ }
            'd', 'D' -> J.DOUBLE_LITERAL.also { j++ }
            else -> if (real) J.DOUBLE_LITERAL else J.INTEGER_LITERAL
          }
        }
        Character.isJavaIdentifierStart(cp(i)) -> {
          j = i
          while (j < n && Character.isJavaIdentifierPart(cp(j))) j += Character.charCount(cp(j))
          J.KEYWORDS[text.substring(i, j)] ?: J.IDENTIFIER
        }
        else -> ops.firstOrNull { text.startsWith(it.key, i) }?.also { j = i + it.key.length }?.value
          ?: TokenType.BAD_CHARACTER.also { j = i + Character.charCount(cp(i)) }
      }
      out += Token(type, i, j)
      i = j
    }
    return out
  }
}
