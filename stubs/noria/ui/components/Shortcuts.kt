// Plain stand-in for the host's keymap: no shortcuts are bound here.
package noria.ui.components

import noria.NoriaContext
import noria.model.Trigger

fun NoriaContext.triggerToShortcut(trigger: Trigger): String? = null
