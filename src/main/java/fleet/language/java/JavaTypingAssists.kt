/*
 * Registers the Java typing assists for the editor. These cover Enter inside comments, brace pairs
 * and string literals, auto-closing and wrapping a selection in quotes and brackets, overtyping a
 * line-ending semicolon, and several backspace behaviours. The `assists` builder collects the
 * handlers listed here. A lowest-priority Enter handler acts as a fallback: it inserts the newline
 * first, then asks the document's indenter for the new line's indentation using a freshly fetched
 * AST. The two keyword lists are inputs only to the doc-comment Enter handler.
 */
package fleet.language.java

import andel.editor.insertBeforeCaret
import andel.editor.moveCaretRelatively
import andel.text.charSequence
import andel.text.textLineAtOffset

import fleet.ast.getActualAST
import fleet.com.intellij.psi.impl.source.BasicJavaDocElementType
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.frontend.editor.editorconfig.CommonTypingSettingsKeys
import fleet.frontend.editor.editorconfig.CommonTypingSettingsValues
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.editor.typing.TypingAssistsPriority
import fleet.frontend.editor.typing.assists
import fleet.frontend.lang.IndentingContext
import fleet.frontend.lang.IndentingMode
import fleet.frontend.lang.indent.indenter
import fleet.frontend.lang.typingAssist.backspaceBrace
import fleet.frontend.lang.typingAssist.backspaceDeindent
import fleet.frontend.lang.typingAssist.backspaceQuote
import fleet.frontend.lang.typingAssist.backspaceSmart
import fleet.frontend.lang.typingAssist.backspaceSpace
import fleet.frontend.lang.typingAssist.backspaceTripleQuotes
import fleet.frontend.lang.typingAssist.autoCloseBrace
import fleet.frontend.lang.typingAssist.autoCloseParenthInKopsStatement
import fleet.frontend.lang.typingAssist.autoCloseSingleOrTripleQuote
import fleet.frontend.lang.typingAssist.embraceBrace
import fleet.frontend.lang.typingAssist.embraceQuotes
import fleet.frontend.lang.typingAssist.enterInBrace
import fleet.frontend.lang.typingAssist.enterInMultilineClikeComment
import fleet.frontend.lang.typingAssist.enterInSingleLineClikeComment
import fleet.frontend.lang.typingAssist.enterInsideQuotes
import fleet.frontend.lang.typingAssist.endLineCommentEnterHandler
import fleet.frontend.lang.typingAssist.removeLeadingWhitespacesAroundCaretsAtEndOfLine
import fleet.lang.intellij.frontend.enterInJavaLikeDocComment

/**
 * Modifier keywords handed to enterInJavaLikeDocComment together with javaDeclarations.
 */
internal val javaModifiers = listOf(
  "public",
  "private",
  "protected",
  "final",
  "static",
  "transient",
  "volatile",
)

internal val javaDeclarations = listOf(
  "boolean",
  "byte",
  "char",
  "class",
  "const",
  "double",
  "enum",
  "float",
  "int",
  "interface",
  "long",
  "package",
  "short",
  "void",
)

