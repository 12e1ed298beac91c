/*
 * Works like the file parser, but for a single expression: the root is marked, the expression
 * parsed, and the root closed as EXPRESSION_TEXT.
 */
package fleet.language.java

import fleet.com.intellij.lang.java.parser.BasicJavaParser
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.parsing.builder.MarkerPsiBuilder
import fleet.lang.intellij.common.MarkerParser

/** Parses a single Java expression into a [JavaElementType.EXPRESSION_TEXT] tree. */
internal class JavaExpressionParser : MarkerParser {
  override fun parse(builder: MarkerPsiBuilder) {
    val root = builder.mark()
    BasicJavaParser.parseExpression(builder)
    // Text after the expression is swallowed into the root rather than left outside it.
    while (!builder.eof()) builder.advanceLexer()
    root.done(JavaElementType.EXPRESSION_TEXT)
  }
}
