/*
 * Registers a "JVM" entry for attaching the debugger to a running process by host and port, plus
 * an attach handler for the JVM debugger id. Both paths end in attach, which checks the debug
 * backends and then, asynchronously in the Java plugin scope, starts a DAP-based JVM debug session
 * or shows an error notification.
 */
package fleet.language.java

import com.jetbrains.rhizomedb.entities
import fleet.api.isReadyForRequests
import fleet.common.debug.supportedDebuggers
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.all
import fleet.frontend.debug.AttachToProcessGotoItem
import fleet.frontend.debug.AttachToProcessHandler
import fleet.frontend.debug.attachToProcessAction
import fleet.frontend.debug.attachToProcessHandler
import fleet.frontend.debug.resolveAddress
import fleet.frontend.notifications.createErrorNotification
import fleet.java.common.attachJvmDebuggerV2
import fleet.java.protocol.JvmDebugAddress
import fleet.java.protocol.jvmDebuggerId
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.debug.DebugBackendApi
import fleet.protocol.debug.ProcessAttachInfo
import noria.model.ActionContext

internal fun attach(host: String, port: Int) {
    val networkAddress = JvmDebugAddress(null, host, port)
    val pluginScope = findPluginScope(JavaPlugin)
    // True when at least one debug backend lists the JVM debugger id as supported; a null list
    // counts as not supported.
    val hasBackend = all(DebugBackendApi).any { remoteService ->
        remoteService.supportedDebuggers?.contains(jvmDebuggerId) == true
    }
    // Both branches run through changeAsync, so attach returns before the session starts or the
    // notification appears.
    if (hasBackend) {
        pluginScope.changeAsync {
            attachJvmDebuggerV2(
                address = networkAddress,
                dap = true,
            )
        }
    } else {
        pluginScope.changeAsync {
            createErrorNotification(message = "Backend wasn't found")
        }
    }
}

internal fun ContributionScope.registerActions() {
    attachToProcessAction(this) {
        // The entry is visible only while some shared project root tagged "intellij" has a status
        // that is ready for debug backend requests.
        AttachToProcessGotoItem.Action(
            displayName = "JVM",
            isVisible = {
                SharedProjectRootEntity.all().any { rootEntity ->
                    rootEntity.tag.label == "intellij" &&
                    SharedProjectRootStatusEntity.rootAttr.entities(rootEntity).any {
                        rootStatusEntity ->
                        rootStatusEntity.status.isReadyForRequests(DebugBackendApi)
                    }
                }
            },
            attach = { host, port ->
                attach(host = host, port = port)
            }
        )
    }
    attachToProcessHandler(scope = this, debuggerId = jvmDebuggerId, handler = AttachToJvmProcessHandler())
}

private class AttachToJvmProcessHandler : AttachToProcessHandler {
    override fun attach(actionContext: ActionContext, info: ProcessAttachInfo): Result<String> {
        // Only socket attach info is handled; any other kind makes this cast throw
        // ClassCastException.
        val address = (info as ProcessAttachInfo.SocketProcessAttachInfo).address
        val (host, port) = address.resolveAddress()
        // If resolving leaves host or port null, nothing is attached and the failure carries the
        // address.
        return if (host != null && port != null) {
            attach(host = host, port = port)
            // Success only means the attach was scheduled, since attach works asynchronously.
            Result.success("Ok")
        } else {
            Result.failure(IllegalArgumentException("Unable to attach, address=$address"))
        }
    }
}
