// Plain stand-in for the host's generic token types.
package fleet.com.intellij.psi

import fleet.com.intellij.psi.tree.IElementType

object TokenType {
  val WHITE_SPACE = IElementType("WHITE_SPACE")
  val ERROR_ELEMENT = IElementType("ERROR_ELEMENT")
  val BAD_CHARACTER = IElementType("BAD_CHARACTER")
}

object StringEscapesTokenTypes {
  val VALID_STRING_ESCAPE_TOKEN = IElementType("VALID_STRING_ESCAPE_TOKEN")
  val INVALID_CHARACTER_ESCAPE_TOKEN = IElementType("INVALID_CHARACTER_ESCAPE_TOKEN")
  val INVALID_UNICODE_ESCAPE_TOKEN = IElementType("INVALID_UNICODE_ESCAPE_TOKEN")
}
