/*
 * Gives each test a canonical temporary folder, helpers that write files and JDK folders into it,
 * and run, which replays gestures and returns only what was shown during that call.
 */
import fleet.kernel.Kernel
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Replays gestures through the example's session, as a user would, and gives what the IDE showed. */
abstract class SessionTest {
  @TempDir
  lateinit var tmp: File
  /**
   * Expected strings are built from dir, so it must match the paths the session prints.
   */
  val dir: File by lazy { tmp.canonicalFile }

  fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

  fun jdk(name: String, version: String) = File(dir, name).apply {
    File(this, "bin").mkdirs()
    File(this, "bin/java").writeText("")
    File(this, "release").writeText("IMPLEMENTOR=\"Acme\"\nJAVA_VERSION=\"$version\"\n")
  }

  fun run(vararg gestures: String, base: File = dir): String {
    Kernel.echo = false
    val session = Session(base)
    // Kernel.shown keeps growing across runs, so only the entries added after this index belong to
    // this call.
    val from = Kernel.shown.size
    gestures.forEach(session::run)
    return Kernel.shown.drop(from).joinToString("\n")
  }

  val samples = File("src/test/resources/session")
}
