// Plain stand-in for the host's element types and token sets.
package fleet.com.intellij.psi.tree

open class IElementType(val debugName: String) {
  override fun toString() = debugName
}

class TokenSet(vararg types: IElementType) {
  val types: List<IElementType> = types.toList()
  private val set = types.toHashSet()
  operator fun contains(t: IElementType?) = t in set
}
