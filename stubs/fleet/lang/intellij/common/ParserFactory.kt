// Plain stand-in for the host's marker parser factory and lexer node extenders.
package fleet.lang.intellij.common

import fleet.com.intellij.lexer.*
import fleet.com.intellij.psi.tree.*
import fleet.com.jetbrains.lang.parsing.builder.MarkerPsiBuilder
import fleet.com.jetbrains.lang.syntax.SyntaxNode

fun interface MarkerParser {
  fun parse(builder: MarkerPsiBuilder)
}

interface MarkersIntellijParser {
  fun parse(text: CharSequence): SyntaxNode
}

fun interface LexerNodeExtender {
  fun extend(text: CharSequence, mark: (start: Int, end: Int, type: IElementType) -> Unit)
}

class HighlightingLexerNodeExtender(action: (CharSequence, (Int, Int, IElementType) -> Unit) -> Unit) :
  LexerNodeExtender by LexerNodeExtender(action)

class TodoNodeExtender : LexerNodeExtender {
  override fun extend(text: CharSequence, mark: (start: Int, end: Int, type: IElementType) -> Unit) =
    Regex("\\bTODO\\b", RegexOption.IGNORE_CASE).findAll(text).forEach { mark(it.range.first, it.range.last + 1, TODO) }

  companion object {
    val TODO = IElementType("TODO")
  }
}

class IntellijHighlightingLexerExtender(val extenders: List<Pair<IElementType, LexerNodeExtender>>) {
  internal fun leaf(text: CharSequence, t: Token): SyntaxNode {
    val kids = ArrayList<SyntaxNode>()
    var at = t.start
    fun add(type: IElementType, s: Int, e: Int) { kids += SyntaxNode(type, s.toLong(), e.toLong(), text) }
    val marks = ArrayList<Triple<Int, Int, IElementType>>()
    extenders.firstOrNull { it.first == t.type }?.second?.extend(text.subSequence(t.start, t.end)) { s, e, type -> marks += Triple(s + t.start, e + t.start, type) }
    for ((s, e, type) in marks.sortedBy { it.first }) if (s >= at && e in s + 1..t.end) {
      if (s > at) add(t.type, at, s)
      add(type, s, e)
      at = e
    }
    if (kids.isEmpty()) return SyntaxNode(t.type, t.start.toLong(), t.end.toLong(), text)
    if (at < t.end) add(t.type, at, t.end)
    return SyntaxNode(t.type, t.start.toLong(), t.end.toLong(), text, kids)
  }
}

object ParserFactory {
  fun createMarkerParser(
    parser: MarkerParser,
    lexer: () -> Lexer,
    leaveWhitespaceOutside: Boolean,
    whitespaceTokens: TokenSet,
    commentTokens: TokenSet,
    extender: IntellijHighlightingLexerExtender,
    builderCallback: (MarkerPsiBuilder) -> Unit = {},
  ): MarkersIntellijParser = object : MarkersIntellijParser {
    override fun parse(text: CharSequence): SyntaxNode {
      val skipped = TokenSet(*(whitespaceTokens.types + commentTokens.types).toTypedArray())
      val builder = MarkerPsiBuilder(text, lexer().tokenize(text), skipped, leaveWhitespaceOutside)
      builderCallback(builder)
      parser.parse(builder)
      return builder.buildTree { extender.leaf(text, it) }
    }
  }
}
