// Plain stand-in for the host's settings registration and groups.
package fleet.frontend.settings

import fleet.common.settings.SettingKey
import fleet.kernel.plugins.*

sealed class SettingsGroup {
  data class Named(val name: String) : SettingsGroup() { override fun toString() = name }
  data class Subgroup(val name: String, val parent: SettingsGroup) : SettingsGroup() { override fun toString() = "$parent/$name" }
}

object SettingsGroups { val TOOLCHAINS: SettingsGroup = SettingsGroup.Named("Toolchains") }

object VersionReporter { override fun toString() = "version" }

class SettingRecord(val key: SettingKey<*>, var reporter: Any? = null) {
  override fun toString() = "setting $key" + (reporter?.let { " ($it)" } ?: "")
  fun reporter(reporter: Any) { this.reporter = reporter }
}

class SettingsBuilder(private val scope: ContributionScope) {
  fun setting(key: SettingKey<*>, block: SettingRecord.() -> Unit = {}) = scope.contribute(SettingRecord(key).apply(block))
}

fun ContributionScope.settings(block: SettingsBuilder.() -> Unit) = SettingsBuilder(this).block()
