// Plain stand-in for the host's marker-based parser builder.
package fleet.com.jetbrains.lang.parsing.builder

import fleet.com.intellij.lexer.Token
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.*
import fleet.com.jetbrains.lang.syntax.SyntaxNode

class MarkerPsiBuilder(
  val originalText: CharSequence,
  val tokens: List<Token>,
  private val skipped: TokenSet,
  private val bindOutside: Boolean = true,
) {
  val userData = HashMap<String, Any?>()
  private var pos = 0
  private val events = ArrayList<Pair<Marker, Boolean>>()

  init { skip() }

  inner class Marker internal constructor(internal val start: Int) {
    internal var end = -1
    internal var type: IElementType? = null
    private fun index() = events.indexOfFirst { it.first === this && !it.second }
    /**
     * Records the end without checking that markers opened after this one are already done, and
     * buildTree closes any such inner ones; IntelliJ's PsiBuilder, in its checked mode, reports a
     * marker done while an inner one is still open.
     */
    fun done(type: IElementType) { this.type = type; end = pos; events += this to true }
    fun precede(): Marker = Marker(start).also { events.add(index(), it to false) }
    fun drop() { events.removeAt(index()) }
  }

  fun isSkipped(type: IElementType?) = type in skipped
  val tokenType: IElementType? get() = tokens.getOrNull(pos)?.type
  val tokenText: CharSequence? get() = tokens.getOrNull(pos)?.let { originalText.subSequence(it.start, it.end) }
  val currentOffset: Int get() = tokens.getOrNull(pos)?.start ?: originalText.length
  fun eof() = pos >= tokens.size
  fun mark() = Marker(pos).also { events += it to false }
  fun advanceLexer() { if (pos < tokens.size) pos++; skip() }
  fun advanceTo(offset: Int) { while (!eof() && currentOffset < offset) advanceLexer() }
  private fun skip() { while (pos < tokens.size && tokens[pos].type in skipped) pos++ }

  private class N(val m: Marker?) { val kids = ArrayList<N>(); var s = 0; var e = 0 }

  internal fun buildTree(leaf: (Token) -> SyntaxNode): SyntaxNode {
    val top = N(null)
    val stack = arrayListOf(top)
    for ((m, end) in events) {
      if (m.type == null) continue
      if (!end) N(m).also { stack.last().kids += it; stack += it }
      else if (stack.any { it.m === m }) while (stack.removeAt(stack.lastIndex).m !== m) Unit
    }
    val root = top.kids.singleOrNull() ?: top
    fun fix(n: N) {
      n.kids.forEach(::fix)
      if (n === root) { n.s = 0; n.e = tokens.size; return }
      var s = n.m!!.start
      var e = maxOf(n.m.end, s)
      if (bindOutside) {
        // An empty marker (an error for a missing token) binds to the left of whitespace.
        if (e == s && n.kids.isEmpty()) { while (s > 0 && tokens[s - 1].type in skipped) s--; e = s }
        val lo = n.kids.firstOrNull()?.s ?: e
        while (s < lo && tokens[s].type in skipped) s++
        val hi = n.kids.lastOrNull()?.e ?: s
        while (e > hi && tokens[e - 1].type in skipped) e--
      }
      n.s = s; n.e = e
    }
    fun make(n: N): SyntaxNode {
      val out = ArrayList<SyntaxNode>()
      var i = n.s
      for (k in n.kids) {
        while (i < k.s) out += leaf(tokens[i++])
        if (k.s >= i) { out += make(k); i = k.e }
      }
      while (i < n.e) out += leaf(tokens[i++])
      val st = (tokens.getOrNull(n.s)?.start ?: originalText.length).toLong()
      val en = if (n.e > n.s) tokens[n.e - 1].end.toLong() else st
      return SyntaxNode(n.m?.type ?: TokenType.ERROR_ELEMENT, st, en, originalText, out)
    }
    fix(root)
    return make(root)
  }
}
