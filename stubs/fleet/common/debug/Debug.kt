// Plain stand-in for the host's debug sessions and debugger ids.
package fleet.common.debug

import com.jetbrains.rhizomedb.*
import fleet.common.topology.Service
import fleet.protocol.debug.DebugBackendApi

data class DebuggerId(val id: String) { override fun toString() = id }

class DebugSessionEntity(val debuggerId: DebuggerId, val configuration: String? = null, val dap: Boolean = false) : Entity() {
  companion object : EntityType<DebugSessionEntity>(DebugSessionEntity::class.java)
}

val Service<DebugBackendApi>.supportedDebuggers: List<DebuggerId>? get() = api.supportedDebuggers
