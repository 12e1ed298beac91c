// Plain stand-in for the host's syntax tree access and aspect ids.
package fleet.ast

import andel.editor.MutableEditor
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.lang.language

open class AspectId<A>(val name: String) { override fun toString() = name }

class NodeAspectMap<A>(private val map: Map<IElementType, A>) {
  operator fun get(type: IElementType): A? = map[type]
}

interface CommentNodeAspect { companion object : AspectId<CommentNodeAspect>("comment") }

interface WhitespaceNodeAspect { object Id : AspectId<WhitespaceNodeAspect>("whitespace") }

class AST(private val root: SyntaxNode) { fun root(): SyntaxNode = root }

fun MutableEditor.getActualAST(): AST? = document.language()?.let { AST(document.tree(it.parser::parse)) }
