// Plain stand-in for the host's download entries: recorded with their expected paths, never fetched.
package fleet.common.run.api.v2.internal

import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.topology.Host

object DownloadArtifacts {
  data class Entry(val id: String, val version: String, val uri: String, val unpack: Boolean)
}

fun DownloadArtifacts.Entry.expectedPath(host: Host): String =
  "${host.home}/.cache/downloads/$id/$version" + if (unpack) "" else "/" + uri.substringAfterLast('/')

fun <T> TaskLauncherParams<T>.withDownloadArtifacts(vararg entries: DownloadArtifacts.Entry): TaskLauncherParams<T> =
  copy(downloads = downloads + entries)
