/*
 * Holds shared Java definitions: setting keys for JDKs, JPS options and tool versions, a hotswap
 * payload entity whose API comes from its service provider, classpath editing, and JDK
 * descriptions read from each home's release file. The JDK list under javaRuntimesSettingKey feeds
 * toToolchainDescriptions, the JPS runtime search and the java executable flow. Each of these
 * needs the root's host filesystem to be registered, because its lookup is forced with !!.
 */
package fleet.java.common

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.common.debug.DebugSessionEntity
import fleet.common.fs.*
import fleet.common.settings.*
import fleet.common.topology.*
import fleet.java.protocol.*
import fleet.kernel.rete.*
import fleet.plugins.smartMode.frontend.api.SmartModeProblemId
import fleet.toolchain.protocol.ToolchainDescription
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.*
import kotlinx.serialization.json.Json

val javaRuntimeSmartModeProblem = SmartModeProblemId("java-runtime")

/** Asks the JVM debugger to attach to [address]. */
fun ChangeScope.attachJvmDebuggerV2(address: JvmDebugAddress, dap: Boolean) {
  // The address is stored JSON-encoded together with the jvm debugger id and the dap flag.
  Db.add(DebugSessionEntity(jvmDebuggerId, Json.encodeToString(address), dap))
}

class HotswapRequestSharedNotificationPayloadEntity(
  val projectRootEntity: SharedProjectRootEntity,
  val generatedPaths: List<String>,
  val provider: ServiceProviderEntity,
) : Entity() {
  companion object : EntityType<HotswapRequestSharedNotificationPayloadEntity>(HotswapRequestSharedNotificationPayloadEntity::class.java)
}

/**
 * Throws when the provider offers no HotswapApi.
 */
val HotswapRequestSharedNotificationPayloadEntity.service: HotswapApi
  get() = fleet.common.topology.service(provider, HotswapApi)!!.api

@Serializable
data class JavaRuntime(val path: String, val name: String?)

object JpsSettings {
  val additionalVmOptionsSettingKey = SettingKey("jps.additionalVmOptions", "")
  val junitDefaultVmOptionsSettingKey = SettingKey("jps.junitDefaultVmOptions", "-ea")
}

val javaRuntimesSettingKey = SettingKey<List<JavaRuntime>>("java.runtimes", emptyList())
val jpsStandaloneVersionSettingKey = SettingKey("jps.standaloneVersion", "2024.1.1")
val jpsWrapperVersionSettingKey = SettingKey("jps.wrapperVersion", "1.2.0")

/** Drops [entriesToRemove] from the classpath option (the option too when it empties); [options] itself when nothing changes. */
fun removeFromCp(options: List<String>, entriesToRemove: List<String>?, pathSeparator: String): List<String> {
  // Only the first -cp, -classpath or --class-path flag is edited. With separator ":", ["-cp",
  // "a:b", "Main"] minus ["b"] gives ["-cp", "a", "Main"], and minus ["a", "b"] gives ["Main"]. A
  // flag with no value after it is left alone.
  val at = options.indexOfFirst { it == "-cp" || it == "-classpath" || it == "--class-path" }
  if (entriesToRemove.isNullOrEmpty() || at < 0 || at + 1 >= options.size) return options
  val entries = options[at + 1].split(pathSeparator)
  val kept = entries.filter { it !in entriesToRemove }
  if (kept.size == entries.size) return options
  return if (kept.isEmpty()) options.take(at) + options.drop(at + 2)
  else options.toMutableList().also { it[at + 1] = kept.joinToString(pathSeparator) }
}

/** Describes each runtime whose home has a `release` file. */
fun List<JavaRuntime>.toToolchainDescriptions(filesystem: Filesystem): List<ToolchainDescription> = mapNotNull { runtime ->
  val release = filesystem.readText(FsPath(runtime.path).child("release")) ?: return@mapNotNull null
  // Each line is split at its first '=', then trimmed and unquoted; lines without '=' are dropped,
  // and a repeated key keeps its last value.
  val properties = release.lines().mapNotNull { line ->
    line.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim().removeSurrounding("\"") }
  }.toMap()
  // "1.8.0_292" becomes "8" and "17.0.2" becomes "17"; a runtime without JAVA_VERSION is skipped.
  // The name falls back to the last path segment, so "/jdks/jdk-17/" gives "jdk-17".
  val version = properties["JAVA_VERSION"]?.removePrefix("1.")?.split('.', '-', '_', '+')?.first() ?: return@mapNotNull null
  ToolchainDescription(
    FileAddress(filesystem.hostId, FsPath(runtime.path)),
    runtime.name ?: runtime.path.trimEnd('/').substringAfterLast('/'),
    listOfNotNull(JAVA_VERSION_PROPERTY to version, properties["IMPLEMENTOR"]?.let { JAVA_VENDOR_PROPERTY to it }).toMap(),
  )
}

/** The first configured JDK 11+, which the JPS build runs on. */
fun findJpsBuildCompatibleJavaRuntime(root: FileAddress): ToolchainDescription? =
  querySettings(javaRuntimesSettingKey, root).toToolchainDescriptions(Filesystem.lookup(root.hostId)!!)
    .firstOrNull { (it.properties.getJavaVersion()?.toIntOrNull() ?: 0) >= 11 }

/**
 * Windows homes get bin/java.exe, others bin/java.
 */
fun javaExecutable(javaHome: FileAddress, os: OS): String =
  javaHome.path.child("bin").child(if (os == OS.Windows) "java.exe" else "java").value

/** The java of the first configured JDK, or null. */
fun javaExecutablePathFlow(root: FileAddress): Flow<String?> = query {
  // Only the first configured entry is used; the value is null when no JDK is configured.
  querySettings(javaRuntimesSettingKey, root).firstOrNull()?.let { javaExecutable(FileAddress(root.hostId, FsPath(it.path)), Filesystem.lookup(root.hostId)!!.os) }
}.asValuesFlow()

/**
 * Null when no status entity has this root, or when its provider offers no JpsApi.
 */
suspend fun getRuntimeClasspathFromBackend(projectDir: FileAddress, module: String, forTests: Boolean): List<String>? =
  SharedProjectRootStatusEntity.all().firstOrNull { it.root.fileAddress == projectDir }
    ?.let { fleet.common.topology.service(it.provider, JpsApi) }?.api?.runtimeClasspath(projectDir.path.value, module, forTests)
