// Plain stand-in for the backend the plug-in talks to: builds with the JDK's compiler, clears the build output, answers the
// runtime classpath, hot swap and the JVM debugger from the debug session's state, and launches tasks as real processes.
package backend

import com.jetbrains.rhizomedb.Db
import fleet.api.ProjectRootStatus
import fleet.common.debug.*
import fleet.common.fs.*
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.topology.ServiceProviderEntity
import fleet.frontend.run.api.v2.internal.Launchers
import fleet.java.common.HotswapRequestSharedNotificationPayloadEntity
import fleet.java.common.v2.*
import fleet.java.protocol.*
import fleet.kernel.Kernel
import fleet.protocol.debug.DebugBackendApi
import java.io.File
import javax.tools.*
import kotlinx.coroutines.flow.MutableSharedFlow

/** The backend serving one project root; its build output is the root's `out` folder. */
class JavaBackend(val root: SharedProjectRootEntity, override val supportedDebuggers: List<DebuggerId>?) : JpsApi, HotswapApi, DebugBackendApi {
  private val dir = File(root.fileAddress.path.value)
  val out = File(dir, "out")
  private val notifications = MutableSharedFlow<HotswapNotification>(extraBufferCapacity = 16)
  private val changed = mutableListOf<String>()
  lateinit var provider: ServiceProviderEntity

  override suspend fun clearJpsCache(rootId: String): Result<Unit> = runCatching {
    check(dir.isDirectory) { "Project root not found" }
    check(out.deleteRecursively()) { "Cannot delete $out" }
    Kernel.show("backend: deleted $out")
  }

  override suspend fun runtimeClasspath(projectDir: String, module: String, forTests: Boolean) = listOf(out.path)

  override suspend fun reloadChangedClasses(rootId: String) = reload(changed.toList())

  override suspend fun reloadChangedClasses(rootId: String, generatedPaths: List<String>) = reload(generatedPaths)

  override fun subscribeToNotifications() = notifications

  private fun reload(paths: List<String>): Result<Unit> {
    val session = DebugSessionEntity.all().firstOrNull { it.debuggerId == jvmDebuggerId }
    if (session == null) {
      notifications.tryEmit(HotswapNotification("Hot swap failed", "No JVM debug session", HotswapNotificationType.ERROR))
      return Result.failure(IllegalStateException("No JVM debug session"))
    }
    if (paths.isEmpty()) return Result.failure(IllegalStateException("No changed classes to reload"))
    Kernel.show("debugger jvm: reloaded ${paths.joinToString()}")
    changed -= paths.toSet()
    notifications.tryEmit(HotswapNotification("", "Reloaded ${paths.size} classes", HotswapNotificationType.INFORMATION))
    return Result.success(Unit)
  }

  fun classesChanged(paths: List<String>) {
    changed += paths
    Db.add(HotswapRequestSharedNotificationPayloadEntity(root, paths, provider))
  }

  fun build(incremental: Boolean): Sequence<String> = sequence {
    if (!incremental) out.deleteRecursively()
    val sources = dir.walk().filter { it.isFile && it.extension == "java" && !it.startsWith(out) }.toList()
    val compiler = ToolProvider.getSystemJavaCompiler()
    val diagnostics = DiagnosticCollector<JavaFileObject>()
    out.mkdirs()
    val ok = compiler.getStandardFileManager(diagnostics, null, null).use { files ->
      compiler.getTask(null, files, diagnostics, listOf("-d", out.path), null, files.getJavaFileObjectsFromFiles(sources)).call()
    }
    for (d in diagnostics.diagnostics) {
      val severity = when (d.kind) { Diagnostic.Kind.ERROR -> "ERROR"; Diagnostic.Kind.WARNING, Diagnostic.Kind.MANDATORY_WARNING -> "WARNING"; else -> "INFO" }
      yield("javac:$severity ${d.source?.toUri()?.path} at (${d.lineNumber}:${d.columnNumber}) ${d.getMessage(null).lines().first()}")
    }
    yield("javac:INFO build ${if (ok) "finished" else "failed"}: ${sources.size} files")
  }

  companion object {
    fun open(dir: String, debuggers: List<DebuggerId>?): JavaBackend {
      val root = Db.add(SharedProjectRootEntity(fleet.api.FileAddress(dir), Tag("intellij")))
      val backend = JavaBackend(root, debuggers)
      val provider = Db.add(ServiceProviderEntity("backend $dir", mapOf(JpsApi to backend, HotswapApi to backend, DebugBackendApi to backend)))
      backend.provider = provider
      Db.add(SharedProjectRootStatusEntity(root, provider, ProjectRootStatus.Ready(setOf(JpsApi, HotswapApi, DebugBackendApi))))
      return backend
    }

    fun of(root: SharedProjectRootEntity): JavaBackend = Db.entities.filterIsInstance<ServiceProviderEntity>()
      .mapNotNull { it.apis[JpsApi] as? JavaBackend }.first { it.root === root }

    private fun run(command: List<String>, dir: File): Sequence<String> = sequence {
      val process = try {
        ProcessBuilder(command).directory(dir).redirectErrorStream(true).start()
      } catch (e: Exception) {
        yield("cannot start ${command.first()}: ${e.message}"); return@sequence
      }
      yieldAll(process.inputStream.bufferedReader().readLines())
      yield("exit code ${process.waitFor()}")
    }

    fun installLaunchers() {
      Launchers.byId["java-source"] = { p ->
        val t = p.value as JavaSourceTask
        run(listOf(t.javaPath) + t.options + t.sourceAddress.path.value + t.args, File(t.sourceAddress.path.value).parentFile)
      }
      Launchers.byId["jps-app"] = { p -> (p.value as JpsAppParams).let { run(listOf(it.javaPath) + it.task.options, File(it.root.path.value)) } }
      Launchers.byId["jps-build"] = { p: TaskLauncherParams<*> ->
        val params = p.value as JpsBuildParams
        of(SharedProjectRootEntity.all().first { it.fileAddress == params.root }).build(params.task.incremental)
      }
    }
  }
}
