/*
 * Typing assist for a single caret: when a dot is typed in whitespace that spans a line break, it
 * inserts the dot and re-indents the caret's line to line up chained calls.
 */
package fleet.language.java

import andel.editor.insertBeforeCaret
import fleet.ast.getActualAST
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.java.impl.source.tree.ElementType
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.lang.indent.indentLinesInRange
import fleet.frontend.lang.indent.indenter

val TypingAssistsBuilder.javaAutoIndentAfterTypingDot: Unit
  get() = char("java-auto-indent-dot") {
    selectionFilter = onlyCaret

    inputFilter = "."

    handler {
      val root = getActualAST()!!.root()

      val currentLeaf = root.leafByOffset(currentCaret.offset)
      // Dots typed inside Java comments are left to other handlers.
      if (currentLeaf?.type in ElementType.JAVA_COMMENT_BIT_SET) {
        return@handler continuePropagation
      }

      if (currentLeaf?.type != TokenType.WHITE_SPACE ||
          !currentLeaf.text.contains('\n') // only auto indent on chaining calls
      ) {
        return@handler continuePropagation
      }

      insertBeforeCaret(it.input)

      // re-indent only when the document has an indenter
      val indenter = document.indenter
      if (indenter != null) {
        // Start and end are the same offset, so only the caret's line is re-indented.
        indentLinesInRange(currentCaret.offset, currentCaret.offset)
      }

      // The dot is already inserted, so no later handler acts on this keystroke.
      stopPropagation
    }
  }
