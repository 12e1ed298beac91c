/*
 * Checks the editor's Java support against the sample files: the parse tree, the expression
 * parser, highlighting keys, brace pairs and literal values, structure, folding, guides and quote
 * typing. show opens Sample.java, runs one show gesture and keeps only what follows that gesture's
 * echo.
 */
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.children
import fleet.frontend.lang.Language
import fleet.kernel.plugins.Contributions
import kotlin.test.*

class EditingTest : SessionTest() {
  private fun show(what: String) = run("open project/src/Sample.java", "show $what", base = samples).substringAfter("> show $what\n")

  @Test
  fun `file and expression parsers give the tree's nodes and an error element at a broken statement`() {
    val tree = run("open project/src/Sample.java", base = samples)
    listOf("BASIC_IMPORT_LIST 3:1", "CLASS 9:1", "ANNOTATION 9:1", "FIELD 11:5", "METHOD 15:5", "BASIC_PARAMETER 15:25",
      "METHOD_CALL_EXPRESSION 17:9", "EXPRESSION_STATEMENT 40:9\n          REFERENCE_EXPRESSION 40:9\n            REFERENCE_EXPRESSION 40:9\n            ERROR_ELEMENT 40:13\n          ERROR_ELEMENT 40:13").forEach { assertContains(tree, it) }
    // The parsed result is wrapped in a root, hence children().single(). "a.b(c) + 1" parses as a
    // binary expression whose first child is the call.
    val expression = Contributions.of<Language>().single().expressionParser.parse("a.b(c) + 1").children().single()
    assertEquals(JavaElementType.BINARY_EXPRESSION, expression.type)
    assertEquals(JavaElementType.METHOD_CALL_EXPRESSION, expression.children().first().type)
  }

  @Test
  fun `highlighting gives each kind of token its key`() {
    val shown = show("highlight")
    listOf("public=keyword", "Sample=class+link", "Deprecated=metadata+link", "counts=field+link", "2=number", "\"Hello=string",
      "\\t=validEscape", "TODO=todo", "greet=functionDeclaration+link", "name=parameter+link", "stream=functionCall+link",
      "RED=staticField+link", "/**\\n * A sample").forEach { assertContains(shown, it) }
  }

  @Test
  fun `braces pair up and a text block's value drops its quotes`() {
    val shown = show("braces")
    // Each pair gives the opening and closing line:column. For example, () 15:24 15:47 are greet's
    // parameter parentheses, after "    public String greet" fills columns 1-23.
    listOf("pair [] 11:16 11:17", "pair <> 16:13 16:20", "pair () 15:24 15:47", "pair {} 15:49 31:5",
      "value 12:45: Hello\\tworld", "value 20:27: \\n            text block\\n ...").forEach { assertContains(shown, it) }
  }

  @Test
  fun `structure nests members under classes`() = assertEquals("""
    [class] Sample
      [field] counts: int[]
      [field] GREETING: String
      [method] greet(String name, int times): String
      [class] Color
      [interface] Shape
        [method] area(): double
      [method] broken(): void
  """.trimIndent(), show("structure"))

  @Test
  fun `imports, doc comments and text blocks fold, and methods and statements have guides`() {
    assertEquals("fold 3-4: ...\nfold 6-8: /**...*/\nfold 20-22: \"\"\"...\"\"\"", show("folds"))
    listOf("guide Declaration 10-43 (CLASS)", "guide Declaration 15-31 (METHOD)", "guide Regular 23-29 (TRY_STATEMENT)")
      .forEach { assertContains(show("guides"), it) }
  }

  @Test
  fun `a quote inside a literal or a comment is typed as it is, elsewhere it is paired`() {
    // In Typing.java, 2:29 is inside the trailing comment and 2:20 inside the string "a\nb", so
    // both quotes are inserted alone. At 3:12, in code after "int n =", the quote gets its pair.
    val shown = run("open project/src/Typing.java", "caret 2:29", "type '", "caret 2:20", "type \"", "caret 3:12", "type '", base = samples)
    assertContains(shown, "// sa'|y;")
    assertContains(shown, "\"a\\n\"|b\"")
    assertContains(shown, "int n ='|' \"abc\"")
  }
}
