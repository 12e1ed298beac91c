// Plain stand-in for the host's quote handling inside tokens.
package fleet.frontend.lang.quoteHandler

import andel.editor.*
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.*

interface QuoteHandler {
  fun typeQuote(editor: MutableEditor, root: SyntaxNode, quote: String): Boolean
}

private fun tokenBeforeCaret(editor: MutableEditor, root: SyntaxNode, types: Collection<IElementType>): SyntaxNode? =
  editor.currentCaret.offset.takeIf { it > 0 }?.let { root.leafByOffset(it - 1) }?.ancestors()?.lastOrNull { it.type in types }

open class SingleTokenAstQuoteHandler(val tokenType: IElementType, val quote: String) : QuoteHandler {
  override fun typeQuote(editor: MutableEditor, root: SyntaxNode, quote: String): Boolean {
    val caret = editor.currentCaret.offset
    val token = tokenBeforeCaret(editor, root, listOf(tokenType))?.takeIf { caret < it.endOffset } ?: return false
    val closing = this.quote.startsWith(quote) && token.text.length >= 2 * this.quote.length && token.text.endsWith(this.quote) &&
      caret >= token.endOffset - this.quote.length
    if (closing) editor.moveCaretRelatively(1) else editor.insertBeforeCaret(quote)
    return true
  }
}

class MultilineSingleTokenAstQuoteHandler(tokenType: IElementType, quote: String) : SingleTokenAstQuoteHandler(tokenType, quote)

class PlainTextQuoteHandlerInASTToken(val tokenTypes: List<IElementType>) : QuoteHandler {
  override fun typeQuote(editor: MutableEditor, root: SyntaxNode, quote: String): Boolean {
    tokenBeforeCaret(editor, root, tokenTypes) ?: return false
    editor.insertBeforeCaret(quote)
    return true
  }
}
