// Plain stand-in for the host's smart mode state.
package fleet.common.smartMode

import fleet.kernel.Kernel

enum class SmartModeState { RUNNING, STOPPED }

object SmartMode {
  var state = SmartModeState.RUNNING
    set(value) { field = value; Kernel.bump() }
}

fun smartModeState(): SmartModeState = SmartMode.state
