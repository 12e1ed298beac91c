// Plain stand-in for the host's core API: file addresses, OS, root status, RPC results.
package fleet.api

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class FsPath(val value: String) {
  fun joinToString(): String = value
  fun child(name: String): FsPath = FsPath(value.trimEnd('/') + "/" + name)
}

@Serializable
data class FileAddress(val hostId: String, val path: FsPath) {
  constructor(path: String) : this(LOCAL_HOST, FsPath(path))
  override fun toString() = path.value
}

const val LOCAL_HOST = "local"

val FileAddress.name: String get() = path.value.substringAfterLast('/')
val FileAddress.extension: String get() = name.substringAfterLast('.', "")

class FileInfo(val path: String, val directory: Boolean)

val FileInfo.name: String get() = path.substringAfterLast('/')
val FileInfo.isDirectory: Boolean get() = directory

enum class OS { Linux, MacOS, Windows }

val OS.pathSeparator: String get() = if (this == OS.Windows) ";" else ":"

sealed class ProjectRootStatus {
  object Ignored : ProjectRootStatus()
  data class Ready(val apis: Set<Any>) : ProjectRootStatus()
}

fun ProjectRootStatus.isReadyForRequests(api: Any? = null): Boolean = this is ProjectRootStatus.Ready && (api == null || api in apis)

fun <T> Result<T>.errorOrNull(): String? = exceptionOrNull()?.let { it.message ?: it.toString() }
