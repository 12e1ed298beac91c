// Plain stand-in for the host's token sequence that line indent providers read.
package fleet.com.intellij.psi

import fleet.com.jetbrains.lang.syntax.SyntaxNode

interface ITokenSequence {
  val tokens: List<SyntaxNode>
}
