package fleet.language.java

import andel.text.Text
import andel.text.line
import andel.text.indentStringOfLine
import andel.text.leadingWhitespace
import andel.text.textLineAtOffset

import fleet.api.FileAddress
import fleet.ast.NodeAspectMap
import fleet.ast.WhitespaceNodeAspect
import fleet.com.intellij.codeInsight.editorActions.JavaLineIndentProvider
import fleet.com.intellij.psi.ITokenSequence
import fleet.com.intellij.psi.impl.source.codeStyle.lineIndent.JavaLikeLangLineIndentProvider
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.intellij.util.containers.Stack
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.ancestors
import fleet.com.jetbrains.lang.syntax.leafByOffset
import fleet.com.jetbrains.lang.syntax.sequenceLeft
import fleet.frontend.editor.editorconfig.EditorConfigs
import fleet.frontend.editor.editorconfig.TypingSettings
import fleet.frontend.lang.Indent
import fleet.frontend.lang.IndentingContext
import fleet.frontend.lang.IndentingMode
import fleet.frontend.lang.aspects.prevSiblingSkipWhitespaces
import fleet.frontend.lang.indent.makeIndent
import fleet.lang.intellij.frontend.IntellijIndenter
import fleet.lang.intellij.frontend.toIndentOptions

object JavaIndenter : IntellijIndenter() {
  override fun createIndenter(text: CharSequence, tokens: ITokenSequence, path: FileAddress?, typingSettings: TypingSettings): JavaLikeLangLineIndentProvider =
    JavaLineIndentProvider(text, tokens, typingSettings.toIndentOptions(path))

  override fun indent(offset: Long, root: SyntaxNode, context: IndentingContext, mode: IndentingMode): Indent? {
    val text = context.text
    val typingSettings = context.settings
    val path = context.path

    // If the previous line's indent should be copied, skip every heuristic below and use the base
    // provider.
    if (insertPrevLineIndent(offset, root, text, typingSettings)) return super.indent(offset, root, context, mode)
    val typingConfigs = typingSettings.editorConfigs

    // Throws if the context has no node aspect provider, because the chain check needs whitespace
    // aspects.
    val nodeAspectProvider = context.nodeAspectProvider!!

    // Order matters: the first non-null result wins. Complete chains are tried before dangling
    // dots, and the base provider is only the fallback.
    return tryHandleAsMethodCallChain(
      offset,
      root,
      text,
      path,
      nodeAspectProvider.getAspectMap(WhitespaceNodeAspect.Id),
      typingConfigs,
    )
    ?: tryHandleAsIncompleteChainMethodCall(offset, root, text, path, typingConfigs)
    ?: tryHandleRawString(offset, root, text)
    ?: tryHandleErrorElement(offset, root, text, path, typingConfigs)
    ?: super.indent(offset, root, context, mode)
  }

  private fun tryHandleRawString(
    offset: Long,
    root: SyntaxNode,
    text: Text,
  ): Indent? {
    val lastLeaf = root.leafByOffset(offset)
    val textBlockLiteral = lastLeaf?.ancestors()?.firstOrNull {
      it.type == JavaTokenType.TEXT_BLOCK_LITERAL
    }
    // Not inside a text block, so return null and let the next handler decide.
    textBlockLiteral ?: return null
    val textView = text.view()
    val textBlockStart = textView.textLineAtOffset(textBlockLiteral.startOffset.toInt())
    val currentLine = textView.textLineAtOffset(offset.toInt())
    // On the text block's opening line the normal rules apply. On later lines the current leading
    // whitespace is kept, so block content is never reindented.
    return if (textBlockStart.lineNumber == currentLine.lineNumber) {
      // editing on the line where the text block starts
      null
    }
    else {
      Indent(currentLine.leadingWhitespace())
    }
  }

