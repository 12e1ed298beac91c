// Plain stand-in for the host's artifact archive addresses.
package fleet.common.download

enum class S3ArtifactArchiveType(val ext: String) { ZIP("zip") }

sealed class S3ArtifactType {
  data class Archive(val type: S3ArtifactArchiveType) : S3ArtifactType()
}

sealed class S3Version {
  data class Specific(val version: String) : S3Version()
}

fun s3ArtifactUrl(bucket: String, name: String, type: S3ArtifactType, platform: String?, version: S3Version): String {
  val v = (version as S3Version.Specific).version
  val ext = (type as S3ArtifactType.Archive).type.ext
  return "s3://$bucket/$name/$v/$name${platform?.let { "-$it" } ?: ""}-$v.$ext"
}
