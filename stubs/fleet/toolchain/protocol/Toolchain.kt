// Plain stand-in for the host's toolchain descriptions.
package fleet.toolchain.protocol

import fleet.api.FileAddress

data class ToolchainKey(val id: String)

data class ToolchainDescription(val fileAddress: FileAddress, val name: String, val properties: Map<String, String> = emptyMap())
