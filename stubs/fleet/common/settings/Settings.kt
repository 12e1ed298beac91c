// Plain stand-in for the host's settings: one value per key for the whole session.
package fleet.common.settings

import fleet.api.FileAddress
import fleet.kernel.Kernel

enum class SettingsLocation { USER, PROJECT }

class SettingKey<T>(val id: String, val default: T) { override fun toString() = id }

object SettingsStore {
  val values = mutableMapOf<SettingKey<*>, Any?>()
  fun <T> set(key: SettingKey<T>, value: T) { values[key] = value; Kernel.bump() }
}

@Suppress("UNCHECKED_CAST")
fun <T> querySettings(key: SettingKey<T>, location: FileAddress? = null): T =
  if (key in SettingsStore.values) SettingsStore.values[key] as T else key.default
