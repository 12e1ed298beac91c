// Plain stand-in for the host's run engine: resolves tasks through their type and modifiers, then launches them.
package fleet.frontend.run.api.v2.internal

import fleet.common.run.api.v2.*
import fleet.common.topology.Filesystem
import fleet.frontend.debug.v2.DebugTaskModifierRecord
import fleet.frontend.run.api.pty.MarkupProcessorsRecord
import fleet.frontend.run.api.v2.*
import fleet.kernel.Kernel
import fleet.kernel.plugins.Contributions
import fleet.protocol.run.v2.*
import fleet.util.Either
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.*
import noria.model.*

sealed class RunTaskState {
  data class Failed(val name: String, val error: TaskError) : RunTaskState()
  data class Succeed(val name: String, val type: TaskType<*>, val params: TaskLauncherParams<*>, val isStandalone: Boolean = true) : RunTaskState()
}

class TaskState(val noExplicitModifiersValue: RunTaskState)
class RunTasksResult(val tasks: Map<TaskDescriptor, TaskState>)

object Launchers { val byId = mutableMapOf<String, (TaskLauncherParams<*>) -> Sequence<String>>() }

/** Resolves [task] in a context: its type's launcher params, then each implicit modifier of the type. */
@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalCoroutinesApi::class)
fun resolveTask(task: Task<*>, name: String, context: Map<DataKey<*>, Any?>): Flow<RunTaskState> {
  val values = context + (RunContextKeys.taskRootFs to (context[RunContextKeys.taskRoot] as? fleet.api.FileAddress)?.let { Filesystem.lookup(it.hostId) })
  val record = Contributions.of<CliTaskTypeRecord<*>>().firstOrNull { it.type == task.type } as CliTaskTypeRecord<Any>?
    ?: return flowOf(RunTaskState.Failed(name, TaskError.Message("No task type ${task.type}")))
  var flow = record.build(CliTaskTypeBuilder(values)).create(task as Task<Any>) as Flow<Either<TaskLauncherParams<Any>, TaskError>>
  for (modifier in Contributions.of<TaskModifierRecord<Any?>>().filter { it.type == task.type && it.modifier.mode == TaskModifierMode.IMPLICIT }) {
    val builder = TaskModifierBuilder<Any?>(values)
    val factory = modifier.build(builder)
    flow = flow.flatMapLatest { if (it is Either.Value) factory.create(builder.default?.invoke(), it.value) else flowOf(it) }
  }
  return flow.map { if (it is Either.Value) RunTaskState.Succeed(name, task.type, it.value) else RunTaskState.Failed(name, (it as Either.Error).error) }
}

class TaskProviderSession(val tasks: Map<TaskDescriptor, Flow<RunTaskState>>)

fun TaskProviderSession.tasksFlow(actionContext: ActionContext): Flow<RunTasksResult> =
  combine(tasks.map { (id, flow) -> flow.map { id to TaskState(it) } }) { RunTasksResult(it.toMap()) }
    .onEach { r -> r.tasks.values.map { it.noExplicitModifiersValue }.filterIsInstance<RunTaskState.Failed>().forEach { Kernel.show("task ${it.name}: ${it.error}") } }

suspend fun <C, R> withTaskProviderSession(context: TaskProviderContext<C>, value: C, block: suspend TaskProviderSession.() -> R): R {
  val subscription = Contributions.of<TaskProviderRecord>().firstNotNullOf { it.provided[context] }(value).value
  val flows = subscription.tasks.mapValues { (_, provided) ->
    val name = (provided.name as? Either.Value)?.value ?: "task"
    val values = RunContextBuilder().apply(provided.context).values
    (provided.task as? Either.Value)?.let { resolveTask(it.value, name, values) } ?: flowOf(RunTaskState.Failed(name, (provided.task as Either.Error).error))
  }
  return TaskProviderSession(flows).block()
}

suspend fun RunTaskState.Succeed.launchState(tasksState: RunTasksResult? = null, toolWindow: Boolean = true, focus: Boolean = true) {
  Kernel.show("launch '$name' with ${params.launcherId}: ${params.value}")
  params.modifiers.forEach { (id, value) -> Kernel.show("  $id: $value") }
  params.downloads.forEach { Kernel.show("  download ${it.id} ${it.version} from ${it.uri}") }
  Contributions.of<DebugTaskModifierRecord>().filter { it.type == type }.forEach { Kernel.show("  debuggable with ${it.debuggerId}") }
  val processors = Contributions.of<MarkupProcessorsRecord>().filter { it.type == type }.flatMap { it.processors }
  val launcher = Launchers.byId[params.launcherId.toString()] ?: return Kernel.show("  no launcher ${params.launcherId}")
  for (line in launcher(params)) {
    val markup = processors.flatMap { it.process(line) }
    Kernel.show("  | $line" + if (markup.isEmpty()) "" else "   ${markup.joinToString("; ", "{", "}")}")
  }
}
