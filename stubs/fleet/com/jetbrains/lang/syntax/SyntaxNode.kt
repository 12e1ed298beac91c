// Plain stand-in for the host's syntax tree node.
package fleet.com.jetbrains.lang.syntax

import fleet.com.intellij.psi.tree.IElementType

class SyntaxNode(
  val type: IElementType,
  val startOffset: Long,
  val endOffset: Long,
  private val document: CharSequence,
  internal val kids: List<SyntaxNode> = emptyList(),
) {
  private var parent: SyntaxNode? = null
  private var index = 0

  init {
    kids.forEachIndexed { i, k -> k.parent = this; k.index = i }
  }

  val text: CharSequence get() = document.subSequence(startOffset.toInt(), endOffset.toInt())
  fun parent(): SyntaxNode? = parent
  fun prevSibling(): SyntaxNode? = parent?.kids?.getOrNull(index - 1)
  fun nextSibling(): SyntaxNode? = parent?.kids?.getOrNull(index + 1)
  fun firstChild(): SyntaxNode? = kids.firstOrNull()
  fun lastChild(): SyntaxNode? = kids.lastOrNull()
  override fun toString() = "$type[$startOffset,$endOffset)"
}

private val SyntaxNode.nonEmpty get() = startOffset < endOffset

fun SyntaxNode.children(): List<SyntaxNode> = kids

fun SyntaxNode.findFirstChild(type: IElementType): SyntaxNode? = kids.firstOrNull { it.type == type }

fun SyntaxNode.ancestors(includeSelf: Boolean = true): Sequence<SyntaxNode> =
  generateSequence(if (includeSelf) this else parent()) { it.parent() }

fun SyntaxNode.leaves(): Sequence<SyntaxNode> = sequence {
  if (kids.isEmpty()) { if (nonEmpty) yield(this@leaves) } else for (k in kids) yieldAll(k.leaves())
}

fun SyntaxNode.leafByOffset(offset: Long): SyntaxNode? {
  var n = this
  if (offset == endOffset) {
    while (n.kids.isNotEmpty()) n = n.kids.last()
    return if (n.nonEmpty) n else n.prevLeaf()?.takeIf { it.startOffset >= startOffset }
  }
  if (offset < startOffset || offset > endOffset) return null
  while (n.kids.isNotEmpty()) n = n.kids.firstOrNull { it.startOffset <= offset && offset < it.endOffset } ?: return null
  return n.takeIf { it.nonEmpty }
}

private fun SyntaxNode.prevLeaf(): SyntaxNode? {
  var n = this
  while (true) {
    var p = n.prevSibling()
    while (p == null) { n = n.parent() ?: return null; p = n.prevSibling() }
    n = p
    while (n.kids.isNotEmpty()) n = n.kids.last()
    if (n.nonEmpty) return n
  }
}

fun SyntaxNode.sequenceLeft(): Sequence<SyntaxNode> = generateSequence(this) { it.prevLeaf() }
