// Plain stand-in for the host's run output markup: colours and file links.
package fleet.frontend.run.api.pty

import fleet.kernel.plugins.*
import fleet.protocol.run.v2.TaskType
import noria.model.components.editor.TextAttributesKey

data class Markup(val range: IntRange, val attributes: TextAttributesKey? = null, val link: String? = null) {
  override fun toString() = "${range.first}-${range.last + 1} " + (link?.let { "link $it" } ?: "$attributes")
}

interface MarkupProcessor {
  fun process(line: String): List<Markup>
}

open class RegexpMarkupProcessor(pattern: String, val attributes: (MatchResult) -> TextAttributesKey?) : MarkupProcessor {
  private val regex = Regex(pattern)
  override fun process(line: String) = regex.findAll(line).mapNotNull { m -> attributes(m)?.let { Markup(m.range, it) } }.toList()
}

class RegexpFileRefMarkupProcessor(pattern: String) : MarkupProcessor {
  private val regex = Regex(pattern)
  override fun process(line: String) = regex.findAll(line).map { m ->
    val target = listOfNotNull(m.groups["path"]?.value, m.groups["line"]?.value, m.groups["column"]?.value).joinToString(":")
    Markup(m.groups["ref"]!!.range, link = target)
  }.toList()
  companion object {
    const val FILE_PATH_PATTERN = """(?<path>(?:[A-Za-z]:)?[/\\]?(?:[\w.$-]+[/\\])*[\w.$-]+\.\w+)"""
  }
}

class MarkupProcessorsRecord(val type: TaskType<*>, val processors: List<MarkupProcessor>) { override fun toString() = "$type output markup" }

fun ContributionScope.markupProcessors(type: TaskType<*>, processors: List<MarkupProcessor>) = contribute(MarkupProcessorsRecord(type, processors))
