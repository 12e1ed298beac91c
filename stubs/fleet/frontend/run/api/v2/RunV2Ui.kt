// Plain stand-in for the host's run v2 registrations: task types, task modifiers and task providers.
package fleet.frontend.run.api.v2

import fleet.api.FileAddress
import fleet.common.run.api.v2.*
import fleet.common.topology.Filesystem
import fleet.compose.theme.ThemeKey
import fleet.kernel.plugins.*
import fleet.protocol.run.v2.*
import fleet.util.Either
import fleet.util.async.Resource
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer
import noria.model.*

object RunContextKeys {
  val taskRoot = DataKey<FileAddress>("taskRoot")
  val taskRootFs = DataKey<Filesystem>("taskRootFs")
}

class Task<T : Any>(val type: TaskType<T>, val params: T) {
  companion object { fun <T : Any> new(type: TaskType<T>, params: T) = Task(type, params) }
}

fun interface CliTaskLauncherParamsFactory<T : Any> {
  fun create(task: Task<T>): Flow<Either<TaskLauncherParams<*>, TaskError>>
}

class TaskPresenter { var icon: ThemeKey<String>? = null }

class CliTaskTypeBuilder(values: Map<DataKey<*>, Any?>) : RequirementsScope(values) {
  val presentation = TaskPresenter()
  fun presenter(block: TaskPresenter.() -> Unit) = presentation.block()
}

class CliTaskTypeRecord<T : Any>(val type: TaskType<T>, val build: CliTaskTypeBuilder.() -> CliTaskLauncherParamsFactory<T>) {
  override fun toString() = "task type $type"
}

fun <T : Any> ContributionScope.cliTaskType(taskType: TaskType<T>, build: CliTaskTypeBuilder.() -> CliTaskLauncherParamsFactory<T>) =
  contribute(CliTaskTypeRecord(taskType, build))

fun interface TaskModifierLauncherParamsFactory<P> {
  fun create(modifierParams: P, params: TaskLauncherParams<Any>): Flow<Either<TaskLauncherParams<Any>, TaskError>>
}

class TaskModifierBuilder<P>(values: Map<DataKey<*>, Any?>) : RequirementsScope(values) {
  var default: (() -> P)? = null
  fun defaultValue(f: () -> P) { default = f }
}

class TaskModifierRecord<P>(val type: TaskType<*>, val modifier: TaskModifier<P>, val build: TaskModifierBuilder<P>.() -> TaskModifierLauncherParamsFactory<P>) {
  override fun toString() = "$type modifier ${modifier.kind.id}"
}

fun <T : Any, P> ContributionScope.taskModifier(taskType: TaskType<T>, modifier: TaskModifier<P>, build: TaskModifierBuilder<P>.() -> TaskModifierLauncherParamsFactory<P>) =
  contribute(TaskModifierRecord(taskType, modifier, build))

class TaskProviderContext<C>(val id: String, val serializer: KSerializer<C>)

class RunContextBuilder {
  val values = mutableMapOf<DataKey<*>, Any?>()
  fun <T> put(key: DataKey<T>, value: T) { values[key] = value }
}

class ProvidedTask(
  val task: Either<Task<*>, TaskError>,
  val modifiers: Map<String, Any>,
  val name: Either<String, TaskError>,
  val dependencies: Either<List<Any>, TaskError>,
  val context: RunContextBuilder.() -> Unit,
)

class TasksSubscription(val tasks: Map<TaskDescriptor, ProvidedTask>, val updates: Flow<Any>)

class TaskProviderRecord(val id: TaskProviderId) {
  override fun toString() = "task provider ${id.id}"
  val provided = mutableMapOf<TaskProviderContext<*>, (Any?) -> Resource<TasksSubscription>>()
  @Suppress("UNCHECKED_CAST")
  fun <C> provides(context: TaskProviderContext<C>, f: (C) -> Resource<TasksSubscription>) { provided[context] = { f(it as C) } }
}

fun ContributionScope.taskProvider(id: TaskProviderId, block: TaskProviderRecord.() -> Unit) = contribute(TaskProviderRecord(id).apply(block))
