package fleet.language.java

import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.lang.intellij.common.HighlightingLexerNodeExtender
import fleet.lang.intellij.common.IntellijHighlightingLexerExtender
import fleet.lang.intellij.common.TodoNodeExtender
import noria.model.components.editor.EditorSchemeGenerator
import noria.model.components.editor.HoverableKind
import noria.model.components.editor.TextAttributesKey

val JavaEditorScheme = EditorSchemeGenerator(JavaId.name)

/**
 * Built on the first non-identifier lookup; a type missing from the map yields null, meaning no
 * highlighting.
 */
private val elementTypeToColorScheme: Map<IElementType, TextAttributesKey> by lazy {
    elementTypeToColorSchemeFactory()
}

fun intellijElementHighlighter(node: SyntaxNode): TextAttributesKey? =
    when {
        node.type == JavaTokenType.IDENTIFIER -> {
            when (node.parent()?.type) {
                JavaElementType.BASIC_PARAMETER -> {
                    JavaEditorScheme.parameter
                }
                JavaElementType.ENUM_CONSTANT -> {
                    JavaEditorScheme.staticField
                }
                JavaElementType.FIELD -> {
                    JavaEditorScheme.field
                }
                JavaElementType.METHOD -> {
                    JavaEditorScheme.functionDeclaration
                }
                JavaElementType.CLASS -> {
                    JavaEditorScheme.`class`
                }
                JavaElementType.REFERENCE_EXPRESSION -> {
                    // For `foo()`, the identifier's parent is a REFERENCE_EXPRESSION and its
                    // grandparent is a METHOD_CALL_EXPRESSION, so it gets functionCall; a bare
                    // `foo` gets identifier.
                    val grandparentType = node.parent()?.parent()?.type
                    if (grandparentType == JavaElementType.METHOD_CALL_EXPRESSION) {
                        JavaEditorScheme.functionCall
                    } else {
                        JavaEditorScheme.identifier
                    }
                }
                JavaElementType.BASIC_JAVA_CODE_REFERENCE -> {
                    val grandparentType = node.parent()?.parent()?.type
                    // For `@Override`, the code reference sits directly under an ANNOTATION, so
                    // the name is colored as metadata.
                    if (grandparentType == JavaElementType.ANNOTATION) {
                        JavaEditorScheme.metadata
                    } else {
                        JavaEditorScheme.identifier
                    }
                }
                else -> {
                    JavaEditorScheme.identifier
                }
            }.copy(kind = HoverableKind.HyperLink)
        }
        else -> {
            elementTypeToColorScheme[node.type]
        }
    }

val JavaHighlightingLexerExtender = IntellijHighlightingLexerExtender(listOf(
    JavaTokenType.STRING_LITERAL to HighlightingLexerNodeExtender(javaStringLiteralNodeAction),
    JavaTokenType.END_OF_LINE_COMMENT to TodoNodeExtender(),
    JavaTokenType.C_STYLE_COMMENT to TodoNodeExtender(),
))
