// Plain stand-in for the host's reactive queries: a query computes again after each change.
package fleet.kernel.rete

import fleet.kernel.Kernel
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.flow.collectLatest as collectLatestOf

class Query<T>(val compute: () -> T)

fun <T> query(compute: () -> T): Query<T> = Query(compute)

fun <T> Query<T>.asValuesFlow(): Flow<T> = Kernel.version.map { compute() }.distinctUntilChanged()

suspend fun <T> Query<T>.first(): T = asValuesFlow().first()

suspend fun <T> Query<T>.collectLatest(f: suspend (T) -> Unit) = asValuesFlow().collectLatestOf(f)

suspend fun <T> Query<List<T>>.launchOnEach(f: suspend CoroutineScope.(T) -> Unit) = coroutineScope {
  val seen = mutableSetOf<T>()
  asValuesFlow().collect { list -> list.filter { seen.add(it) }.forEach { launch { f(it) } } }
}
