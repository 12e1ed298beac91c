// The host's part: starts the stand-in host, loads JavaPlugin through its start as the host would, and replays a session
// file of user gestures (one a line, see README), printing what the IDE would show.
import andel.editor.Caret
import andel.text.*
import backend.JavaBackend
import com.jetbrains.rhizomedb.*
import fleet.api.FileAddress
import fleet.com.intellij.psi.TokenType
import fleet.com.jetbrains.lang.syntax.*
import fleet.common.debug.*
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.*
import fleet.common.settings.*
import fleet.common.smartMode.*
import fleet.common.topology.Filesystem
import fleet.compose.theme.components.MenuItem
import fleet.frontend.actions.*
import fleet.frontend.debug.*
import fleet.frontend.editor.typing.*
import fleet.frontend.lang.*
import fleet.frontend.notifications.*
import fleet.frontend.run.api.*
import fleet.frontend.run.api.test.TestContextActionsRecord
import fleet.frontend.run.api.v2.*
import fleet.frontend.run.api.v2.internal.*
import fleet.frontend.run.impl.test.view.rerunWithDebug
import fleet.frontend.settings.SettingRecord
import fleet.frontend.ui.gotoPanel.GotoChoice
import fleet.java.common.*
import fleet.kernel.Kernel
import fleet.kernel.plugins.*
import fleet.language.java.JavaPlugin
import fleet.plugins.smartMode.frontend.api.*
import fleet.protocol.debug.ProcessAttachInfo
import fleet.protocol.run.RunTask
import fleet.protocol.run.v2.TaskType
import fleet.toolchain.frontend.api.*
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import noria.NoriaContext
import noria.model.*

/** One IDE session: the stand-in host with JavaPlugin loaded. Gestures are relative to [baseDir]. */
class Session(private val baseDir: File = File(".")) {
  // Added to Db during init and handed to every action context under FleetDataKeys.window.
  private val window: WindowEntity
  private val user: UserEntity
  // Null until the first "open" gesture, which replaces it each time; gestures that reach it
  // through editor!! throw before a file is opened.
  private var editor: TypingHandlerScope? = null
  // Set by the "root" gesture; "copy" and "run" read it with !!, so they need a "root" line
  // earlier in the session.
  private var rootDir: FileAddress? = null

  init {
    // This state lives outside the Session object, so each new Session clears it before loading
    // the plug-in.
    Kernel.reset()
    Db.clear()
    Contributions.all.clear()
    Contributions.pluginScopes.clear()
    SettingsStore.values.clear()
    SmartMode.state = SmartModeState.RUNNING
    // The "rerun" gesture reads this through actionContext, so a new session starts with no run
    // node.
    RunNodes.last = null
    JavaBackend.installLaunchers()
    // The hooks are attached before the window and user are added, so those two additions also
    // pass through added.
    Db.onAdd += ::added
    Db.onDelete += { if (it is NotificationEntity) Kernel.show("notification closed: ${it.title}"); Kernel.bump() }
    window = Db.add(WindowEntity("W1"))
    user = Db.add(UserEntity("user"))
    loadPlugin(JavaPlugin)
    Kernel.drain()
    Kernel.show("registered: " + Contributions.all.joinToString())
  }

  // Runs for each entity added to Db. Besides printing notifications and debug sessions, it
  // launches on Kernel.scope the reporter of every SharedNotificationReporterRecord whose type
  // accepts the entity. A jvm session with configuration C and dap set prints "debugger jvm:
  // session attaching to C (dap)".
  private fun added(entity: Entity) {
    Kernel.bump()
    if (entity is NotificationEntity) Kernel.show("notification $entity")
    if (entity is DebugSessionEntity) Kernel.show("debugger ${entity.debuggerId}: session" + (entity.configuration?.let { " attaching to $it" + if (entity.dap) " (dap)" else "" } ?: ""))
    Contributions.of<SharedNotificationReporterRecord<Entity>>().filter { it.type.type.isInstance(entity) }
      .forEach { Kernel.scope.launch { it.reporter.report(entity) } }
  }

