package fleet.language.java

import andel.text.Text
import fleet.api.FileAddress
import fleet.com.intellij.psi.java.impl.source.tree.JavaElementType
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.frontend.editor.editorconfig.*
import fleet.frontend.lang.*

/**
 * Lines that belong to the try statement itself (`catch`, `finally`) line up with `try`; lines of the resource list get a
 * continuation indent. Lines inside its blocks are left to the blocks.
 */
internal object JavaTryStatementIndentAspect : NodeIndentAspect {
  override fun indentForChild(parent: SyntaxNode, child: SyntaxNode?, lineStart: Long, text: Text, path: FileAddress?, editorConfig: EditorConfigs): Indent {
    val size = if (child?.type == JavaElementType.RESOURCE_LIST) editorConfig.continuationIndentSize(path) else 0
    return Indent.createIndentRelativeLineStart(editorConfig, path, parent, text, size)
  }
}
