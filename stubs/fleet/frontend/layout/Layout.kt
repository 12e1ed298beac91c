// Plain stand-in for the host's view placement options.
package fleet.frontend.layout

import fleet.frontend.actions.WindowEntity

data class ShowOpts(val window: WindowEntity? = null)
