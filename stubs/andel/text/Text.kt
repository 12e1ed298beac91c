// Plain stand-in for the host's text model: an immutable text, its lines and ranges.
package andel.text

class Text(private val s: String) {
  val length: Int get() = s.length
  fun view(): TextView = TextView(s)
  override fun toString() = s
}

data class TextRange(val start: Long, val end: Long)

@JvmInline
value class Line(val index: Int)

val Int.line: Line get() = Line(this)

class TextLine(val lineNumber: Int, val fromChar: Long, val toCharExcludingSeparator: Long, private val text: String) {
  val range: LongRange get() = fromChar until toCharExcludingSeparator
  fun asCharSequence(): CharSequence = text
  override fun toString() = text
}

class TextView(val chars: String) {
  private val starts: IntArray = (listOf(0) + chars.indices.filter { chars[it] == '\n' }.map { it + 1 }).toIntArray()
  val lineCount: Int get() = starts.size
  fun lineAt(offset: Int): Line = Line(starts.indexOfLast { it <= offset.coerceAtLeast(0) })
  fun lineStart(line: Line): Int = starts[line.index]
  fun lineEnd(line: Line): Int = if (line.index + 1 < starts.size) starts[line.index + 1] - 1 else chars.length
}

fun TextView.textLineAtOffset(offset: Int): TextLine {
  val line = lineAt(offset)
  val from = lineStart(line)
  val to = lineEnd(line)
  return TextLine(line.index, from.toLong(), to.toLong(), chars.substring(from, to))
}

fun TextView.charSequence(from: Long, to: Long): CharSequence = chars.substring(from.toInt(), to.toInt())

fun TextLine.leadingWhitespace(): String = toString().takeWhile { it == ' ' || it == '\t' }

fun indentStringOfLine(view: TextView, line: Line): String =
  view.chars.substring(view.lineStart(line), view.lineEnd(line)).takeWhile { it == ' ' || it == '\t' }
