/*
 * Describes Java to the editor: its media type and language id, quote handlers for its literals
 * and comments, and two lazily built marker parsers. One parser handles whole files and the other
 * handles expressions. Both parsers share a JDK_18 lexer, the parser definition's whitespace and
 * comment token sets, and the highlighting lexer extender. createSetupJavaRuntimeFix first
 * registers a "Choose JDK" action that opens the project toolchain settings. It then creates an
 * entity that links that action to the Java runtime smart-mode problem, so the action must exist
 * before the entity refers to it.
 */
package fleet.language.java

import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.MediaType
import fleet.com.intellij.lang.java.JavaParserDefinition
import fleet.com.intellij.lang.java.lexer.JavaLexer
import fleet.com.intellij.lang.java.parser.BasicJavaParserUtil
import fleet.com.intellij.pom.java.LanguageLevel
import fleet.com.intellij.psi.java.JavaTokenType
import fleet.com.jetbrains.lang.parsing.builder.MarkerPsiBuilder
import fleet.common.settings.SettingsLocation
import fleet.frontend.actions.windowEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.SettingsNavigationTarget
import fleet.frontend.navigation.navigate
import fleet.frontend.navigation.settingsViewType
import fleet.frontend.lang.quoteHandler.MultilineSingleTokenAstQuoteHandler
import fleet.frontend.lang.quoteHandler.PlainTextQuoteHandlerInASTToken
import fleet.frontend.lang.quoteHandler.QuoteHandler
import fleet.frontend.lang.quoteHandler.SingleTokenAstQuoteHandler
import fleet.frontend.settings.SettingsGroups
import fleet.java.common.javaRuntimeSmartModeProblem
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.saga
import fleet.lang.intellij.common.MarkersIntellijParser
import fleet.lang.intellij.common.ParserFactory
import fleet.plugins.smartMode.frontend.api.Availability
import fleet.plugins.smartMode.frontend.api.SmartModeProblemActionEntity
import fleet.plugins.smartMode.frontend.api.registerSmartModeProblemAction
import noria.model.ActionId

internal val JavaMediaType = MediaType("text", "java")

val JavaId = LanguageId("Java")

/**
 * Each handler is tied to one token type: single-token handlers for character and string literals,
 * a multiline handler for text blocks with a triple-quote delimiter, and plain-text quote handling
 * inside line and block comments.
 */
val javaQuoteHandlers: List<QuoteHandler> = listOf(
  SingleTokenAstQuoteHandler(JavaTokenType.CHARACTER_LITERAL, "\'"),
  SingleTokenAstQuoteHandler(JavaTokenType.STRING_LITERAL, "\""),
  MultilineSingleTokenAstQuoteHandler(JavaTokenType.TEXT_BLOCK_LITERAL, "\"\"\""),
  PlainTextQuoteHandlerInASTToken(listOf(JavaTokenType.END_OF_LINE_COMMENT, JavaTokenType.C_STYLE_COMMENT))
)

/**
 * Built once on first access; the lexer is passed as a lambda that constructs a new JavaLexer each
 * time it is invoked, and the last lambda sets JDK_18 on the builder so parsing rules match the
 * lexer's level.
 */
val JavaMarkerParser: MarkersIntellijParser by lazy {
  ParserFactory.createMarkerParser(
    JavaChameleonParser(),
    { JavaLexer(LanguageLevel.JDK_18) },
    true,
    JavaParserDefinition().whitespaceTokens,
    JavaParserDefinition().commentTokens,
    JavaHighlightingLexerExtender,
    { builder: MarkerPsiBuilder -> BasicJavaParserUtil.setLanguageLevel(builder, LanguageLevel.JDK_18) }
  )
}

/**
 * Same setup as JavaMarkerParser but driven by JavaExpressionParser, and without the builder hook,
 * so no language level is set on the builder here.
 */
internal val JavaExpressionMarkerParser: MarkersIntellijParser by lazy {
  ParserFactory.createMarkerParser(
    JavaExpressionParser(),
    { JavaLexer(LanguageLevel.JDK_18) },
    true,
    JavaParserDefinition().whitespaceTokens,
    JavaParserDefinition().commentTokens,
    JavaHighlightingLexerExtender
  )
}

/**
 * Must run inside a contribution scope because both the action registration and the entity
 * creation belong to it.
 */
internal fun ContributionScope.createSetupJavaRuntimeFix() {
  // The handler ignores its argument and launches a saga on the scope's coroutine scope to do the
  // navigation.
  val chooseJdkAction = registerSmartModeProblemAction(ActionId("choose-jdk"), "Choose JDK") { _ ->
    coroutineScope.saga {
      // Targets the window the action was invoked from, so settings open beside the problem popup.
      val windowId = __internalActionContext.windowEntity
      // Project-level location within the toolchains group.
      val settingsTarget = SettingsNavigationTarget.LocationAndGroup(SettingsGroups.TOOLCHAINS, SettingsLocation.PROJECT)
      navigate(settingsViewType, settingsTarget, ShowOpts(window = windowId))
    }
  }
  // Shows the action in the smart-mode popup for javaRuntimeSmartModeProblem, first by order 0,
  // under the title "Add…".
  SmartModeProblemActionEntity.new {
    it[SmartModeProblemActionEntity.availabilityAttr] = Availability.SmartModePopup
    it[SmartModeProblemActionEntity.orderAttr] = 0
    it[SmartModeProblemActionEntity.titleAttr] = "Add…"
    it[SmartModeProblemActionEntity.smartModeProblemIdAttr] = javaRuntimeSmartModeProblem
    it[SmartModeProblemActionEntity.actionAttr] = chooseJdkAction
  }
}
