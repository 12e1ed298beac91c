// Plain stand-in for the host's Java parser definition.
package fleet.com.intellij.lang.java

import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.intellij.psi.java.impl.source.tree.ElementType
import fleet.com.intellij.psi.tree.TokenSet

class JavaParserDefinition {
  val whitespaceTokens = TokenSet(JavaTokenType.WHITE_SPACE)
  val commentTokens = ElementType.JAVA_COMMENT_BIT_SET
}
