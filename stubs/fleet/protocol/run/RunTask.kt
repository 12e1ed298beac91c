// Plain stand-in for the host's run task: a task type, its JSON configuration and a working directory.
package fleet.protocol.run

import fleet.api.FileAddress
import fleet.protocol.run.v2.TaskType
import kotlinx.serialization.json.JsonElement

data class RunTask(val type: TaskType<*>, val task: JsonElement, val workingDir: FileAddress)
