// Plain stand-in for the host's toolchain settings: what "Add…" stores and how a toolchain is presented.
package fleet.toolchain.frontend.api

import fleet.api.FileAddress
import fleet.common.settings.SettingKey
import fleet.frontend.settings.SettingsGroup
import fleet.kernel.plugins.*
import fleet.toolchain.protocol.*

class ToolchainPresentation {
  var shownTitle = ""
  var shownStatusBarTitle = ""
  fun setTitle(title: String) { shownTitle = title }
  fun setStatusBarTitle(title: String) { shownStatusBarTitle = title }
}

class ToolchainDescriptor(val key: ToolchainKey, val group: SettingsGroup, val name: String) {
  override fun toString() = "toolchain ${key.id} in $group"
  var addButton = ""
  var missingMessage = ""
  var present: (ToolchainPresentation.(ToolchainDescription) -> Unit)? = null
  var settingsKey: SettingKey<out List<Any?>>? = null
  var fromAddress: (suspend (FileAddress) -> Any?)? = null
  fun setAddButtonText(text: String) { addButton = text }
  fun setMissingToolchainMessage(text: String) { missingMessage = text }
  fun presenter(f: ToolchainPresentation.(ToolchainDescription) -> Unit) { present = f }
  fun <T> useSettingsKey(key: SettingKey<List<T>>, f: suspend (FileAddress) -> T?) { settingsKey = key; fromAddress = f }
}

fun ContributionScope.toolchainSettingsDescriptor(key: ToolchainKey, group: SettingsGroup, name: String, block: ToolchainDescriptor.() -> Unit) =
  contribute(ToolchainDescriptor(key, group, name).apply(block))
