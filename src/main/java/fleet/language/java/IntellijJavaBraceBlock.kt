/*
 * Java brace block that pairs left and right brace tokens, with no indent guide unless a type is
 * passed.
 */
package fleet.language.java

import fleet.com.intellij.psi.java.JavaTokenType
import fleet.frontend.lang.BaseBraceBlock
import fleet.frontend.lang.NodeIndentGuideType

internal class IntellijJavaBraceBlock(
  type: NodeIndentGuideType = NodeIndentGuideType.None,
) : BaseBraceBlock(
  startToken = JavaTokenType.LBRACE,
  endToken = JavaTokenType.RBRACE,
  indentGuideRange = type,
)
