package fleet.language.java

import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.*
import fleet.compose.theme.ThemeKey
import fleet.frontend.icons.IconKeys
import fleet.frontend.lang.PresentableNodeAspect

/** A declaration shown in the file structure: its identifier and type are its direct children. */
internal interface JavaDeclaration : PresentableNodeAspect {
  fun id(node: SyntaxNode): SyntaxNode? = node.findFirstChild(JavaTokenType.IDENTIFIER)
  fun type(node: SyntaxNode): SyntaxNode? = node.findFirstChild(JavaElementType.TYPE)
  fun name(node: SyntaxNode): String? = id(node)?.text?.toString()
  /** A declaration without a name, as while it is being typed, is left out. */
  override fun isFileStructureElement(node: SyntaxNode): Boolean = id(node) != null
}

/** Shown as "name: Type". */
internal object JavaField : JavaDeclaration {
  override fun presentation(node: SyntaxNode): String? = name(node)?.let { name -> type(node)?.let { "$name: ${it.text}" } ?: name }
  override fun icon(node: SyntaxNode): ThemeKey<String> = IconKeys.Nodes.field
}
