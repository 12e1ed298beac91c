/*
 * Declaration support for Java class nodes, which keeps the JavaDeclaration defaults for id, type,
 * name and file-structure checks.
 */
package fleet.language.java

import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.children
import fleet.compose.theme.ThemeKey
import fleet.frontend.icons.IconKeys

internal object JavaClass : JavaDeclaration {
    override fun id(node: SyntaxNode): SyntaxNode? = super.id(node)
    override fun type(node: SyntaxNode): SyntaxNode? = super.type(node)
    override fun name(node: SyntaxNode): String? = super.name(node)

    /**
     * A node counts as an interface only when one of its direct children is the interface keyword;
     * every other node gets the class icon.
     */
    override fun icon(node: SyntaxNode): ThemeKey<String> =
        if (node.children().firstOrNull { it.type == JavaTokenType.INTERFACE_KEYWORD } != null) {
            IconKeys.Nodes.`interface`
        } else {
            IconKeys.Nodes.`class`
        }

    /**
     * Shows the identifier text, or null when the node has no id.
     */
    override fun presentation(node: SyntaxNode): String? = id(node)?.text?.toString()
    override fun canContainsPresentableChildren(node: SyntaxNode): Boolean = true
    override fun isFileStructureElement(node: SyntaxNode): Boolean = super.isFileStructureElement(node)
}
