// Plain stand-in for the host's Java doc comment element type.
package fleet.com.intellij.psi.impl.source

import fleet.com.intellij.psi.tree.IElementType

object BasicJavaDocElementType {
  val DOC_COMMENT = IElementType("DOC_COMMENT")
}