  // Types come from CliTaskTypeRecord and CopyHandlerRecord contributions in registration order;
  // callers take the first one whose id matches.
  private fun taskTypes() = Contributions.all.mapNotNull { (it as? CliTaskTypeRecord<*>)?.type ?: (it as? CopyHandlerRecord)?.type }

  // Relative paths resolve against baseDir and are made canonical: with baseDir /s, "../p/A.java"
  // becomes /p/A.java.
  private fun path(p: String) = File(p).let { if (it.isAbsolute) it else File(baseDir, p) }.canonicalPath

  // Each call adds a fresh EditorEntity to Db while an editor is open, and rerunWithDebug is
  // always false.
  private fun actionContext() = ActionContext(
    mapOf(FleetDataKeys.window to window, FleetDataKeys.editorEntity to editor?.let { Db.add(EditorEntity(it.document, user)) },
      runNodeDataKey to RunNodes.last, rerunWithDebug to false),
    ::performAction,
  )

  // Evaluated on each use; language() is forced with !!, so show and indent throw on a document
  // opened as plain text.
  private val document get() = editor!!.document
  private val language get() = document.language()!!
  private val aspects: NodeAspectProvider get() = language.aspects
  private fun tree() = document.tree(language.parser::parse)
  // Gives a 1-based "line:column": offset 12 on the third line, which starts at offset 10, gives
  // "3:3".
  private fun at(offset: Long) = document.text.view().let { v -> v.lineAt(offset.toInt()).let { "${it.index + 1}:${offset - v.lineStart(it) + 1}" } }
  private fun lines(range: TextRange) = document.text.view().let { "${it.lineAt(range.start.toInt()).index + 1}-${it.lineAt(range.end.toInt() - 1).index + 1}" }
  // Newlines are written as \n first; text over 30 characters is then cut to 27 characters plus
  // "...".
  private fun short(s: CharSequence) = s.toString().replace("\n", "\\n").let { if (it.length > 30) it.take(27) + "..." else it }
  private fun nodes(node: SyntaxNode = tree()): Sequence<SyntaxNode> = sequenceOf(node) + node.children().asSequence().flatMap { nodes(it) }
  // Keeps the root and each node whose parent has another type, so a nested run of one type counts
  // once.
  private fun outermost() = nodes().filter { it.parent()?.type != it.type }

