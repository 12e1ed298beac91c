/*
 * Defines what the Java plug-in and its backends share: the jvm debugger id and its serializable
 * attach address, the hotswap and JPS remote APIs with their descriptors, the toolchain property
 * names with map accessors, and four serializable run tasks. Each task's companion holds a
 * TaskType that pairs its string id with its generated serializer, which the session example uses
 * to decode task JSON.
 */
package fleet.java.protocol

import fleet.common.debug.DebuggerId
import fleet.common.topology.RemoteApiDescriptor
import fleet.protocol.run.v2.TaskType
import fleet.toolchain.protocol.ToolchainKey
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

val jvmDebuggerId = DebuggerId("jvm")

/**
 * pid is optional; host and port are always present.
 */
@Serializable
data class JvmDebugAddress(val pid: Int?, val host: String, val port: Int)

/** Reloads the classes a build changed into the JVM being debugged. */
interface HotswapApi {
  suspend fun reloadChangedClasses(rootId: String): Result<Unit>
  // This overload also takes generatedPaths, like those the hotswap payload entity carries.
  suspend fun reloadChangedClasses(rootId: String, generatedPaths: List<String>): Result<Unit>
  fun subscribeToNotifications(): Flow<HotswapNotification>
  companion object : RemoteApiDescriptor<HotswapApi>
}

enum class HotswapNotificationType { INFORMATION, WARNING, ERROR }

data class HotswapNotification(val title: String, val message: String, val type: HotswapNotificationType)

interface JpsApi {
  /** Deletes the build output of a project root. */
  suspend fun clearJpsCache(rootId: String): Result<Unit>
  /** The classpath entries a module runs with. */
  suspend fun runtimeClasspath(projectDir: String, module: String, forTests: Boolean): List<String>
  companion object : RemoteApiDescriptor<JpsApi>
}

val JAVA_HOME_TOOLCHAIN_KEY = ToolchainKey("JAVA_HOME")

const val JAVA_VERSION_PROPERTY = "java.version"
const val JAVA_VENDOR_PROPERTY = "java.vendor"

/**
 * findJpsBuildCompatibleJavaRuntime reads the major version through this accessor.
 */
fun Map<String, String>.getJavaVersion(): String? = this[JAVA_VERSION_PROPERTY]
fun Map<String, String>.getJavaVendor(): String? = this[JAVA_VENDOR_PROPERTY]

@Serializable
data class JavaSourceRunTask(val sourceFile: String, val options: List<String> = emptyList(), val args: List<String> = emptyList()) {
  companion object { val TYPE = TaskType("java-source", serializer()) }
}

/**
 * The defaults let task JSON leave out options and includeTests.
 */
@Serializable
data class JpsAppRunTask(val module: String, val options: List<String> = emptyList(), val includeTests: Boolean = false) {
  companion object { val TYPE = TaskType("jps-app", serializer()) }
}

@Serializable
data class JpsTestRunTask(val module: String, val options: List<String> = emptyList()) {
  companion object { val TYPE = TaskType("jps-test", serializer()) }
}

@Serializable
data class JpsBuildRunTask(val modules: List<String>, val incremental: Boolean) {
  companion object { val TYPE = TaskType("jps-build", serializer()) }
}
