/*
 * Checks the indenter and the typing assists. indents opens a file, asks for the indent of each
 * given line and reads the number from each "indent" line's parentheses. type places the caret in
 * Typing.java, types the text and returns what follows the typing echo, in which | marks the
 * caret.
 */
import kotlin.test.*

class IndentTypingTest : SessionTest() {
  private fun indents(file: String, vararg lines: Int) =
    run("open $file", *lines.map { "indent $it" }.toTypedArray(), base = samples).lines().filter { it.startsWith("indent") }.map { it.substringAfter("(").trimEnd(')').toInt() }

  @Test
  fun `indenter continues chains and dangling dots, keeps text blocks, aligns arguments, lines up catch`() =
    assertEquals(listOf(8, 16, 12, 45, 8, 16), indents("project/src/Sample.java", 16, 18, 21, 25, 27, 41))

  @Test
  fun `an unparsable statement is one error element, and a line inside it indents from the enclosing unclosed brace`() {
    write("Broken.java", "class A {\n  void m() {\n    f(1,\nx\n  }\n}\n")
    assertContains(run("open $dir/Broken.java"), "EXPRESSION_STATEMENT 3:5\n          ERROR_ELEMENT 3:5")
    assertEquals(listOf(8), indents("${dir}/Broken.java", 4))
  }

  private fun type(caret: String, text: String) =
    run("open project/src/Typing.java", "caret $caret", "type $text", base = samples).substringAfter("> type $text\n")

  @Test
  fun `Enter keeps whitespace-only lines, indents, and closes an unmatched brace`() {
    // At 6:3, before count(), Enter keeps the two spaces on the line it leaves.
    assertContains(type("6:3", "\\n"), "        list.stream()\n  \n  |count();")
    assertContains(type("3:28", "\\n"), "length();\n    |\n    void")
    // Opening an if block inside run's braces gives an indented caret line and a closing brace for
    // the new block.
    assertContains(type("4:17", " if (x) {\\n"), "void run() { if (x) {\n        |\n    }\n        list")
  }

  @Test
  fun `Enter inside a string splits it, outside escapes, with parentheses where the pieces need them`() {
    // At 2:19 the caret sits inside the escape \n, and the split is made before the backslash so
    // the escape stays whole.
    assertContains(type("2:19", "\\n"), "String s = \"a\" +\n            \"|\\nb\";")
    // At 3:15, inside "abc" followed by .length(), the split adds parentheses so the call still
    // applies to the joined string.
    assertContains(type("3:15", "\\n"), "int n = (\"a\" +\n            \"|bc\").length();")
  }

  @Test
  fun `a dot typed on a new line after an unfinished chain re-indents it as a chain`() {
    write("Chain.java", "class Chain {\n    void f() {\n        xs.stream()\n    }\n}\n")
    assertContains(run("open $dir/Chain.java", "caret 3:20", "type \\n."), "xs.stream()\n                .|\n    }")
  }

  @Test
  fun `a semicolon before the line's final semicolon steps over it, but not in a comment`() {
    // At 3:27 the caret is just before the final semicolon, so typing ; steps over it.
    assertContains(type("3:27", ";"), "length();|\n")
    // At 2:30 the caret is before the comment's ;, so a second ; is inserted.
    assertContains(type("2:30", ";"), "// say;|;\n")
  }
}
