// Plain stand-in for the host's smart mode actions and the actions offered in a smart mode problem's popup.
package fleet.plugins.smartMode.frontend.api

import com.jetbrains.rhizomedb.*
import fleet.frontend.actions.*
import fleet.kernel.plugins.ContributionScope
import noria.model.ActionId

data class SmartModeProblemId(val id: String) { override fun toString() = id }

enum class Availability { SmartModePopup, Always }

class SmartModeProblemActionEntity : Entity() {
  var availability = Availability.Always
  var order = 0
  var title = ""
  var smartModeProblemId = SmartModeProblemId("")
  var action = ActionId("")
  companion object : EntityType<SmartModeProblemActionEntity>(SmartModeProblemActionEntity::class.java, ::SmartModeProblemActionEntity) {
    val availabilityAttr = attribute(SmartModeProblemActionEntity::availability)
    val orderAttr = attribute(SmartModeProblemActionEntity::order)
    val titleAttr = attribute(SmartModeProblemActionEntity::title)
    val smartModeProblemIdAttr = attribute(SmartModeProblemActionEntity::smartModeProblemId)
    val actionAttr = attribute(SmartModeProblemActionEntity::action)
  }
}

fun ActionBuilder.smartModeDynamic(block: DynamicScope.() -> Unit) = dynamic(block)

fun ActionBuilder.smartModeCallback(block: suspend CallbackScope.() -> Unit) = dynamic { callback(block) }

fun ContributionScope.registerSmartModeProblemAction(id: ActionId, name: String, handler: CallbackScope.(ActionId) -> Unit): ActionId {
  actions { action(id, name) { dynamic { callback { handler(id) } } } }
  return id
}
