// Plain stand-in for the host's generic typing assists: named ones are recorded; Enter inside quotes runs with the callbacks.
package fleet.frontend.lang.typingAssist

import andel.editor.MutableEditor
import andel.text.indentStringOfLine
import fleet.ast.getActualAST
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.*
import fleet.frontend.editor.editorconfig.TypingSettings
import fleet.frontend.editor.typing.TypingAssistsBuilder

fun TypingAssistsBuilder.endLineCommentEnterHandler(type: IElementType) = named("endLineCommentEnterHandler")
fun TypingAssistsBuilder.enterInSingleLineClikeComment(type: IElementType) = named("enterInSingleLineClikeComment")
fun TypingAssistsBuilder.enterInMultilineClikeComment(type: IElementType) = named("enterInMultilineClikeComment")
fun TypingAssistsBuilder.enterInBrace(open: IElementType, close: IElementType) = named("enterInBrace $open$close")
fun TypingAssistsBuilder.autoCloseSingleOrTripleQuote() = named("autoCloseSingleOrTripleQuote")
fun TypingAssistsBuilder.embraceQuotes(quotes: String) = named("embraceQuotes")
fun TypingAssistsBuilder.embraceBrace(braces: String) = named("embraceBrace")
fun TypingAssistsBuilder.autoCloseBrace(braces: String, notBefore: String) = named("autoCloseBrace")
fun TypingAssistsBuilder.autoCloseParenthInKopsStatement(blockType: IElementType, statementTypes: List<IElementType>) = named("autoCloseParenthInKopsStatement")
fun TypingAssistsBuilder.backspaceTripleQuotes(quote: String) = named("backspaceTripleQuotes")
fun TypingAssistsBuilder.backspaceQuote() = named("backspaceQuote")
fun TypingAssistsBuilder.backspaceBrace(closingBraces: String) = named("backspaceBrace")
val TypingAssistsBuilder.backspaceSmart: Unit get() = named("backspaceSmart")
val TypingAssistsBuilder.backspaceSpace: Unit get() = named("backspaceSpace")
val TypingAssistsBuilder.backspaceDeindent: Unit get() = named("backspaceDeindent")

/**
 * Enter inside a literal of [type] splits it into two literals joined by `+` on the next line. The split falls where
 * [adjustSplitOffset] says; when [blockElementTypesInside] says so, the two pieces are wrapped in parentheses.
 */
fun TypingAssistsBuilder.enterInsideQuotes(
  type: IElementType,
  blockElementTypesInside: (SyntaxNode) -> Boolean,
  adjustSplitOffset: (SyntaxNode, Long) -> Long,
) = enter("enter-inside-quotes") {
  handler {
    val caret = currentCaret.offset
    val literal = getActualAST()?.root()?.leafByOffset(caret)?.ancestors()?.lastOrNull { it.type == type }
    if (literal == null || caret <= literal.startOffset || caret >= literal.endOffset) return@handler continuePropagation
    val split = adjustSplitOffset(literal, caret)
    val view = document.text.view()
    val indent = indentStringOfLine(view, view.lineAt(literal.startOffset.toInt())) + " ".repeat(TypingSettings.current.editorConfigs.continuation)
    val parens = blockElementTypesInside(literal)
    val joint = "\" +\n$indent\""
    if (parens) edit(literal.endOffset, 0, ")")
    edit(split, 0, joint)
    if (parens) edit(literal.startOffset, 0, "(")
    currentCaret.offset = split + joint.length + (if (parens) 1 else 0)
    stopPropagation
  }
}

fun removeLeadingWhitespacesAroundCaretsAtEndOfLine(editor: MutableEditor) {
  val s = editor.document.text.toString()
  val caret = editor.currentCaret.offset.toInt()
  val after = s.drop(caret).takeWhile { it == ' ' || it == '\t' }.length
  if (caret + after < s.length && s[caret + after] != '\n') return
  val before = s.take(caret).takeLastWhile { it == ' ' || it == '\t' }.length
  editor.edit((caret - before).toLong(), before + after, "")
  editor.currentCaret.offset = (caret - before).toLong()
}
