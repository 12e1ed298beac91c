/*
 * Connects Java hot swap, which reloads changed classes into a JVM debug session, to the frontend.
 * The action registered by hotswap either calls reloadChangedClasses for the one candidate project
 * root or opens the goto dialog registered under ReloadChangedClassesDialogGotoProviderID. Shared
 * hot swap request payloads become notifications whose Reload button asks the payload's service to
 * reload its generated paths. Each payload is deleted when its notification is disposed. A worker
 * subscribes to every HotswapApi service and turns each message it emits into a simple
 * notification.
 */
package fleet.language.java.debug

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists

import fleet.api.ProjectRootStatus
import fleet.api.errorOrNull
import fleet.api.isReadyForRequests
import fleet.common.debug.DebugSessionEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.SharedProjectRootStatusEntity
import fleet.common.topology.Service
import fleet.common.topology.all
import fleet.common.topology.each
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.frontend.notifications.NotificationButtonPrimary
import fleet.frontend.notifications.NotificationCategory
import fleet.frontend.notifications.NotificationCategoryId
import fleet.frontend.notifications.NotificationEntity
import fleet.frontend.notifications.NotificationIcon
import fleet.frontend.notifications.SharedNotificationReporter
import fleet.frontend.notifications.commonCategory
import fleet.frontend.notifications.createErrorNotification
import fleet.frontend.notifications.createSimpleNotificationWithText
import fleet.frontend.notifications.notificationCategory
import fleet.frontend.notifications.sharedNotificationReporter
import fleet.frontend.notifications.showNotification
import fleet.frontend.ui.gotoPanel.GotoProviderFactory
import fleet.frontend.ui.gotoPanel.gotoProviderFactory
import fleet.frontend.ui.gotoPanel.performGotoPanelAction
import fleet.java.common.HotswapRequestSharedNotificationPayloadEntity
import fleet.java.common.service
import fleet.java.protocol.HotswapApi
import fleet.java.protocol.HotswapNotificationType
import fleet.java.protocol.jvmDebuggerId
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.kernel.plugins.worker
import fleet.kernel.rete.launchOnEach
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.plugins.smartMode.frontend.api.smartModeDynamic
import fleet.rpc.client.durable

import kotlinx.coroutines.launch

/**
 * The same ID is passed to gotoProviderFactory and to performGotoPanelAction, so the fallback
 * dialog opens the provider registered here.
 */
private val ReloadChangedClassesDialogGotoProviderID = GotoProviderFactory.ID("reload-changed-classes-dialog")

/**
 * Only request notifications use this category; messages relayed from services are shown in
 * commonCategory.
 */
private val HotswapEventsCategory = NotificationCategory(
  NotificationCategoryId("Hotswap"),
  "Hot Swap",
)

/**
 * Does nothing when the root or the service provider no longer exists, so a stale selection skips
 * the request. A failed result becomes an error notification with the error text, a blank line,
 * and the root's path joined with joinToString.
 */
internal suspend fun reloadChangedClasses(hotswapService: Service<HotswapApi>, root: SharedProjectRootEntity) {
  if (root.exists() && hotswapService.provider.exists()) {
    val result = hotswapService.api.reloadChangedClasses(root.id)
    val error = result.errorOrNull()
    if (error != null) {
      change {
        createErrorNotification("$error\n\n${root.fileAddress.path.joinToString()}", "Reload changed classes")
      }
    }
  }
}

