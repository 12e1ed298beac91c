/*
 * Declares brace aspects for Java token types: each says whether it opens and names the token type
 * of its partner, which a matcher compares with a closing brace's own type.
 */
package fleet.language.java

import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.frontend.lang.BraceNodeAspect

internal class JavaBrace(override val isOpening: Boolean, override val pair: IElementType) : BraceNodeAspect

internal val LBrace = JavaBrace(true, JavaTokenType.RBRACE)
internal val RBrace = JavaBrace(false, JavaTokenType.LBRACE)
internal val LParen = JavaBrace(true, JavaTokenType.RPARENTH)
internal val RParen = JavaBrace(false, JavaTokenType.LPARENTH)
internal val LBracket = JavaBrace(true, JavaTokenType.RBRACKET)
internal val RBracket = JavaBrace(false, JavaTokenType.LBRACKET)
/**
 * Angle brackets pair through the GT and LT token types.
 */
internal val LAngle = JavaBrace(true, JavaTokenType.GT)
internal val RAngle = JavaBrace(false, JavaTokenType.LT)
