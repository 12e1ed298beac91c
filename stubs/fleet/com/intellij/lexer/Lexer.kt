// Plain stand-in for the host's lexer interface.
package fleet.com.intellij.lexer

import fleet.com.intellij.psi.tree.IElementType

class Token(val type: IElementType, val start: Int, val end: Int) {
  override fun toString() = "$type[$start,$end)"
}

interface Lexer {
  fun tokenize(text: CharSequence): List<Token>
}
