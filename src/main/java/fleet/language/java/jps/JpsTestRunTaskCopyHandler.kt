/*
 * Prepares a copied JPS test run task before it is reused. It decodes the task JSON, finds the
 * filesystem of the working directory's host, and asks the backend for the module's test runtime
 * classpath. That classpath is passed to removeFromCp with the host OS path separator. The result
 * is re-encoded into a copy of the original RunTask.
 */
package fleet.language.java.jps

import fleet.api.pathSeparator
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.projectDir
import fleet.common.topology.Filesystem
import fleet.frontend.run.api.ConfigurationCopyHandler
import fleet.java.common.getRuntimeClasspathFromBackend
import fleet.java.protocol.JpsTestRunTask
import fleet.protocol.run.RunTask
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

object JpsTestRunTaskCopyHandler : ConfigurationCopyHandler {
  override suspend fun preprocess(runTask: RunTask): RunTask {
    // Unknown keys are tolerated on decode, but re-encoding on the last line writes only the
    // JpsTestRunTask fields, so any extra keys are dropped.
    val jpsTestRunTask = jsonIgnoreUnknownKeys.value.decodeFromJsonElement<JpsTestRunTask>(runTask.task)
    val fs = Filesystem.lookup(runTask.workingDir.hostId)
    // Throws IllegalArgumentException when no filesystem is registered for the host.
    requireNotNull(fs) { "Cannot find Filesystem for ${runTask.workingDir.hostId} " }
    // Falls back to the working directory when no project directory is set.
    val projectDir = projectDir(runTask) ?: runTask.workingDir
    val module = jpsTestRunTask.module
    val classpath = getRuntimeClasspathFromBackend(projectDir, module, forTests = true)
    val updatedTask = jpsTestRunTask.removeFromCp(classpath, fs.os.pathSeparator)
    return runTask.copy(task = Json.encodeToJsonElement<JpsTestRunTask>(updatedTask))
  }
}
