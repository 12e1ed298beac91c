// Plain stand-in for the host's record of which project roots serve a document.
package fleet.common.services

import com.jetbrains.rhizomedb.*
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity

class DocumentServiceInfoEntity(val document: DocumentEntity, val sharedProjectRootEntities: List<SharedProjectRootEntity>) : Entity() {
  companion object { val DocumentEntityAttr = attribute(DocumentServiceInfoEntity::document) }
}
