/*
 * Offers a goto-panel picker over project roots, and confirming a root clears its JPS build cache.
 * The companion factory supplies the panel name, the placeholder and the CleanupBuildCache
 * trigger, and it builds a new provider on each call. createData resolves a JpsApi service for
 * each root. confirmData then starts the cleanup for the chosen entry with that service.
 */
package fleet.language.java.jps

import androidx.compose.runtime.Composable
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.Service
import fleet.common.topology.service
import fleet.frontend.ui.gotoPanel.GotoProjectData
import fleet.frontend.ui.gotoPanel.GotoProjectResult
import fleet.frontend.ui.gotoPanel.GotoProjectRootProvider
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.java.protocol.JpsApi
import fleet.kernel.saga
import fleet.kernel.plugins.findPluginScope
import fleet.language.java.JavaPlugin
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.Trigger

class ClearJpsCacheDialogGotoProvider : GotoProjectRootProvider<Service<JpsApi>>() {
  companion object : GotoProviderFactory<GotoProjectResult<Service<JpsApi>>> {
    override val name: String = "Cleanup Jps Cache"

    override val plaqueText: String? = null

    override val trigger: Trigger = JpsActionIds.CleanupBuildCache

    override val NoriaContext.placeholderText: String
      get() = "Project"

    @Composable
    override fun NoriaContext.createProvider(actionContext: ActionContext): ClearJpsCacheDialogGotoProvider {
      return ClearJpsCacheDialogGotoProvider()
    }
  }

  /**
   * Looks up the JpsApi service through the root's provider; when none is found the result is null
   * and this root carries no data.
   */
  override fun createData(root: SharedProjectRootStatusEntity): Service<JpsApi>? =
    service(root.provider, JpsApi.Companion)


  override fun confirmData(data: GotoProjectData<Service<JpsApi>>, actionContext: ActionContext) {
    // Runs performJpsCleanup with the resolved service and the root's path inside a saga in the
    // Java plugin's scope.
    findPluginScope(JavaPlugin).saga(data.root) {
      performJpsCleanup(data.data, data.root.root)
    }
  }
}
