// Plain stand-in for the host's topology: service providers and their APIs, this machine's host and files.
package fleet.common.topology

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.kernel.rete.*
import java.io.File

interface RemoteApiDescriptor<T>

class ServiceProviderEntity(val name: String, val apis: Map<RemoteApiDescriptor<*>, Any>) : Entity()

data class Service<T>(val provider: ServiceProviderEntity, val api: T)

@Suppress("UNCHECKED_CAST")
fun <T> service(provider: Entity, descriptor: RemoteApiDescriptor<T>): Service<T>? =
  (provider as? ServiceProviderEntity)?.let { p -> p.apis[descriptor]?.let { Service(p, it as T) } }

fun <T> all(descriptor: RemoteApiDescriptor<T>): List<Service<T>> =
  Db.entities.filterIsInstance<ServiceProviderEntity>().mapNotNull { service(it, descriptor) }

fun <T> each(descriptor: RemoteApiDescriptor<T>): Query<List<Service<T>>> = query { all(descriptor) }

val localOs: OS = System.getProperty("os.name").let {
  when { it.startsWith("Windows") -> OS.Windows; it.startsWith("Mac") -> OS.MacOS; else -> OS.Linux }
}

class Filesystem(val hostId: String, val os: OS) {
  fun listDirectory(path: FsPath, followLinks: Boolean): Result<List<FileInfo>> = runCatching {
    val files = File(path.value).listFiles() ?: error("Cannot list ${path.value}")
    files.map { FileInfo(it.path, it.isDirectory) }
  }
  fun readText(path: FsPath): String? = File(path.value).takeIf { it.isFile }?.readText()

  companion object {
    private val local = Filesystem(LOCAL_HOST, localOs)
    fun lookup(hostId: String): Filesystem? = local.takeIf { hostId == LOCAL_HOST }
  }
}

fun Filesystem.parseToFileAddress(path: String, root: FileAddress): Result<FileAddress> = runCatching {
  val file = File(path).let { if (it.isAbsolute) it else File(root.path.value, path) }
  require(file.exists()) { "No such file: $path" }
  FileAddress(hostId, FsPath(file.normalize().path))
}

class Host(val hostId: String, val os: OS, val home: String) {
  companion object {
    fun query(hostId: String): Query<Host> = query { Host(hostId, localOs, System.getProperty("user.home")) }
  }
}
