// Plain stand-in for the host's indenter base: node indent aspects first, then the line indent provider.
package fleet.lang.intellij.frontend

import andel.text.Text
import fleet.api.FileAddress
import fleet.com.intellij.psi.ITokenSequence
import fleet.com.intellij.psi.impl.source.codeStyle.lineIndent.*
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.*
import fleet.frontend.editor.editorconfig.*
import fleet.frontend.editor.typing.TypingAssistsBuilder
import fleet.frontend.lang.*

fun TypingSettings.toIndentOptions(path: FileAddress?) = IndentOptions(editorConfigs.indentSize, editorConfigs.continuation)

fun TypingAssistsBuilder.enterInJavaLikeDocComment(type: IElementType, modifiers: List<String>, declarations: List<String>) = named("enterInJavaLikeDocComment")

abstract class IntellijIndenter : Indenter {
  abstract fun createIndenter(text: CharSequence, tokens: ITokenSequence, path: FileAddress?, typingSettings: TypingSettings): JavaLikeLangLineIndentProvider

  override fun indent(offset: Long, root: SyntaxNode, context: IndentingContext, mode: IndentingMode): Indent? {
    val text = context.text
    val view = text.view()
    val lineStart = view.lineStart(view.lineAt(offset.toInt())).toLong()
    val aspects = context.nodeAspectProvider
    for (node in root.leafByOffset(offset)?.ancestors().orEmpty()) {
      val aspect = aspects?.get(NodeIndentAspect.Id, node.type) ?: continue
      val child = node.children().firstOrNull { offset >= it.startOffset && offset < it.endOffset }
      aspect.indentForChild(node, child, lineStart, text, context.path, context.settings.editorConfigs)?.let { return it }
    }
    val tokens = object : ITokenSequence { override val tokens = root.leaves().toList() }
    return createIndenter(text.toString(), tokens, context.path, context.settings).getLineIndent(lineStart)?.let(::Indent)
  }

  protected fun insertPrevLineIndent(offset: Long, root: SyntaxNode, text: Text, typingSettings: TypingSettings): Boolean =
    typingSettings.values[CommonTypingSettingsKeys.autoIndent] == CommonTypingSettingsValues.simple
}
