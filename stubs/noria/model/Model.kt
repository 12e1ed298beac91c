// Plain stand-in for the host's action model: ids, data keys and the context an action runs in.
package noria.model

interface Trigger

data class ActionId(val id: String) : Trigger { override fun toString() = id }

class DataKey<T>(val name: String) { override fun toString() = name }

class ActionContext(val values: Map<DataKey<*>, Any?>, val perform: (ActionContext, Trigger) -> Unit = { _, _ -> }) {
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: DataKey<T>): T? = values[key] as T?
}

fun ActionContext.performAction(trigger: Trigger) = perform(this, trigger)

class Requirement<T>(val key: DataKey<*>, private val values: Map<DataKey<*>, Any?>) {
  @Suppress("UNCHECKED_CAST")
  val value: T get() = values[key] as T
}

open class RequirementsScope(val values: Map<DataKey<*>, Any?>) {
  val missing = mutableListOf<DataKey<*>>()
  fun <T> required(key: DataKey<T>): Requirement<T> = Requirement<T>(key, values).also { if (values[key] == null) missing += key }
  fun <T> optional(key: DataKey<T>): Requirement<T?> = Requirement(key, values)
  fun <T> getValue(requirement: Requirement<T>): T = requirement.value
}