  /**
   * Handle indentation when file contains an error element.
   * This is a heuristic.
   */
  private fun tryHandleErrorElement(
    offset: Long,
    root: SyntaxNode,
    text: Text,
    path: FileAddress,
    typingConfigs: EditorConfigs,
  ): Indent? {

    val lastLeaf = root.leafByOffset(offset)

    // the line where the offset of the current file is being edited
    val lineToIndent = text.view().lineAt(offset.toInt())

    fun Any?.correspondingClosingBrace() = when (this) {
      JavaTokenType.LBRACE -> JavaTokenType.RBRACE
      JavaTokenType.LBRACKET -> JavaTokenType.RBRACKET
      JavaTokenType.LPARENTH -> JavaTokenType.RPARENTH
      else -> null
    }

    // Only runs when the leaf sits under an error element, where the tree cannot be trusted for
    // indentation.
    return if (lastLeaf?.ancestors()?.any { it.type == JavaTokenType.ERROR_ELEMENT } == true) {

      // number of closing braces met to the left that are not matched yet
      var numberOfPendingClosingBraces = 0

      // types of the closing braces that are not matched yet
      val pendingClosingBraceTypes = Stack<Any?>()

      // Walks tokens leftwards. A closer counts as pending until an opener of the matching kind is
      // met, and an opener met with nothing pending encloses the offset.
      for (x in lastLeaf.sequenceLeft()) {
        val type = x.type
        if (type == JavaTokenType.RBRACE || type == JavaTokenType.RBRACKET || type == JavaTokenType.RPARENTH) {
          numberOfPendingClosingBraces++
          pendingClosingBraceTypes.push(x.type)
        } else if (type == JavaTokenType.LBRACE || type == JavaTokenType.LBRACKET || type == JavaTokenType.LPARENTH) {

          // an opening brace without a pending closing brace encloses the offset
          if (numberOfPendingClosingBraces <= 0) {
            // An opener on the offset's own line is passed over and the walk goes on to the left.
            val lineOfBlockStart = text.view().lineAt(x.startOffset.toInt())

            // skip blocks started in the same line
            if (lineOfBlockStart != lineToIndent) {
              // compute the indent based on the open brace
              val parentIndent = indentStringOfLine(text.view(), lineOfBlockStart)
              val currentIndent = makeIndent(typingConfigs, path)
              // For example, an opener line indented 4 spaces with a 4-space unit gives 8 spaces.
              return Indent(parentIndent + currentIndent)
            }
          }

          // The stack pops only when this opener matches the top closer. A mismatched opener
          // leaves the count unchanged.
          if (!pendingClosingBraceTypes.isEmpty() && pendingClosingBraceTypes.peek() == x.type.correspondingClosingBrace()) {
            numberOfPendingClosingBraces--
            pendingClosingBraceTypes.pop()
          }
        }
      }
      // No enclosing opener was found on an earlier line, so the base provider takes over.
      null
    } else null
  }

  /**
   * Handle indentation when trying to write after a single dot which causes a `PsiErrorElement` to happen:
   * the whitespace at the offset follows an `EXPRESSION_STATEMENT` whose last child is an error element.
   */
  private fun tryHandleAsIncompleteChainMethodCall(
    offset: Long,
    root: SyntaxNode,
    text: Text,
    path: FileAddress,
    typingConfigs: EditorConfigs,
  ): Indent? {
    // Matches whitespace right after a statement that ends in an error element, such as a dangling
    // `foo.`.
    val parentIndent = root.leafByOffset(offset)?.takeIf {
      it.type == JavaTokenType.WHITE_SPACE
    }?.prevSibling()?.takeIf {
      it.type == JavaElementType.EXPRESSION_STATEMENT
    }?.takeIf {
      it.lastChild()?.type == JavaTokenType.ERROR_ELEMENT
    }?.let {
      indentStringOfLine(text.view(), text.view().textLineAtOffset(it.startOffset.toInt()).lineNumber.line)
    } ?: return null
    // Continuation indent: a statement indented 4 spaces with a 4-space unit gives 12.
    val indentThatAddsTwoLevels = makeIndent(typingConfigs, path).repeat(2)
    return Indent(parentIndent + indentThatAddsTwoLevels)
  }

  /**
   * Handle indentation of a line that continues a method call chain with a dot, i.e. the offset is at the dot
   * or in the whitespace right before it, and the dot follows a `METHOD_CALL_EXPRESSION` inside a
   * `REFERENCE_EXPRESSION`.
   */
  private fun tryHandleAsMethodCallChain(
    offset: Long,
    root: SyntaxNode,
    text: Text,
    path: FileAddress,
    whitespaceMap: NodeAspectMap<WhitespaceNodeAspect>,
    typingConfigs: EditorConfigs,
  ): Indent? {
    val leafAtCaret = root.leafByOffset(offset) ?: return null
    val reference = if (leafAtCaret.type == JavaTokenType.WHITE_SPACE)
      // With the caret in whitespace, the next token is checked, so a line about to start with `.`
      // is also handled.
      leafAtCaret.nextSibling() ?: return null
    else leafAtCaret
    // check if dot is present
    val dotAtOffset = reference.type == JavaTokenType.DOT

    // check if there is a preceding `METHOD_CALL_EXPRESSION`
    val immediatePreceding = prevSiblingSkipWhitespaces(reference, whitespaceMap)
    val prevNonSpaceIsSiblingOfAMethod = immediatePreceding?.type == JavaElementType.METHOD_CALL_EXPRESSION

    // the dot must belong to a reference expression
    val parentReference = reference.parent()
    val isChainedReference = parentReference?.type == JavaElementType.REFERENCE_EXPRESSION

    if (dotAtOffset && prevNonSpaceIsSiblingOfAMethod && isChainedReference) {
      // Chains outside an expression statement, such as in a return, get null here.
      generateSequence(reference) { it.parent() }
        .firstOrNull { it.type == JavaElementType.EXPRESSION_STATEMENT }
        ?: return null

      // Indent is anchored to the line where the chained reference begins, plus two levels.
      val parentIndentLine = text.view().textLineAtOffset(parentReference.startOffset.toInt()).lineNumber
      val parentIndent = indentStringOfLine(text.view(), parentIndentLine.line)
      val indentThatAddsTwoLevels = makeIndent(typingConfigs, path).repeat(2)
      return Indent(parentIndent + indentThatAddsTwoLevels)
    }
    return null
  }
}
