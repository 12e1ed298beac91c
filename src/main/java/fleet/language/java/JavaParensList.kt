/*
 * Computes indentation for lines inside a parenthesised, comma-separated Java list. It finds the
 * first informative child of the list, skipping the opening delimiter and the comment, whitespace,
 * error and empty-expression nodes. If no such child starts before the current line, the line gets
 * a continuation indent. Otherwise it falls back to ListBlock's alignment.
 */
package fleet.language.java

import andel.text.Text
import fleet.api.FileAddress
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.frontend.editor.editorconfig.EditorConfigs
import fleet.frontend.editor.editorconfig.continuationIndentSize
import fleet.frontend.lang.Indent
import fleet.frontend.lang.ListBlock
import fleet.frontend.lang.NodeIndentGuideType

/**
 * Nodes that never count as real list elements when looking for the first item: comments,
 * whitespace, error elements and empty expressions.
 */
private val UNINFORMATIVE_TOKENS = setOf(
  JavaTokenType.C_STYLE_COMMENT,
  JavaTokenType.END_OF_LINE_COMMENT,
  JavaTokenType.WHITE_SPACE,
  JavaTokenType.ERROR_ELEMENT,
  JavaElementType.EMPTY_EXPRESSION
)

/**
 * Configures ListBlock with parentheses and comma, no indent guide, a predicate that accepts
 * everything, and isProperChild as the element filter.
 */
internal class JavaParensList : ListBlock(JavaTokenType.LPARENTH, JavaTokenType.RPARENTH, JavaTokenType.COMMA,
                                          NodeIndentGuideType.None, { _, _ -> true }, Companion::isProperChild) {

  override fun indentForChild(
    parent: SyntaxNode,
    child: SyntaxNode?,
    lineStart: Long,
    text: Text,
    path: FileAddress?,
    editorConfig: EditorConfigs
  ): Indent {
    val firstChildAnchor = parent.children().firstOrNull { walker ->
      walker.type != lBrace && this.isProperChild(walker)
    }

    // For "foo(\n  a, b)", the line starts at a, so the first child's offset is >= lineStart and a
    // continuation indent is used; for "foo(a,\n b)", a lies before the line and ListBlock
    // decides.
    return if (firstChildAnchor == null || firstChildAnchor.startOffset >= lineStart) {
      val indentSize = editorConfig.continuationIndentSize(path)
      Indent.createIndentRelativeLineStart(editorConfig, path, parent, text, indentSize)
    }
    else super.indentForChild(parent, child, lineStart, text, path, editorConfig)
  }

  private companion object {
    /**
     * False only for the token types in UNINFORMATIVE_TOKENS.
     */
    fun isProperChild(walker: SyntaxNode): Boolean = walker.type !in UNINFORMATIVE_TOKENS
  }
}
