/*
 * Scans the literal for backslashes and reports each escape as a start, an exclusive end and a
 * token type, resuming the search after the end of each escape.
 */
package fleet.language.java

import fleet.com.intellij.psi.StringEscapesTokenTypes.INVALID_CHARACTER_ESCAPE_TOKEN
import fleet.com.intellij.psi.StringEscapesTokenTypes.INVALID_UNICODE_ESCAPE_TOKEN
import fleet.com.intellij.psi.StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN
import fleet.com.intellij.psi.tree.IElementType

/** Marks the escape sequences in the text of a Java string literal token. */
val javaStringLiteralNodeAction: (CharSequence, (Int, Int, IElementType) -> Unit) -> Unit = { text, mark ->
  var i = text.indexOf('\\')
  while (i in 0 until text.length - 1) {
    // A backslash in the last position is never examined.
    val c = text[i + 1]
    var j = i + 2
    fun take(max: Int, ok: (Char) -> Boolean) { while (j < minOf(max, text.length) && ok(text[j])) j++ }
    // Octal escapes starting with 0-3 take up to three digits, others up to two: "\377" is one
    // escape, while "\477" is "\47" followed by "7".
    val type = when (c) {
      in "btnfrs\"'\\" -> VALID_STRING_ESCAPE_TOKEN
      in '0'..'7' -> VALID_STRING_ESCAPE_TOKEN.also { take(if (c <= '3') i + 4 else i + 3) { it in '0'..'7' } }
      'u' -> {
        // Any number of u's may follow the backslash; fewer than four hex digits after them makes
        // the escape invalid.
        take(text.length) { it == 'u' }
        val h = j
        take(h + 4) { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        if (j - h == 4) VALID_STRING_ESCAPE_TOKEN else INVALID_UNICODE_ESCAPE_TOKEN
      }
      else -> INVALID_CHARACTER_ESCAPE_TOKEN
    }
    mark(i, j, type)
    // Resuming at j keeps an escaped backslash from starting another escape: in \\n only the first
    // two characters are marked.
    i = text.indexOf('\\', j)
  }
}
