// Plain stand-in for the host's debug task modifier: marks a task type as debuggable with a debugger.
package fleet.frontend.debug.v2

import fleet.common.debug.DebuggerId
import fleet.kernel.plugins.*
import fleet.protocol.run.v2.TaskType

class DebugTaskModifierRecord(val type: TaskType<*>, val debuggerId: DebuggerId) { override fun toString() = "$type debuggable with $debuggerId" }

fun <T : Any> ContributionScope.debugBackendTaskModifier(taskType: TaskType<T>, debuggerId: DebuggerId) =
  contribute(DebugTaskModifierRecord(taskType, debuggerId))
