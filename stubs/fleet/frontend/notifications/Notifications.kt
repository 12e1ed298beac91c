// Plain stand-in for the host's notifications.
package fleet.frontend.notifications

import com.jetbrains.rhizomedb.*
import fleet.kernel.plugins.*

data class NotificationCategoryId(val id: String)
class NotificationCategory(val id: NotificationCategoryId, val name: String) { override fun toString() = "notification category $name" }

val commonCategory = NotificationCategory(NotificationCategoryId("common"), "Common")

enum class NotificationIcon { info, warning, error }

class NotificationButtonPrimary(val text: String, val callback: (NotificationEntity) -> Unit)

class NotificationEntity(val category: NotificationCategory, val title: String, val icon: NotificationIcon, val message: String, val button: NotificationButtonPrimary?) : Entity() {
  override fun toString() = "[$icon] $title: $message" + (button?.let { " [${it.text}]" } ?: "")
}

fun ChangeScope.showNotification(category: NotificationCategory, title: String, icon: NotificationIcon, message: String, button: NotificationButtonPrimary? = null) =
  Db.add(NotificationEntity(category, title, icon, message, button))

fun ChangeScope.createErrorNotification(message: String, title: String = "Error") = showNotification(commonCategory, title, NotificationIcon.error, message)

fun ChangeScope.createSimpleNotificationWithText(category: NotificationCategory, title: String, icon: NotificationIcon, message: String) =
  showNotification(category, title, icon, message)

fun ContributionScope.notificationCategory(category: NotificationCategory) = contribute(category)

interface SharedNotificationReporter<T : Entity> {
  suspend fun report(notification: T): NotificationEntity
}

class SharedNotificationReporterRecord<T : Entity>(val type: EntityType<T>, val reporter: SharedNotificationReporter<T>) {
  override fun toString() = "reporter of ${type.type.simpleName}"
}

fun <T : Entity> ContributionScope.sharedNotificationReporter(type: EntityType<T>, reporter: SharedNotificationReporter<T>) =
  contribute(SharedNotificationReporterRecord(type, reporter))
