// Plain stand-in for the host's actions: registered blocks that run when an action is invoked.
package fleet.frontend.actions

import com.jetbrains.rhizomedb.Entity
import fleet.common.document.DocumentEntity
import fleet.kernel.Kernel
import fleet.kernel.plugins.*
import kotlinx.coroutines.*
import noria.model.*

class WindowEntity(val id: String) : Entity()
class UserEntity(val name: String) : Entity()
class EditorEntity(val document: DocumentEntity, val user: UserEntity) : Entity()

object FleetDataKeys {
  val window = DataKey<WindowEntity>("window")
  val editorEntity = DataKey<EditorEntity>("editor")
}

val ActionContext.windowEntity: WindowEntity? get() = this[FleetDataKeys.window]

class CallbackScope(val coroutineScope: CoroutineScope, val __internalActionContext: ActionContext)

class DynamicScope(values: Map<DataKey<*>, Any?>) : RequirementsScope(values) {
  var name: String? = null
  var action: (suspend CallbackScope.() -> Unit)? = null
  fun callback(f: suspend CallbackScope.() -> Unit) { action = f }
}

class ActionBuilder(values: Map<DataKey<*>, Any?>) : RequirementsScope(values) {
  val dynamics = mutableListOf<DynamicScope.() -> Unit>()
  fun dynamic(block: DynamicScope.() -> Unit) { dynamics += block }
}

class ActionRecord(val id: ActionId, val name: String, val block: ActionBuilder.() -> Unit) { override fun toString() = "action $id" }

class ActionsBuilder(private val scope: ContributionScope) {
  fun action(id: ActionId, name: String, block: ActionBuilder.() -> Unit) = scope.contribute(ActionRecord(id, name, block))
}

fun ContributionScope.actions(block: ActionsBuilder.() -> Unit) = ActionsBuilder(this).block()

fun presentAction(id: ActionId, context: ActionContext): Pair<String, (suspend CallbackScope.() -> Unit)?>? {
  val record = Contributions.of<ActionRecord>().lastOrNull { it.id == id } ?: return null
  val builder = ActionBuilder(context.values).apply(record.block)
  if (builder.missing.isNotEmpty()) return null
  val dynamic = DynamicScope(context.values).apply { name = record.name }
  builder.dynamics.forEach { dynamic.it() }
  return dynamic.name!! to dynamic.action
}

fun performAction(context: ActionContext, trigger: Trigger) {
  val (name, callback) = presentAction(trigger as ActionId, context) ?: return Kernel.show("action $trigger: not available")
  if (callback == null) return Kernel.show("action '$name': disabled")
  Kernel.show("action '$name'")
  Kernel.scope.launch { CallbackScope(Kernel.scope, context).callback() }
}
