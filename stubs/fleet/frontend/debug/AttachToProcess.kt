// Plain stand-in for the host's "Attach to Process…" dialog items and attach handlers.
package fleet.frontend.debug

import fleet.common.debug.DebuggerId
import fleet.kernel.plugins.*
import fleet.protocol.debug.ProcessAttachInfo
import java.net.InetAddress
import noria.model.ActionContext

sealed class AttachToProcessGotoItem {
  class Action(val displayName: String, val isVisible: () -> Boolean, val attach: (String, Int) -> Unit) : AttachToProcessGotoItem()
}

interface AttachToProcessHandler {
  fun attach(actionContext: ActionContext, info: ProcessAttachInfo): Result<String>
}

class AttachItemRecord(val item: () -> AttachToProcessGotoItem) { override fun toString() = "attach item " + (item() as AttachToProcessGotoItem.Action).displayName }
class AttachHandlerRecord(val debuggerId: DebuggerId, val handler: AttachToProcessHandler) { override fun toString() = "attach handler $debuggerId" }

fun attachToProcessAction(scope: ContributionScope, item: () -> AttachToProcessGotoItem) = scope.contribute(AttachItemRecord(item))

fun attachToProcessHandler(scope: ContributionScope, debuggerId: DebuggerId, handler: AttachToProcessHandler) =
  scope.contribute(AttachHandlerRecord(debuggerId, handler))

fun String.resolveAddress(): Pair<String?, Int?> {
  val host = substringBeforeLast(':', "").ifEmpty { null }?.takeIf { runCatching { InetAddress.getByName(it) }.isSuccess }
  return host to substringAfterLast(':').toIntOrNull()
}
