// Plain stand-in for the host's aspect helpers.
package fleet.frontend.lang.aspects

import fleet.ast.*
import fleet.com.jetbrains.lang.syntax.SyntaxNode

fun prevSiblingSkipWhitespaces(node: SyntaxNode, whitespaces: NodeAspectMap<WhitespaceNodeAspect>): SyntaxNode? =
  generateSequence(node.prevSibling()) { it.prevSibling() }.firstOrNull { whitespaces[it.type] == null }
