// Plain stand-in for the host's language support: language registration, node aspects, blocks and indents.
package fleet.frontend.lang

import andel.text.*
import fleet.api.FileAddress
import fleet.api.workspace.document.*
import fleet.ast.*
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.lang.syntax.*
import fleet.common.document.DocumentEntity
import fleet.compose.theme.ThemeKey
import fleet.frontend.editor.editorconfig.*
import fleet.frontend.editor.typing.TypingAssists
import fleet.frontend.lang.indent.makeIndent
import fleet.frontend.lang.quoteHandler.QuoteHandler
import fleet.kernel.plugins.*
import fleet.lang.intellij.common.*
import noria.model.components.editor.*

class Language(
  val id: LanguageId,
  val mediaType: MediaType,
  val parser: MarkersIntellijParser,
  val expressionParser: MarkersIntellijParser,
  val quoteHandlers: List<QuoteHandler>,
  val typingAssists: TypingAssists,
  val indenter: Indenter,
  val highlighter: (SyntaxNode) -> TextAttributesKey?,
  val editorScheme: EditorSchemeGenerator,
  val highlightingLexerExtender: IntellijHighlightingLexerExtender,
  aspects: AspectsRegistrar.() -> Unit,
) {
  val aspects = NodeAspectProvider(AspectsRegistrar().apply(aspects))
  override fun toString() = "language ${id.name} ${mediaType.type}/${mediaType.subtype} (${quoteHandlers.size} quote handlers, " +
    "${typingAssists.assists.size} typing assists, indenter ${indenter::class.simpleName}, scheme ${editorScheme.language})"
}

fun ContributionScope.language(language: Language) = contribute(language)

fun DocumentEntity.language(): Language? = Contributions.of<Language>().firstOrNull { it.mediaType.subtype == fileAddress?.path?.value?.substringAfterLast('.') }

data class NodeAspectKey<A>(val id: AspectId<A>, val type: IElementType)

class AspectsRegistrar {
  val factories = LinkedHashMap<NodeAspectKey<*>, () -> Any?>()
  fun <A> register(key: NodeAspectKey<A>, factory: () -> A) { factories[key] = factory }
}

fun AspectsRegistrar.registerDefaultBlock(type: IElementType, factory: () -> NodeIndentAspect) =
  register(NodeAspectKey(NodeIndentAspect.Id, type), factory)

class NodeAspectProvider(registrar: AspectsRegistrar) {
  private val aspects = registrar.factories.mapValues { it.value() }
  @Suppress("UNCHECKED_CAST")
  fun <A> get(id: AspectId<A>, type: IElementType): A? = aspects[NodeAspectKey(id, type)] as A?
  @Suppress("UNCHECKED_CAST")
  fun <A> getAspectMap(id: AspectId<A>): NodeAspectMap<A> =
    NodeAspectMap(aspects.filterKeys { it.id == id }.mapKeys { it.key.type }.mapValues { it.value as A })
}

object WordNodeAspect : AspectId<WordNodeAspect>("word")

object CommentNodeType : fleet.ast.CommentNodeAspect

object WhitespaceNodeType : fleet.ast.WhitespaceNodeAspect

abstract class ValueNodeAspect {
  abstract fun valueTextRange(node: SyntaxNode): TextRange
  companion object : AspectId<ValueNodeAspect>("value")
}

object BaseStringValueNodeAspect : ValueNodeAspect() {
  override fun valueTextRange(node: SyntaxNode) = TextRange(node.startOffset + 1, node.endOffset - 1)
}

interface BraceNodeAspect {
  val isOpening: Boolean
  val pair: IElementType
  object Id : AspectId<BraceNodeAspect>("brace")
}

data class Fold(val range: TextRange, val placeholder: String)

interface FoldableNodeAspect {
  fun fold(node: SyntaxNode): Fold?
  object Id : AspectId<FoldableNodeAspect>("fold")
}

class MultilineNodeFolding(val start: String, val placeholder: String?, val end: String) : FoldableNodeAspect {
  override fun fold(node: SyntaxNode) =
    if ('\n' in node.text) Fold(TextRange(node.startOffset, node.endOffset), start + (placeholder ?: "...") + end) else null
}

val multilineClikeCommentFolding = MultilineNodeFolding("/*", null, "*/")
val javaDocCommentFolding = MultilineNodeFolding("/**", null, "*/")

class BlockImportFoldings : FoldableNodeAspect {
  override fun fold(node: SyntaxNode): Fold? {
    if ('\n' !in node.text.trim()) return null
    val from = node.startOffset + node.text.indexOf(' ') + 1
    return Fold(TextRange(from, node.endOffset), "...")
  }
}

enum class NodeIndentGuideType { None, Regular, Declaration }

interface NodeIndentGuideAspect {
  val guideType: NodeIndentGuideType
  fun guideRange(node: SyntaxNode): TextRange? = TextRange(node.startOffset, node.endOffset)
  object Id : AspectId<NodeIndentGuideAspect>("guide")
  object Declaration : NodeIndentGuideAspect { override val guideType = NodeIndentGuideType.Declaration }
  object Regular : NodeIndentGuideAspect { override val guideType = NodeIndentGuideType.Regular }
}

