// Plain stand-in for the host's run protocol ids.
package fleet.protocol.run.v2

import kotlinx.serialization.KSerializer

class TaskType<T : Any>(val id: String, val serializer: KSerializer<T>) {
  override fun equals(other: Any?) = other is TaskType<*> && other.id == id
  override fun hashCode() = id.hashCode()
  override fun toString() = id
}

data class TaskDescriptor(val id: String)
data class TaskProviderId(val id: String)
data class TaskModifierKind(val id: String)
enum class TaskModifierMode { IMPLICIT, EXPLICIT }

class TaskModifier<P>(val kind: TaskModifierKind, val paramsSerializer: KSerializer<P>, val mode: TaskModifierMode)
