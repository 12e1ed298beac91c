// Plain stand-in for the host's shared project roots and their status with each backend.
package fleet.common.fs

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.common.topology.ServiceProviderEntity

data class Tag(val label: String)

class SharedProjectRootEntity(val fileAddress: FileAddress, val tag: Tag) : Entity() {
  val id: String = fileAddress.path.value
  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class.java)
}

class SharedProjectRootStatusEntity(val root: SharedProjectRootEntity, val provider: ServiceProviderEntity, var status: ProjectRootStatus) : Entity() {
  companion object : EntityType<SharedProjectRootStatusEntity>(SharedProjectRootStatusEntity::class.java) {
    val ProviderAttr = attribute(SharedProjectRootStatusEntity::provider)
    val rootAttr = attribute(SharedProjectRootStatusEntity::root)
  }
}
