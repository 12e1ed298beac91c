/*
 * Marks the root, runs the Java file parser and closes the root as JAVA_FILE.
 */
package fleet.language.java

import fleet.com.intellij.lang.java.parser.BasicJavaParser
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.parsing.builder.MarkerPsiBuilder
import fleet.lang.intellij.common.MarkerParser

/** Parses a whole Java file into a [JavaElementType.JAVA_FILE] tree. */
internal class JavaChameleonParser : MarkerParser {
  override fun parse(builder: MarkerPsiBuilder) {
    val root = builder.mark()
    BasicJavaParser.parseFile(builder)
    // Without this, tokens the parser stops before would lie outside the root.
    while (!builder.eof()) builder.advanceLexer()
    root.done(JavaElementType.JAVA_FILE)
  }
}
