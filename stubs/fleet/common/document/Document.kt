// Plain stand-in for the host's documents: a file's text, parsed again after each edit.
package fleet.common.document

import andel.text.Text
import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.com.jetbrains.lang.syntax.SyntaxNode

class DocumentEntity(val fileAddress: FileAddress?, var text: Text) : Entity() {
  private var parsed: Pair<Text, SyntaxNode>? = null
  fun tree(parse: (CharSequence) -> SyntaxNode): SyntaxNode =
    parsed?.takeIf { it.first === text }?.second ?: parse(text.toString()).also { parsed = text to it }
}

val DocumentEntity.locationFileAddress: FileAddress? get() = fileAddress
