package fleet.language.java

import andel.editor.insertBeforeCaret
import andel.text.*
import fleet.ast.getActualAST
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.*
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.lang.indent.*

/**
 * Enter right after a `{` while the file has more `{` than `}`: the closing brace goes on the line after the caret's new
 * line, at the indent of the line with `{`, and the caret's line is indented.
 */
val TypingAssistsBuilder.javaEnterAfterUnmatchedBrace: Unit
  get() = enter("java-enter-after-unmatched-brace") {
    selectionFilter = onlyCaret

    handler {
      val root = getActualAST()?.root() ?: return@handler continuePropagation
      val beforeCaret = document.text.toString().substring(0, currentCaret.offset.toInt()).trimEnd(' ', '\t')
      val brace = beforeCaret.takeIf { it.endsWith('{') }?.let { root.leafByOffset(it.length - 1L) }
      val leaves = root.leaves().map { it.type }.toList()
      if (brace?.type != JavaTokenType.LBRACE || leaves.count { it == JavaTokenType.LBRACE } <= leaves.count { it == JavaTokenType.RBRACE }) {
        return@handler continuePropagation
      }

      val braceIndent = document.text.view().textLineAtOffset(brace.startOffset.toInt()).leadingWhitespace()
      insertBeforeCaret("\n")
      val middle = currentCaret.offset
      insertBeforeCaret("\n$braceIndent}")
      currentCaret.offset = middle
      if (document.indenter != null) {
        indentLinesInRange(middle, middle)
      }
      currentCaret.offset = document.text.view().textLineAtOffset(middle.toInt()).toCharExcludingSeparator
      stopPropagation
    }
  }

/**
 * Whether the pieces of a string literal split by Enter need parentheses where the literal stands: as the qualifier of
 * a call or field access, or as the operand of a cast, `"a" + "b"` would not stay one operand.
 */
internal fun needsParens(literal: SyntaxNode): Boolean =
  literal.ancestors().firstOrNull { it.type == JavaElementType.LITERAL_EXPRESSION }?.parent()?.type in
    setOf(JavaElementType.REFERENCE_EXPRESSION, JavaElementType.TYPE_CAST_EXPRESSION)

/** A split inside an escape sequence moves to the escape's start, so the escape stays whole. */
internal fun adjustSplitOffset(literal: SyntaxNode, offset: Long): Long {
  var split = offset
  javaStringLiteralNodeAction(literal.text) { start, end, _ ->
    if (offset > literal.startOffset + start && offset < literal.startOffset + end) split = literal.startOffset + start
  }
  return split
}
