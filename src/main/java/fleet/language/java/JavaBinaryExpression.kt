/*
 * Recognizes Java binary expression nodes by their element type for the shared binary-expression
 * support.
 */
package fleet.language.java

import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.frontend.lang.BinaryExpression

internal object JavaBinaryExpression : BinaryExpression({ it.type == JavaElementType.BINARY_EXPRESSION })
