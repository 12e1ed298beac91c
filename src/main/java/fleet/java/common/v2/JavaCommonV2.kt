/*
 * Defines parameter types for launchers and for a launcher modifier, each paired with an ID keyed
 * by a string, so code that holds an ID knows the type of data it carries. The jps-app parameters
 * carry the resolved root and java path along with the task.
 */
package fleet.java.common.v2

import fleet.api.FileAddress
import fleet.common.run.api.v2.*
import fleet.java.protocol.*

data class JavaSourceTask(val sourceAddress: FileAddress, val javaPath: String, val options: List<String>, val args: List<String>)

val javaSourceLauncherID = LauncherID<JavaSourceTask>("java-source")

data class JpsAppParams(val task: JpsAppRunTask, val root: FileAddress, val javaPath: String)

val jpsAppLauncherID = LauncherID<JpsAppParams>("jps-app")

data class JpsBuildParams(val task: JpsBuildRunTask, val root: FileAddress)

val JpsBuildLauncherID = LauncherID<JpsBuildParams>("jps-build")

data class JpsBuildMeta(val jpsToolchain: Map<String, String>, val jre: String, val standalone: String, val wrapper: String)

val JpsBuildExtensionLauncherModifierID = LauncherModifierID<JpsBuildMeta>("jps-build-extension")
