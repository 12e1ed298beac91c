/*
 * Presents a Java method node as one line of text made of its name, its parameter list and an
 * optional result type, and gives it the method icon. The id and type lookups come from
 * JavaDeclaration.
 */
package fleet.language.java

import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild
import fleet.compose.theme.ThemeKey
import fleet.frontend.icons.IconKeys

internal object JavaMethod : JavaDeclaration {

  private fun SyntaxNode.params(): SyntaxNode? = this.findFirstChild(JavaElementType.BASIC_PARAMETER_LIST)

  /**
   * A method named foo with parameter list "(int a)" and type int yields "foo(int a): int"; when
   * type(node) finds nothing, the suffix is empty and the result is "foo(int a)".
   */
  override fun presentation(node: SyntaxNode): String {
    val id = id(node)?.text
    val params = node.params()?.text
    val resultType = type(node)?.text?.let { type -> ": $type" } ?: ""
    return "$id$params$resultType"
  }

  override fun icon(node: SyntaxNode): ThemeKey<String> = IconKeys.Nodes.method
}
