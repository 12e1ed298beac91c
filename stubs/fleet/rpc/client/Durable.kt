// Plain stand-in for the host's RPC client: no connection drops here, so a durable block runs once.
package fleet.rpc.client

import kotlinx.coroutines.*

suspend fun <T> durable(block: suspend CoroutineScope.() -> T): T = coroutineScope { block() }
