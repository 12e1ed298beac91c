// Plain stand-in for the host's plugin loading: a contribution scope records what a plugin registers.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.*
import fleet.kernel.*
import kotlinx.coroutines.*

interface Plugin {
  fun ContributionScope.load(pluginScope: PluginScope)
}

class PluginScope : CoroutineScope by Kernel.scope {
  fun changeAsync(block: ChangeScope.() -> Unit) { launch { change(block) } }
}

class ContributionScope(val plugin: Plugin) {
  val coroutineScope: CoroutineScope get() = Kernel.scope
  val contributorScope: CoroutineScope get() = Kernel.scope
}

object Contributions {
  val all = mutableListOf<Any>()
  val pluginScopes = mutableMapOf<Plugin, PluginScope>()
  inline fun <reified T> of(): List<T> = all.filterIsInstance<T>()
}

fun ContributionScope.contribute(record: Any) { Contributions.all += record }

fun loadPlugin(plugin: Plugin) {
  val pluginScope = Contributions.pluginScopes.getOrPut(plugin) { PluginScope() }
  with(plugin) { ContributionScope(plugin).load(pluginScope) }
}

fun findPluginScope(plugin: Plugin): PluginScope = Contributions.pluginScopes.getValue(plugin)

fun Entity.onDispose(scope: PluginScope, f: () -> Unit) = addDisposer(f)

fun ContributionScope.worker(block: suspend CoroutineScope.() -> Unit) { coroutineScope.launch(block = block) }
