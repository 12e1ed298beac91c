// Plain stand-in for the host's pick dialogs: the items are listed and the session chooses one.
package fleet.frontend.ui.gotoPanel

import fleet.api.ProjectRootStatus
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.kernel.Kernel
import fleet.kernel.plugins.*
import kotlinx.coroutines.CoroutineScope
import noria.NoriaContext
import noria.model.*

abstract class GotoProvider<R> {
  abstract fun items(): List<Pair<String, R>>
  abstract fun confirm(item: R, actionContext: ActionContext)
}

class GotoProjectData<T>(val root: SharedProjectRootStatusEntity, val data: T)
class GotoProjectResult<T>(val data: GotoProjectData<T>)

abstract class GotoProjectRootProvider<T> : GotoProvider<GotoProjectResult<T>>() {
  abstract fun createData(root: SharedProjectRootStatusEntity): T?
  abstract fun confirmData(data: GotoProjectData<T>, actionContext: ActionContext)
  override fun items() = SharedProjectRootStatusEntity.all().filter { it.status !is ProjectRootStatus.Ignored }
    .mapNotNull { root -> createData(root)?.let { root.root.fileAddress.path.value to GotoProjectResult<T>(GotoProjectData(root, it)) } }
  override fun confirm(item: GotoProjectResult<T>, actionContext: ActionContext) = confirmData(item.data, actionContext)
}

interface GotoProviderFactory<R> {
  val name: String
  val plaqueText: String?
  val trigger: Trigger
  val NoriaContext.placeholderText: String
  fun NoriaContext.createProvider(actionContext: ActionContext): GotoProvider<R>
  data class ID(val id: String)
}

class GotoProviderRecord(val id: GotoProviderFactory.ID, val factory: GotoProviderFactory<*>) { override fun toString() = "picker ${id.id}" }

fun ContributionScope.gotoProviderFactory(id: GotoProviderFactory.ID, factory: GotoProviderFactory<*>) = contribute(GotoProviderRecord(id, factory))

object GotoChoice { var item: String? = null }

fun performGotoPanelAction(ids: List<GotoProviderFactory.ID>, scope: CoroutineScope, actionContext: ActionContext) {
  val factory = Contributions.of<GotoProviderRecord>().first { it.id in ids }.factory
  show(factory, actionContext)
}

private fun <R> show(factory: GotoProviderFactory<R>, actionContext: ActionContext) {
  val ui = NoriaContext()
  val provider = with(factory) { ui.createProvider(actionContext) }
  val items = provider.items()
  Kernel.show("picker '${factory.name}' (${with(factory) { ui.placeholderText }}): ${items.joinToString { it.first }}")
  val chosen = GotoChoice.item?.let { c -> items.firstOrNull { it.first.endsWith(c) } } ?: return Kernel.show("picker: nothing chosen")
  Kernel.show("picked ${chosen.first}")
  provider.confirm(chosen.second, actionContext)
}
