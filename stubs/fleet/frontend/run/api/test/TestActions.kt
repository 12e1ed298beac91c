// Plain stand-in for the host's test run context menu.
package fleet.frontend.run.api.test

import fleet.compose.theme.components.MenuItem
import fleet.kernel.plugins.*
import fleet.protocol.run.v2.TaskType
import noria.NoriaContext

class TestContextActionsRecord(val type: TaskType<*>, val items: NoriaContext.() -> List<MenuItem>) { override fun toString() = "test menu $type" }

fun ContributionScope.testContextActions(type: TaskType<*>, items: NoriaContext.() -> List<MenuItem>) = contribute(TestContextActionsRecord(type, items))
