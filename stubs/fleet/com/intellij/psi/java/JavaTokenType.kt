// Plain stand-in for the host's Java token types.
package fleet.com.intellij.psi.java

import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

private class Reg(val m: HashMap<String, IElementType>?, val s: String? = null) {
  operator fun provideDelegate(o: Any?, p: KProperty<*>): ReadOnlyProperty<Any?, IElementType> {
    val t = IElementType(p.name)
    m?.put(s ?: p.name.removeSuffix("_KEYWORD").lowercase(), t)
    return ReadOnlyProperty { _, _ -> t }
  }
}

object JavaTokenType {
  /**
   * Only these fixed words become keyword types; IntelliJ's JavaTokenType also defines restricted
   * words such as var, record and yield as keyword types, which its parser assigns to identifiers
   * from context.
   */
  val KEYWORDS = (
    "abstract assert boolean break byte case catch char class const continue default do double else enum " +
    "extends final finally float for goto if implements import instanceof int interface long native new " +
    "package private protected public return short static strictfp super switch synchronized this throw " +
    "throws transient try void volatile while true false null"
  ).split(' ')
    .associateWith { IElementType(it.uppercase() + "_KEYWORD") }
  val SEPARATORS = HashMap<String, IElementType>()
  val OPERATORS = HashMap<String, IElementType>()
  private val t = Reg(null)
  private fun sep(s: String) = Reg(SEPARATORS, s)
  private fun op(s: String) = Reg(OPERATORS, s)
  val WHITE_SPACE = TokenType.WHITE_SPACE
  val ERROR_ELEMENT = TokenType.ERROR_ELEMENT
  val IDENTIFIER by t
  val END_OF_LINE_COMMENT by t
  val C_STYLE_COMMENT by t
  val INTEGER_LITERAL by t
  val LONG_LITERAL by t
  val FLOAT_LITERAL by t
  val DOUBLE_LITERAL by t
  val CHARACTER_LITERAL by t
  val STRING_LITERAL by t
  val TEXT_BLOCK_LITERAL by t
  val INTERFACE_KEYWORD = KEYWORDS.getValue("interface")
  val TRUE_KEYWORD = KEYWORDS.getValue("true")
  val FALSE_KEYWORD = KEYWORDS.getValue("false")
  val NULL_KEYWORD = KEYWORDS.getValue("null")
  val LPARENTH by sep("(")
  val RPARENTH by sep(")")
  val LBRACE by sep("{")
  val RBRACE by sep("}")
  val LBRACKET by sep("[")
  val RBRACKET by sep("]")
  val SEMICOLON by sep(";")
  val COMMA by sep(",")
  val DOT by sep(".")
  val ELLIPSIS by sep("...")
  val AT by sep("@")
  val DOUBLE_COLON by sep("::")
  val ARROW by sep("->")
  val EQ by op("=")
  val GT by op(">")
  val LT by op("<")
  val EXCL by op("!")
  val TILDE by op("~")
  val QUEST by op("?")
  val COLON by op(":")
  val EQEQ by op("==")
  val LE by op("<=")
  val GE by op(">=")
  val NE by op("!=")
  val ANDAND by op("&&")
  val OROR by op("||")
  val PLUSPLUS by op("++")
  val MINUSMINUS by op("--")
  val PLUS by op("+")
  val MINUS by op("-")
  val ASTERISK by op("*")
  val DIV by op("/")
  val AND by op("&")
  val OR by op("|")
  val XOR by op("^")
  val PERC by op("%")
  val LTLT by op("<<")
  val PLUSEQ by op("+=")
  val MINUSEQ by op("-=")
  val ASTERISKEQ by op("*=")
  val DIVEQ by op("/=")
  val ANDEQ by op("&=")
  val OREQ by op("|=")
  val XOREQ by op("^=")
  val PERCEQ by op("%=")
  val LTLTEQ by op("<<=")
  val GTGTEQ by op(">>=")
  val GTGTGTEQ by op(">>>=")
}
