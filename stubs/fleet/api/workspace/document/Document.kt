// Plain stand-in for the host's language and media type ids.
package fleet.api.workspace.document

data class LanguageId(val name: String)

data class MediaType(val type: String, val subtype: String)
