/*
 * Maps token types to colour keys: the keyword and operation bit sets first, then literals,
 * comments, escapes, punctuation and bad characters. Identifiers get no entry. A later put
 * replaces an earlier one, so a token in several groups takes the colour of the last.
 */
package fleet.language.java

import fleet.com.intellij.psi.*
import fleet.com.intellij.psi.impl.source.BasicJavaDocElementType
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.ElementType
import fleet.com.intellij.psi.tree.IElementType
import fleet.lang.intellij.common.TodoNodeExtender
import noria.model.components.editor.TextAttributesKey

/** The colours of every token that is not an identifier. */
internal fun elementTypeToColorSchemeFactory(): Map<IElementType, TextAttributesKey> = with(JavaEditorScheme) {
  buildMap {
    // A token in both bit sets would end up with the operator key put next.
    ElementType.KEYWORD_BIT_SET.types.forEach { put(it, keyword) }
    ElementType.OPERATION_BIT_SET.types.forEach { put(it, operator) }
    listOf(JavaTokenType.INTEGER_LITERAL, JavaTokenType.LONG_LITERAL, JavaTokenType.FLOAT_LITERAL, JavaTokenType.DOUBLE_LITERAL).forEach { put(it, number) }
    listOf(JavaTokenType.STRING_LITERAL, JavaTokenType.TEXT_BLOCK_LITERAL, JavaTokenType.CHARACTER_LITERAL).forEach { put(it, string) }
    put(JavaTokenType.END_OF_LINE_COMMENT, lineComment)
    put(JavaTokenType.C_STYLE_COMMENT, blockComment)
    put(BasicJavaDocElementType.DOC_COMMENT, docComment)
    put(TodoNodeExtender.TODO, todo)
    put(StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN, validEscape)
    put(StringEscapesTokenTypes.INVALID_CHARACTER_ESCAPE_TOKEN, invalidEscape)
    put(StringEscapesTokenTypes.INVALID_UNICODE_ESCAPE_TOKEN, invalidEscape)
    // These come after the operation set, so the punctuation types end with their own keys even if
    // that set holds them.
    with(JavaTokenType) {
      listOf(LBRACE to braces, RBRACE to braces, LBRACKET to brackets, RBRACKET to brackets, LPARENTH to parentheses,
        RPARENTH to parentheses, SEMICOLON to semicolon, COMMA to comma, DOT to dot, AT to metadata).forEach { put(it.first, it.second) }
    }
    put(TokenType.BAD_CHARACTER, badCharacter)
  }
}