data class Indent(val indent: String) {
  companion object {
    fun createIndentRelativeLineStart(editorConfig: EditorConfigs, path: FileAddress?, node: SyntaxNode, text: Text, indentSize: Int) =
      text.view().let { Indent(indentStringOfLine(it, it.lineAt(node.startOffset.toInt())) + " ".repeat(indentSize)) }
  }
}

enum class IndentingMode { ADJUST, ADJUST_ON_ENTER }

class IndentingContext(val text: Text, val settings: TypingSettings, val path: FileAddress, val nodeAspectProvider: NodeAspectProvider?) {
  companion object {
    fun from(document: DocumentEntity) =
      IndentingContext(document.text, TypingSettings.current, document.fileAddress!!, document.language()?.aspects)
  }
}

interface Indenter {
  fun indent(offset: Long, root: SyntaxNode, context: IndentingContext, mode: IndentingMode): Indent?
}

interface NodeIndentAspect {
  fun indentForChild(parent: SyntaxNode, child: SyntaxNode?, lineStart: Long, text: Text, path: FileAddress?, editorConfig: EditorConfigs): Indent?
  object Id : AspectId<NodeIndentAspect>("indent")
}

fun firstCodeOffset(text: Text, lineStart: Long): Long =
  lineStart + text.toString().drop(lineStart.toInt()).takeWhile { it == ' ' || it == '\t' }.length

private fun lineIndent(text: Text, offset: Long) = text.view().let { indentStringOfLine(it, it.lineAt(offset.toInt())) }

/** Lines between the braces get one unit more than the opening brace's line; the closing brace's line gets none. */
open class BaseBraceBlock(val startToken: IElementType, val endToken: IElementType, val indentGuideRange: NodeIndentGuideType) :
  NodeIndentAspect, NodeIndentGuideAspect {
  override val guideType get() = indentGuideRange
  override fun guideRange(node: SyntaxNode): TextRange? {
    val open = node.children().firstOrNull { it.type == startToken } ?: return null
    val close = node.children().lastOrNull { it.type == endToken } ?: return null
    return TextRange(open.startOffset, close.endOffset)
  }
  override fun indentForChild(parent: SyntaxNode, child: SyntaxNode?, lineStart: Long, text: Text, path: FileAddress?, editorConfig: EditorConfigs): Indent? {
    val open = parent.children().firstOrNull { it.type == startToken }?.takeIf { it.startOffset < lineStart } ?: return null
    val close = parent.children().lastOrNull { it.type == endToken }
    val base = lineIndent(text, open.startOffset)
    return Indent(if (close?.startOffset == firstCodeOffset(text, lineStart)) base else base + makeIndent(editorConfig, path))
  }
}

/** Lines of a list align with its first element (or get a continuation indent); a line starting with the closing brace aligns with the list's line. */
open class ListBlock(
  val lBrace: IElementType,
  val rBrace: IElementType,
  val separator: IElementType,
  val guide: NodeIndentGuideType,
  val align: (SyntaxNode, SyntaxNode?) -> Boolean,
  val isProperChild: (SyntaxNode) -> Boolean,
) : NodeIndentAspect {
  override fun indentForChild(parent: SyntaxNode, child: SyntaxNode?, lineStart: Long, text: Text, path: FileAddress?, editorConfig: EditorConfigs): Indent {
    if (parent.children().lastOrNull { it.type == rBrace }?.startOffset == firstCodeOffset(text, lineStart)) return Indent(lineIndent(text, parent.startOffset))
    val first = parent.children().firstOrNull { it.type != lBrace && isProperChild(it) }
    if (first == null || !align(parent, child)) return Indent.createIndentRelativeLineStart(editorConfig, path, parent, text, editorConfig.continuationIndentSize(path))
    val view = text.view()
    return Indent(" ".repeat((first.startOffset - view.lineStart(view.lineAt(first.startOffset.toInt()))).toInt()))
  }
}

/** Continuation lines of a binary expression get a continuation indent from the line where the outermost one starts. */
open class BinaryExpression(val matches: (SyntaxNode) -> Boolean) : NodeIndentAspect {
  override fun indentForChild(parent: SyntaxNode, child: SyntaxNode?, lineStart: Long, text: Text, path: FileAddress?, editorConfig: EditorConfigs): Indent? {
    val top = generateSequence(parent) { it.parent()?.takeIf(matches) }.last()
    return Indent.createIndentRelativeLineStart(editorConfig, path, top, text, editorConfig.continuationIndentSize(path))
  }
}

interface PresentableNodeAspect {
  fun presentation(node: SyntaxNode): String?
  fun icon(node: SyntaxNode): ThemeKey<String>?
  fun canContainsPresentableChildren(node: SyntaxNode): Boolean = false
  fun isFileStructureElement(node: SyntaxNode): Boolean = true
  object Id : AspectId<PresentableNodeAspect>("presentable")
}
