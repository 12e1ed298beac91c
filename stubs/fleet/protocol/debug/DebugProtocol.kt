// Plain stand-in for the host's debug backend protocol.
package fleet.protocol.debug

import fleet.common.debug.DebuggerId
import fleet.common.topology.RemoteApiDescriptor

interface DebugBackendApi {
  val supportedDebuggers: List<DebuggerId>?
  companion object : RemoteApiDescriptor<DebugBackendApi>
}

sealed class ProcessAttachInfo {
  data class SocketProcessAttachInfo(val address: String) : ProcessAttachInfo()
}