val javaTypingAssists = assists {
  endLineCommentEnterHandler(JavaTokenType.END_OF_LINE_COMMENT)
  enterInSingleLineClikeComment(JavaTokenType.C_STYLE_COMMENT)
  enterInMultilineClikeComment(JavaTokenType.C_STYLE_COMMENT)
  enterInJavaLikeDocComment(BasicJavaDocElementType.DOC_COMMENT, javaModifiers, javaDeclarations)
  javaEnterAfterUnmatchedBrace
  enterInBrace(JavaTokenType.LBRACE, JavaTokenType.RBRACE)
  // Angle brackets are registered as a pair here, so Enter between < and > is handled like Enter
  // between the other bracket kinds.
  enterInBrace(JavaTokenType.LT, JavaTokenType.GT)
  enterInBrace(JavaTokenType.LPARENTH, JavaTokenType.RPARENTH)
  enterInBrace(JavaTokenType.LBRACKET, JavaTokenType.RBRACKET)
  autoCloseSingleOrTripleQuote()
  embraceQuotes("\"'`")
  embraceBrace("<({[")
  autoCloseBrace("<({[", ">")
  autoCloseParenthInKopsStatement(
    blockType = JavaElementType.BASIC_CODE_BLOCK,
    statementTypes = listOf(
      JavaElementType.IF_STATEMENT,
      JavaElementType.WHILE_STATEMENT,
      JavaElementType.FOR_STATEMENT,
      JavaElementType.FOREACH_STATEMENT,
      JavaElementType.DO_WHILE_STATEMENT,
      JavaElementType.SWITCH_STATEMENT,
      JavaElementType.TRY_STATEMENT,
    )
  )
  // needsParens and adjustSplitOffset are passed as callbacks that customise how Enter splits a
  // string literal.
  enterInsideQuotes(
    JavaTokenType.STRING_LITERAL,
    blockElementTypesInside = ::needsParens,
    adjustSplitOffset = ::adjustSplitOffset,
  )
  javaAutoIndentAfterTypingDot
  overtypeSemicolon()
  backspaceTripleQuotes("\"")
  backspaceQuote()
  backspaceBrace(closingBraces = ")]}>")
  backspaceSmart
  backspaceSpace
  backspaceDeindent

  // Fallback Enter handler: it applies only with a single caret and has the lowest priority, so
  // any matching handler above takes precedence.
  enter("java:indent-aware-enter") {
    selectionFilter = onlyCaret
    priority = TypingAssistsPriority.MIN

    // The handler is enabled only when the autoIndent setting matches smart or null, so an unset
    // setting also enables it.
    condition(
      equals(
        CommonTypingSettingsKeys.autoIndent,
        CommonTypingSettingsValues.smart or null
      )
    )
    handler {
      val line = document.text.view().textLineAtOffset(currentCaret.offset.toInt())
      val preline = document.text.view().charSequence(line.fromChar, currentCaret.offset)
      // If the text from the line start to the caret is blank, the new line repeats it. For
      // example, with the caret after four spaces, Enter inserts a newline plus those four spaces
      // and the indenter is not consulted.
      if (preline.isBlank()) {
        insertBeforeCaret("\n$preline")
        return@handler stopPropagation
      }

      // in case there are just spaces typed on that line, then just add newline
      val isAllSpaces = document.text.view().textLineAtOffset(currentCaret.offset.toInt() - 1).asCharSequence().all { it == ' ' }
      if (!isAllSpaces) {
        removeLeadingWhitespacesAroundCaretsAtEndOfLine(this)
      }

      insertBeforeCaret("\n")
      // The newline is inserted before the AST is fetched so the indenter sees the new line; the
      // !! throws if no AST is available.
      val newAst = getActualAST()!!
      val indentText = document.indenter
        ?.indent(
          currentCaret.offset,
          newAst.root(),
          IndentingContext.from(document),
          IndentingMode.ADJUST_ON_ENTER
        )?.indent
      // If there is no indenter, or it returns no indent, the caret stays at column 0 of the new
      // line.
      if (indentText != null) {
        insertBeforeCaret(indentText)
      }
      // Stopping propagation keeps any other Enter handler from inserting a second newline.
      stopPropagation
    }
  }
}

/**
 * Typing ';' directly before a semicolon that ends the line moves the caret past it instead of
 * inserting a new one. With the caret between ')' and ';' in "foo();", the caret moves to the end
 * of the line.
 */
fun TypingAssistsBuilder.overtypeSemicolon() {
  char("java:overtype-semicolon") {
    inputFilter = ";"
    handler {

      // toCharExcludingSeparator - 1 is the offset of the last character before the line break, so
      // this matches only the final semicolon.
      if (
        document.text.view().textLineAtOffset(currentCaret.offset.toInt()).let { line ->
          currentCaret.offset in line.range
          && (line.toString().last() == ';'
              && currentCaret.offset == line.toCharExcludingSeparator - 1L)
        }
      ) {
        val ast = getActualAST()
        // Without an AST the caret context can't be checked, so the semicolon is inserted
        // normally.
        if (ast == null) return@handler continuePropagation
        val leafAtCaret = ast.root().leafByOffset(currentCaret.offset)
        // Inside a comment a typed ';' is ordinary text, so it is inserted instead of overtyped.
        if (leafAtCaret?.type !in arrayOf(
            JavaTokenType.END_OF_LINE_COMMENT,
            JavaTokenType.C_STYLE_COMMENT,
            BasicJavaDocElementType.DOC_COMMENT
          )
        ) {
          // overtype
          moveCaretRelatively(1)
          return@handler stopPropagation
        }
      }
      continuePropagation
    }
  }
}
