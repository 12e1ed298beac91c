/*
 * Offers project roots in a picker when the reload action fires and, once one is confirmed, asks
 * that root's hot swap service to reload its changed classes. The companion registers the picker
 * under that action's trigger and builds a new provider for each invocation. createData turns each
 * root status into the HotswapApi service of the root's provider. confirmData then runs
 * reloadChangedClasses in a saga on the Java plugin's scope, passing the picked service and the
 * root.
 */
package fleet.language.java.debug

import androidx.compose.runtime.Composable
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.*
import fleet.frontend.ui.gotoPanel.*
import fleet.java.protocol.HotswapApi
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga
import fleet.language.java.JavaPlugin
import noria.NoriaContext
import noria.model.*

/** The picker of project roots whose changed classes are reloaded. */
class ReloadChangedClassesDialogGotoProvider : GotoProjectRootProvider<Service<HotswapApi>>() {
  companion object : GotoProviderFactory<GotoProjectResult<Service<HotswapApi>>> {
    override val name: String = "Reload Changed Classes"

    override val plaqueText: String? = null

    override val trigger: Trigger = HotswapActionIds.reloadChangedClasses

    override val NoriaContext.placeholderText: String
      get() = "Project"

    @Composable
    override fun NoriaContext.createProvider(actionContext: ActionContext): ReloadChangedClassesDialogGotoProvider {
      return ReloadChangedClassesDialogGotoProvider()
    }
  }

  override fun createData(root: SharedProjectRootStatusEntity): Service<HotswapApi>? =
    service(root.provider, HotswapApi.Companion)

  override fun confirmData(data: GotoProjectData<Service<HotswapApi>>, actionContext: ActionContext) {
    findPluginScope(JavaPlugin).saga(data.root) {
      reloadChangedClasses(data.data, data.root.root)
    }
  }
}
