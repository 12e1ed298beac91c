// Plain stand-in for the host's test view data keys.
package fleet.frontend.run.impl.test.view

import noria.model.DataKey

val rerunWithDebug = DataKey<Boolean>("rerunWithDebug")
