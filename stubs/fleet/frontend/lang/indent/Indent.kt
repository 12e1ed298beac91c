// Plain stand-in for the host's indentation helpers.
package fleet.frontend.lang.indent

import andel.editor.MutableEditor
import andel.text.Line
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.frontend.editor.editorconfig.EditorConfigs
import fleet.frontend.lang.*

val DocumentEntity.indenter: Indenter? get() = language()?.indenter

fun makeIndent(configs: EditorConfigs, path: FileAddress?): String = " ".repeat(configs.indentSize)

fun MutableEditor.indentLinesInRange(from: Long, to: Long) {
  val language = document.language() ?: return
  val view = document.text.view()
  for (line in view.lineAt(from.toInt()).index..view.lineAt(to.toInt()).index) {
    val start = document.text.view().lineStart(Line(line)).toLong()
    val root = document.tree(language.parser::parse)
    val indent = language.indenter.indent(start, root, IndentingContext.from(document), IndentingMode.ADJUST)?.indent ?: continue
    edit(start, (firstCodeOffset(document.text, start) - start).toInt(), indent)
  }
}
