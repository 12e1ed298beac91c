/*
 * Prepares a JPS application run task before it is copied. It decodes the task payload and asks
 * the backend for the module's runtime classpath. It then re-encodes the task after removeFromCp,
 * using that classpath and the host's path separator.
 */
package fleet.language.java.jps

import fleet.api.pathSeparator
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.projectDir
import fleet.common.topology.Filesystem
import fleet.frontend.run.api.ConfigurationCopyHandler
import fleet.java.common.getRuntimeClasspathFromBackend
import fleet.java.protocol.JpsAppRunTask
import fleet.protocol.run.RunTask
import kotlinx.serialization.json.Json

object JpsAppRunTaskCopyHandler: ConfigurationCopyHandler {
  override suspend fun preprocess(runTask: RunTask): RunTask? {
    val json = jsonIgnoreUnknownKeys.value
    val appRunTask = json.decodeFromJsonElement(JpsAppRunTask.serializer(), runTask.task)
    // Fails with IllegalArgumentException when no Filesystem is registered for the working
    // directory's host.
    val fs = Filesystem.lookup(runTask.workingDir.hostId) ?: throw IllegalArgumentException(
      "Cannot find Filesystem for ${runTask.workingDir.hostId} ")
    // Uses the working directory when the run task has no project directory.
    val fileAddress = projectDir(runTask) ?: runTask.workingDir
    val classpath = getRuntimeClasspathFromBackend(fileAddress, appRunTask.module, appRunTask.includeTests)
    return runTask.copy(
      task = Json.encodeToJsonElement(JpsAppRunTask.serializer(), appRunTask.removeFromCp(classpath, fs.os.pathSeparator))
    )
  }
}
