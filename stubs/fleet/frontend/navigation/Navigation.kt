// Plain stand-in for the host's navigation to views.
package fleet.frontend.navigation

import fleet.common.settings.SettingsLocation
import fleet.frontend.layout.ShowOpts
import fleet.frontend.settings.SettingsGroup
import fleet.kernel.Kernel

sealed class SettingsNavigationTarget {
  data class LocationAndGroup(val group: SettingsGroup, val location: SettingsLocation) : SettingsNavigationTarget()
}

object settingsViewType { override fun toString() = "settings" }

suspend fun navigate(viewType: Any, target: Any, opts: ShowOpts) =
  Kernel.show("opened $viewType $target in window ${opts.window?.id}")