fun ContributionScope.hotswap(pluginScope: PluginScope) {
  gotoProviderFactory(ReloadChangedClassesDialogGotoProviderID, ReloadChangedClassesDialogGotoProvider)

  actions {
    action(HotswapActionIds.reloadChangedClasses, "Reload Changed Classes") {
      required(FleetDataKeys.window)
      smartModeDynamic {
        // A callback is set only while some debug session has jvmDebuggerId; only the existence of
        // that session matters, not which one is found first.
        DebugSessionEntity.all().firstOrNull { it.debuggerId == jvmDebuggerId }?.let {
          callback {
            coroutineScope.launch {
              // A single ready project root is reloaded directly, otherwise the user picks one in the dialog
              val singleHotswapService = all(HotswapApi).flatMap { hotswap ->
                entities(SharedProjectRootStatusEntity.ProviderAttr, hotswap.provider).filter { rootStatus -> rootStatus.status !is ProjectRootStatus.Ignored }.map { hotswap to it }
              }.singleOrNull()
              // singleOrNull gives null for zero pairs and for two or more pairs, for example one
              // service with two non-ignored roots, so both cases fall through to the dialog.
              val status = singleHotswapService?.second?.status
              // A single root whose status is not yet ready for HotswapApi requests also goes to
              // the dialog instead of being sent.
              if (singleHotswapService != null && status != null && status.isReadyForRequests(HotswapApi)) {
                reloadChangedClasses(singleHotswapService.first, singleHotswapService.second.root)
              }
              else {
                performGotoPanelAction(listOf(ReloadChangedClassesDialogGotoProviderID), this@hotswap.contributorScope, __internalActionContext)
              }
            }
          }
        }
      }
    }
  }

  // The reporter turns each shared payload into a local notification within one change, so the
  // notification and its dispose hook are set up together.
  sharedNotificationReporter(HotswapRequestSharedNotificationPayloadEntity, object : SharedNotificationReporter<HotswapRequestSharedNotificationPayloadEntity> {
    override suspend fun report(notification: HotswapRequestSharedNotificationPayloadEntity): NotificationEntity {
      return change {
        hotswapRequestNotification(notification, pluginScope).also {
          // the shared payload lives only as long as the notification shown for it
          it.onDispose(pluginScope) {
            pluginScope.changeAsync {
              shared {
                // The exists check makes the deletion a no-op when the payload has already been
                // removed, so a late dispose does not fail.
                if (notification.exists()) {
                  delete(notification)
                }
              }
            }
          }
        }
      }
    }
  })

  notificationCategory(HotswapEventsCategory)

  worker {
    // Starts one collector per HotswapApi service. A blank title is replaced by "Reload classes",
    // and any type other than the three listed gets the info icon.
    each(HotswapApi).launchOnEach { service ->
      durable {
        service.api.subscribeToNotifications().collect { notification ->
          change {
            createSimpleNotificationWithText(commonCategory,
                                             notification.title.takeIf { it.isNotBlank() } ?: "Reload classes",
                                             when (notification.type) {
                                               HotswapNotificationType.INFORMATION -> NotificationIcon.info
                                               HotswapNotificationType.WARNING -> NotificationIcon.warning
                                               HotswapNotificationType.ERROR -> NotificationIcon.error
                                               else -> NotificationIcon.info
                                             }, notification.message)
          }
        }
      }
    }
  }
}

/**
 * Pressing Reload runs a saga that sends the payload's project root id and generated paths to the
 * payload's service.
 */
private fun ChangeScope.hotswapRequestNotification(sharedNotificationEntity: HotswapRequestSharedNotificationPayloadEntity, pluginScope: PluginScope): NotificationEntity =
  showNotification(
    category = HotswapEventsCategory,
    title = "Reload changed classes",
    icon = NotificationIcon.info,
    message = "Some classes have been changed. Reload changed classes now?",
    button = NotificationButtonPrimary("Reload") { notification ->
      pluginScope.saga {
        val service = sharedNotificationEntity.service
        val result = service.reloadChangedClasses(sharedNotificationEntity.projectRootEntity.id, sharedNotificationEntity.generatedPaths)
        // Only a successful reload removes the notification; on failure it stays visible with its
        // button. The exists check covers a notification that was already dismissed.
        if (result.isSuccess) {
          change {
            if (notification.exists()) {
              delete(notification)
            }
          }
        }
      }
    }
  )
