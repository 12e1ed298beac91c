// Plain stand-in for the host's launcher parameters and task errors.
package fleet.common.run.api.v2

import fleet.common.run.api.v2.internal.DownloadArtifacts
import fleet.util.Either

class LauncherID<T>(val id: String) { override fun toString() = id }
class LauncherModifierID<T>(val id: String) { override fun toString() = id }

data class TaskLauncherParams<out T>(
  val launcherId: LauncherID<*>,
  val value: T,
  val modifiers: Map<String, Any?> = emptyMap(),
  val downloads: List<DownloadArtifacts.Entry> = emptyList(),
) {
  fun <M> withLauncherModifier(id: LauncherModifierID<M>, value: M): TaskLauncherParams<T> = copy(modifiers = modifiers + (id.id to value))
  companion object {
    fun <T> new(id: LauncherID<T>, value: T): TaskLauncherParams<T> = TaskLauncherParams(id, value)
  }
}

sealed class TaskError {
  data class Message(val message: String) : TaskError() { override fun toString() = message }
  object SmartModeRequired : TaskError() { override fun toString() = "smart mode required" }
}

fun Either.Companion.taskError(message: String): Either<Nothing, TaskError> = error(TaskError.Message(message))
fun Either.Companion.smartModeRequired(): Either<Nothing, TaskError> = error(TaskError.SmartModeRequired)
