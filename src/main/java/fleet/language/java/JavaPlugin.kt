/*
 * Registers everything the Java plug-in contributes when the host runs its load: the language with
 * its parsers, typing assists, indenter, highlighter and node aspects. Then come the actions, the
 * runtime fix, hotswap with the plug-in scope, JPS, three v2 task types, copy handlers for app and
 * test tasks, and markup processors for build tasks.
 */
package fleet.language.java

import fleet.frontend.lang.*
import fleet.frontend.run.api.configurationCopyHandler
import fleet.frontend.run.api.pty.markupProcessors
import fleet.java.protocol.*
import fleet.kernel.plugins.*
import fleet.language.java.debug.hotswap
import fleet.language.java.jps.*
import fleet.language.java.v2.*

/** The plug-in's start: the host calls [load] with its contribution scope and this plug-in's scope. */
object JavaPlugin : Plugin {
  override fun ContributionScope.load(pluginScope: PluginScope) {
    language(Language(
      JavaId, JavaMediaType, JavaMarkerParser, JavaExpressionMarkerParser, javaQuoteHandlers, javaTypingAssists, JavaIndenter,
      ::intellijElementHighlighter, JavaEditorScheme, JavaHighlightingLexerExtender,
    ) { registerJavaNodeAspects() })
    registerActions()
    createSetupJavaRuntimeFix()
    hotswap(pluginScope)
    jps()
    javaSourceTaskV2()
    jpsAppTaskV2()
    jpsBuildTaskV2()
    configurationCopyHandler(JpsAppRunTask.TYPE, JpsAppRunTaskCopyHandler)
    configurationCopyHandler(JpsTestRunTask.TYPE, JpsTestRunTaskCopyHandler)
    markupProcessors(JpsBuildRunTask.TYPE, jpsMarkupProcessors)
  }
}
