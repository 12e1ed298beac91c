// Plain stand-in for the host's editor: a document with one caret.
package andel.editor

import andel.text.Text
import fleet.common.document.DocumentEntity

class Caret(var offset: Long)

interface MutableEditor {
  val document: DocumentEntity
  val currentCaret: Caret

  fun edit(offset: Long, length: Int, insert: String) {
    val s = document.text.toString()
    document.text = Text(s.substring(0, offset.toInt()) + insert + s.substring(offset.toInt() + length))
    if (currentCaret.offset > offset) currentCaret.offset = maxOf(offset, currentCaret.offset - length) + insert.length
  }
}

fun MutableEditor.insertBeforeCaret(text: String) {
  val at = currentCaret.offset
  edit(at, 0, text)
  currentCaret.offset = at + text.length
}

fun MutableEditor.moveCaretRelatively(delta: Int) { currentCaret.offset += delta }
