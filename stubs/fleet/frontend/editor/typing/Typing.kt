// Plain stand-in for the host's typing assists and their dispatch.
package fleet.frontend.editor.typing

import andel.editor.*
import fleet.ast.getActualAST
import fleet.common.document.DocumentEntity
import fleet.frontend.editor.editorconfig.*
import fleet.frontend.lang.language

object TypingAssistsPriority {
  const val MIN = 0
  const val DEFAULT = 50
}

enum class TypingKind { CHAR, ENTER, BACKSPACE }
enum class Propagation { Continue, Stop }

class TypedInput(val input: String)

class Condition(val test: (TypingSettings) -> Boolean)

class TypingHandlerScope(override val document: DocumentEntity, override val currentCaret: Caret) : MutableEditor {
  val continuePropagation = Propagation.Continue
  val stopPropagation = Propagation.Stop
}

class TypingAssist(val id: String, val kind: TypingKind) {
  val onlyCaret = "only-caret"
  var selectionFilter: String? = null
  var inputFilter: String? = null
  var priority = TypingAssistsPriority.DEFAULT
  val conditions = mutableListOf<Condition>()
  var onInput: (TypingHandlerScope.(TypedInput) -> Propagation)? = null
  fun condition(condition: Condition) { conditions += condition }
  fun equals(key: TypingSettingKey, values: Set<TypingSettingValue?>) = Condition { it.values[key] in values }
  fun handler(f: TypingHandlerScope.(TypedInput) -> Propagation) { onInput = f }
}

class TypingAssists(val assists: List<TypingAssist>, val named: List<String>)

class TypingAssistsBuilder {
  val assists = mutableListOf<TypingAssist>()
  val named = mutableListOf<String>()
  fun char(id: String, block: TypingAssist.() -> Unit) { assists += TypingAssist(id, TypingKind.CHAR).apply(block) }
  fun enter(id: String, block: TypingAssist.() -> Unit) { assists += TypingAssist(id, TypingKind.ENTER).apply(block) }
  fun named(name: String) { named += name }
}

fun assists(block: TypingAssistsBuilder.() -> Unit): TypingAssists =
  TypingAssistsBuilder().apply(block).let { TypingAssists(it.assists, it.named) }

/** Types [text] at the caret: '\n' is Enter, '\b' is Backspace. Assists run by priority until one stops; then quotes; then the plain edit. */
fun TypingHandlerScope.type(text: String) {
  for (c in text) {
    val kind = when (c) { '\n' -> TypingKind.ENTER; '\b' -> TypingKind.BACKSPACE; else -> TypingKind.CHAR }
    val input = TypedInput(c.toString())
    val language = document.language()
    val assists = language?.typingAssists?.assists.orEmpty()
      .filter { it.kind == kind && it.onInput != null && (it.inputFilter == null || it.inputFilter == input.input) && it.conditions.all { k -> k.test(TypingSettings.current) } }
      .sortedByDescending { it.priority }
    if (assists.any { it.onInput!!(this, input) == Propagation.Stop }) continue
    if (kind == TypingKind.CHAR && (c == '"' || c == '\'') && language != null) {
      val root = getActualAST()!!.root()
      if (language.quoteHandlers.any { it.typeQuote(this, root, input.input) }) continue
      insertBeforeCaret(input.input + input.input)
      currentCaret.offset--
      continue
    }
    when (kind) {
      TypingKind.BACKSPACE -> if (currentCaret.offset > 0) { currentCaret.offset--; edit(currentCaret.offset, 1, "") }
      TypingKind.ENTER -> insertBeforeCaret("\n")
      TypingKind.CHAR -> insertBeforeCaret(input.input)
    }
  }
}