  // ${name} is replaced by the system property of that name, else the environment variable, else
  // nothing; text after " #" is dropped, and blank or "#" lines are skipped. "caret 3:5" gives
  // word "caret" and rest "3:5". The body runs on Kernel.scope, and the kernel is drained before
  // run returns.
  fun run(gesture: String) {
    val line = Regex("""\$\{([\w.]+)}""").replace(gesture.substringBefore(" #").trim()) { System.getProperty(it.groupValues[1]) ?: System.getenv(it.groupValues[1]) ?: "" }
    if (line.isEmpty() || line.startsWith("#")) return
    Kernel.show("> $line")
    val word = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "")
    Kernel.scope.launch {
      when (word) {
        "root" -> {
          // Debuggers default to jvm, and "none" entries are dropped, so "debuggers=jvm,none"
          // gives [jvm] and "debuggers=none" an empty list.
          val debuggers = rest.substringAfter(" debuggers=", "jvm").split(',').filter { it != "none" }.map(::DebuggerId)
          JavaBackend.open(path(rest.substringBefore(" debuggers=")), debuggers)
          rootDir = FileAddress(path(rest.substringBefore(" debuggers=")))
          Kernel.show("root $rootDir ready, debuggers $debuggers")
        }
        "jdk" -> addJdk(path(rest))
        "open" -> open(path(rest))
        "show" -> when (rest) {
          "highlight" -> highlight()
          "structure" -> structure(tree(), 0)
          "folds" -> outermost().forEach { n -> aspects.get(FoldableNodeAspect.Id, n.type)?.fold(n)?.let { Kernel.show("fold ${lines(it.range)}: ${it.placeholder}") } }
          "braces" -> braces()
          "guides" -> guides()
        }
        "caret" -> editor!!.currentCaret.offset = rest.split(':').let { (l, c) -> document.text.view().lineStart(Line(l.toInt() - 1)) + c.toLong() - 1 }
        "type" -> {
          // Literal \n and \b in the gesture become newline and backspace characters before
          // typing.
          editor!!.type(rest.replace("\\n", "\n").replace("\\b", "\b"))
          val offset = editor!!.currentCaret.offset.toInt()
          Kernel.show(document.text.toString().let { it.substring(0, offset) + "|" + it.substring(offset) })
        }
        "indent" -> {
          // The indenter is asked in ADJUST mode at the start of the 1-based line; a null result
          // prints "none".
          val start = document.text.view().lineStart(Line(rest.toInt() - 1)).toLong()
          val indent = language.indenter.indent(start, tree(), IndentingContext.from(document), IndentingMode.ADJUST)?.indent
          Kernel.show("indent $rest: " + (indent?.let { "'$it' (${it.length})" } ?: "none"))
        }
        "action" -> { GotoChoice.item = rest.substringAfter(' ', "").ifEmpty { null }; performAction(actionContext(), ActionId(rest.substringBefore(' '))) }
        "rerun" -> performAction(actionContext(), ActionId(rest))
        "attach" -> attach(rest)
        "run" -> runTask(rest.substringBefore(' '), rest.substringAfter(' '))
        "copy" -> {
          // first throws when no task type or copy handler matches the id.
          val type = taskTypes().first { it.id == rest.substringBefore(' ') }
          val handler = Contributions.of<CopyHandlerRecord>().first { it.type == type }.handler
          Kernel.show("copied: " + handler.preprocess(RunTask(type, Json.parseToJsonElement(rest.substringAfter(' ')), rootDir!!))?.task)
        }
        "smartmode" -> {
          // Only "on" runs smart mode; any other word stops it, and popup actions are listed only
          // for "off".
          SmartMode.state = if (rest == "on") SmartModeState.RUNNING else SmartModeState.STOPPED
          if (rest == "off") SmartModeProblemActionEntity.all().filter { it.availability == Availability.SmartModePopup }.groupBy { it.smartModeProblemId }
            .forEach { (problem, actions) -> Kernel.show("problem $problem popup: " + actions.sortedBy { it.order }.joinToString { "${it.title} (${it.action})" }) }
        }
        "debug" -> if (rest == "start") Db.add(DebugSessionEntity(DebuggerId("jvm"))) else DebugSessionEntity.all().forEach(Db::remove)
        "classes-changed" -> {
          val paths = rest.split(' ').map(::path)
          val roots = SharedProjectRootEntity.all()
          // Picks the first root whose path is a string prefix of the first changed path, else the
          // first root; first() throws when there are no roots.
          JavaBackend.of(roots.firstOrNull { r -> paths.first().startsWith(r.fileAddress.path.value) } ?: roots.first()).classesChanged(paths)
        }
        "click" -> Db.entities.filterIsInstance<NotificationEntity>().last { it.button?.text == rest }.let { it.button!!.callback(it) }
        "setting" -> {
          // Because the cast is unchecked, the gesture's string is stored whatever type the
          // setting declares.
          @Suppress("UNCHECKED_CAST")
          val key = Contributions.of<SettingRecord>().first { it.key.id == rest.substringBefore(' ') }.key as SettingKey<String>
          SettingsStore.set(key, rest.substringAfter(' '))
        }
        else -> Kernel.show("unknown gesture $word")
      }
    }
    Kernel.drain()
  }

  // single throws unless exactly one ToolchainDescriptor is contributed. A directory that yields
  // no runtime stores nothing.
  private suspend fun addJdk(dir: String) {
    val descriptor = Contributions.of<ToolchainDescriptor>().single()
    Kernel.show(descriptor.addButton + " " + dir)
    val runtime = descriptor.fromAddress!!(FileAddress(dir)) ?: return Kernel.show("no JDK added")
    @Suppress("UNCHECKED_CAST")
    val key = descriptor.settingsKey as SettingKey<List<Any?>>
    // Appends to the stored list, so repeated "jdk" gestures add up runtimes.
    SettingsStore.set(key, querySettings(key) + runtime)
    // There is no description, and so a plain print, when the home lacks a readable release file
    // or JAVA_VERSION.
    val description = listOf(runtime as JavaRuntime).toToolchainDescriptions(Filesystem.lookup(fleet.api.LOCAL_HOST)!!).firstOrNull()
      ?: return Kernel.show("JDK added: $runtime")
    val shown = ToolchainPresentation().apply { descriptor.present!!(this, description) }
    Kernel.show("JDK added: title '${shown.shownTitle}', status bar '${shown.shownStatusBarTitle}'")
  }

  private fun open(file: String) {
    val doc = Db.add(DocumentEntity(FileAddress(file), Text(File(file).readText())))
    // Each root that contains the file is listed; the "/" keeps root /a/b from matching
    // /a/bc/X.java.
    Db.add(fleet.common.services.DocumentServiceInfoEntity(doc, SharedProjectRootEntity.all().filter { file.startsWith(it.fileAddress.path.value + "/") }))
    editor = TypingHandlerScope(doc, Caret(0))
    if (doc.language() == null) return Kernel.show("opened $file as plain text")
    fun print(node: SyntaxNode, depth: Int) {
      // Plain leaves are skipped, so the listing shows composite nodes and parse errors with their
      // line:column.
      if (node.children().isEmpty() && node.type != TokenType.ERROR_ELEMENT) return
      Kernel.show("  ".repeat(depth) + "${node.type} ${at(node.startOffset)}")
      node.children().forEach { print(it, depth + 1) }
    }
    print(tree(), 0)
  }

  // Takes non-whitespace leaves that have a highlighter key and groups them by 1-based line as
  // text=key.
  private fun highlight() = tree().leaves().filter { it.type != TokenType.WHITE_SPACE }.mapNotNull { leaf -> language.highlighter(leaf)?.let { leaf to it } }
    .groupBy { document.text.view().lineAt(it.first.startOffset.toInt()).index + 1 }
    .forEach { (line, keys) -> Kernel.show("$line: " + keys.joinToString(" ") { (leaf, key) -> "${short(leaf.text)}=$key" }) }

  // Structure elements print at the current depth and are descended into only if they may hold
  // presentable children; other nodes add no depth, and their children are examined at the same
  // level.
  private fun structure(node: SyntaxNode, depth: Int) {
    for (child in node.children()) {
      val aspect = aspects.get(PresentableNodeAspect.Id, child.type)
      if (aspect != null && aspect.isFileStructureElement(child)) {
        Kernel.show("  ".repeat(depth) + "[${aspect.icon(child)}] ${aspect.presentation(child)}")
        if (aspect.canContainsPresentableChildren(child)) structure(child, depth + 1)
      } else structure(child, depth)
    }
  }

  // A closing brace pairs with the nearest open brace whose pair is its type, and that brace and
  // every brace opened after it are popped; closers with no match are ignored. In "( [ )" the ")"
  // pairs with "(" and "[" is dropped.
  private fun braces() {
    val open = ArrayDeque<Pair<SyntaxNode, BraceNodeAspect>>()
    for (leaf in tree().leaves()) {
      val brace = aspects.get(BraceNodeAspect.Id, leaf.type) ?: continue
      if (brace.isOpening) { open.addLast(leaf to brace); continue }
      val match = open.indexOfLast { it.second.pair == leaf.type }.takeIf { it >= 0 } ?: continue
      Kernel.show("pair ${open[match].first.text}${leaf.text} ${at(open[match].first.startOffset)} ${at(leaf.startOffset)}")
      while (open.size > match) open.removeLast()
    }
    outermost().forEach { n -> aspects.get(ValueNodeAspect, n.type)?.valueTextRange(n)?.let { Kernel.show("value ${at(it.start)}: ${short(document.text.toString().substring(it.start.toInt(), it.end.toInt()))}") } }
    val words = tree().leaves().count { aspects.get(WordNodeAspect, it.type) != null }
    val comments = outermost().count { aspects.get(fleet.ast.CommentNodeAspect, it.type) != null }
    Kernel.show("words $words, comments $comments")
  }

  // Guides of type None, and ranges that stay within one line, are not printed.
  private fun guides() = nodes().forEach { n ->
    val guide = aspects.get(NodeIndentGuideAspect.Id, n.type) ?: aspects.get(NodeIndentAspect.Id, n.type) as? NodeIndentGuideAspect
    if (guide != null && guide.guideType != NodeIndentGuideType.None) guide.guideRange(n)?.takeIf { r -> lines(r).let { it.substringBefore('-') != it.substringAfter('-') } }
      ?.let { Kernel.show("guide ${guide.guideType} ${lines(it)} (${n.type})") }
  }

  // Goes on only when a visible item is named "JVM". A resolvable host and port attach through
  // that item; otherwise every AttachHandlerRecord gets the address as socket info and prints its
  // outcome.
  private fun attach(address: String) {
    val visible = Contributions.of<AttachItemRecord>().map { it.item() as AttachToProcessGotoItem.Action }.filter { it.isVisible() }
    Kernel.show("Attach to Process…: " + visible.joinToString { it.displayName }.ifEmpty { "no items" })
    val jvm = visible.firstOrNull { it.displayName == "JVM" } ?: return
    val (host, port) = address.resolveAddress()
    if (host != null && port != null) return jvm.attach(host, port)
    Contributions.of<AttachHandlerRecord>().forEach { handler ->
      handler.handler.attach(actionContext(), ProcessAttachInfo.SocketProcessAttachInfo(address))
        .onSuccess { Kernel.show("${handler.debuggerId}: $it") }.onFailure { Kernel.show("${handler.debuggerId}: ${it.message}") }
    }
  }

  // The JSON is parsed before the RunConfigEntity is added, so malformed input throws before
  // anything changes. The first resolved state is launched on success, or its error is printed.
  @Suppress("UNCHECKED_CAST")
  private suspend fun runTask(typeId: String, json: String) {
    val type = taskTypes().first { it.id == typeId } as TaskType<Any>
    val runTask = RunTask(type, Json.parseToJsonElement(json), rootDir!!)
    runConfigNode(Db.add(RunConfigEntity(typeId, runTask)), false, RunOrigin.RUN) {}
    Contributions.of<TestContextActionsRecord>().filter { it.type == type }.forEach { record ->
      fun name(item: MenuItem): String = if (item is MenuItem.Group) "${item.name} > " + item.items.joinToString(" | ") { name(it) } else item.name
      Kernel.show("context menu: " + record.items(NoriaContext()).joinToString { name(it) })
    }
    val task = Task(type, Json.decodeFromString(type.serializer, json))
    when (val state = resolveTask(task, typeId, mapOf(RunContextKeys.taskRoot to rootDir)).first()) {
      is RunTaskState.Failed -> Kernel.show("task $typeId: ${state.error}")
      is RunTaskState.Succeed -> state.launchState()
    }
  }
}

/**
 * Relative paths in the session resolve against the session file's directory.
 */
fun main(args: Array<String>) {
  val file = File(args.firstOrNull() ?: error("usage: Example SESSION_FILE"))
  val session = Session(file.absoluteFile.parentFile)
  file.readLines().forEach(session::run)
}
