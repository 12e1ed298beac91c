/*
 * Indent aspect for multiline comments that returns an empty indent whatever the parent, child,
 * line or settings, so this aspect adds no indentation inside comments.
 */
package fleet.language.java

import andel.text.Text
import fleet.api.FileAddress
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.editor.editorconfig.EditorConfigs
import fleet.frontend.lang.Indent
import fleet.frontend.lang.NodeIndentAspect

internal object JavaMultilineComment : NodeIndentAspect {
  override fun indentForChild(
    parent: SyntaxNode,
    child: SyntaxNode?,
    lineStart: Long,
    text: Text,
    path: FileAddress?,
    editorConfig: EditorConfigs
  ): Indent {
    return Indent("")
  }
}
