// Plain stand-in for the host's kernel: one event loop, change/saga/shared blocks, and what the IDE shows.
package fleet.kernel

import com.jetbrains.rhizomedb.*
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.MutableStateFlow

object Kernel : CoroutineDispatcher() {
  private val queue = ConcurrentLinkedQueue<Runnable>()
  override fun dispatch(context: CoroutineContext, block: Runnable) { queue.add(block) }

  /** Runs queued work until every coroutine is finished or waits for something that has not happened yet. */
  fun drain() { while (true) (queue.poll() ?: break).run() }

  val version = MutableStateFlow(0L)
  val shown = mutableListOf<String>()
  var echo = true
  lateinit var scope: CoroutineScope

  fun reset() {
    if (::scope.isInitialized) (scope.coroutineContext[Job])?.cancel()
    drain()
    scope = CoroutineScope(SupervisorJob() + this + CoroutineExceptionHandler { _, e -> show("error: ${e.message ?: e}") })
    shown.clear()
  }

  fun show(line: String) { shown += line; if (echo) println(line) }
  fun bump() { version.value++ }
}

object Changes : ChangeScope

suspend fun <T> change(block: ChangeScope.() -> T): T = Changes.block().also { Kernel.bump() }

fun ChangeScope.shared(block: ChangeScope.() -> Unit) = block()

fun CoroutineScope.saga(entity: Entity? = null, block: suspend CoroutineScope.() -> Unit): Job = launch { block() }

@JvmName("sagaIn")
fun saga(scope: CoroutineScope, entity: Entity?, block: suspend CoroutineScope.() -> Unit): Job = scope.saga(entity, block)
