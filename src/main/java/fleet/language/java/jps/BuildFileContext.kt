/*
 * Serializable build request: target file, context directory and incremental flag.
 */
package fleet.language.java.jps

import fleet.api.FileAddress
import kotlinx.serialization.Serializable

@Serializable
data class BuildFileContext(val fileAddress: FileAddress, val contextDir: FileAddress, val incremental: Boolean)
