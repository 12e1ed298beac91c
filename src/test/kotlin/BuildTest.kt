/*
 * Drives the build-related gestures through a session and checks the lines it showed. It covers
 * clearing the build cache, compiling and recompiling one file, adding JDKs, the JPS build task's
 * toolchain check and downloads, and the classpath helper removeFromCp. Each run call opens a new
 * session on the test's folder, so files written before a run are what that session sees.
 */
import fleet.java.common.removeFromCp
import java.io.File
import kotlin.test.*

class BuildTest : SessionTest() {
  @Test
  fun `clean build cache takes one ready root at once, several through the picker, errors as notifications`() {
    // Each root gets a class file under out, which the clear action is expected to delete without
    // a picker when only one root is ready.
    write("a/out/A.class", ""); write("b/out/B.class", "")
    assertContains(run("root a", "action jps/clear-build-cache"), "backend: deleted $dir/a/out")
    assertFalse(File(dir, "a/out").exists())
    // With two roots the picker lists both in order, the trailing b picks the second, and only
    // b/out is deleted.
    assertContains(run("root a", "root b", "action jps/clear-build-cache b"), "picker 'Cleanup Jps Cache' (Project): $dir/a, $dir/b\npicked $dir/b\nbackend: deleted $dir/b/out")
    // Removing b's folder after it was a root makes the clear fail, and the failure is expected as
    // an error notification naming the root.
    File(dir, "b").deleteRecursively()
    assertContains(run("root b", "action jps/clear-build-cache"), "notification [error] Jps Cleanup: Project root not found\n\n$dir/b")
  }

  @Test
  fun `compile and recompile a Java file through the JPS build, with the compiler's output marked`() {
    write("p/A.java", "class A { }"); write("p/notes.txt", "")
    // The JDK gesture points at the home of the JVM running these tests.
    val jdk = "jdk ${System.getProperty("java.home")}"
    // The second compile targets a text file, for which the action is expected to be disabled.
    val shown = run("root p", jdk, "open p/A.java", "action jps/compile", "open p/notes.txt", "action jps/compile")
    assertContains(shown, "action 'Compile 'A.java''\nlaunch 'Compile 'A.java'' with jps-build")
    // The first ten characters, "javac:INFO", are coloured cyan.
    assertContains(shown, "| javac:INFO build finished: 1 files   {0-10 text(cyan)}")
    assertContains(shown, "> action jps/compile\naction 'Compile': disabled")
    assertEquals(listOf("A.class"), File(dir, "p/out").list()?.toList())
    write("p/B.java", "class B { int x = y; }")
    val failed = run("root p", jdk, "open p/A.java", "action jps/recompile")
    assertContains(failed, "action 'Recompile 'A.java''")
    // The red range 0-11 covers "javac:ERROR". The link starts at 12, after the space, and spans
    // the path and " at (1:19)", pointing at that file, line and column.
    assertContains(failed, "| javac:ERROR $dir/p/B.java at (1:19) cannot find symbol   {0-11 text(red); 12-${12 + "$dir/p/B.java at (1:19)".length} link $dir/p/B.java:1:19}")
  }

  @Test
  fun `a JDK is titled from its name, vendor and version, and a folder without java is refused`() {
    // The release version 1.8.0_392 is expected to show as major version 8 in both the title and
    // the status bar.
    jdk("jdk8", "1.8.0_392")
    // A folder with no bin/java must be refused with an error notification, and no JDK is added.
    File(dir, "empty").mkdirs()
    val shown = run("jdk jdk8", "jdk empty")
    assertContains(shown, "JDK added: title 'jdk8 Acme 8', status bar 'JDK 8'")
    assertContains(shown, "notification [error] Invalid JDK: '$dir/empty' is invalid JDK.")
    assertContains(shown, "no JDK added")
  }

  @Test
  fun `the JPS build needs a JDK 11+ and carries its paths and both downloads`() {
    jdk("jdk8", "1.8.0_392"); jdk("jdk21", "21.0.1")
    val build = "run jps-build {\"modules\": [\"m\"], \"incremental\": true}"
    // With only a JDK 8 the build fails for lack of a toolchain of version 11 or later.
    assertContains(run("root .", "jdk jdk8", build), "task jps-build: Missing JPS-compatible toolchain (>= JDK 11)")
    // Adding JDK 21 satisfies the check and supplies the JRE, and the standalone version setting
    // changes which archive the second build downloads.
    val shown = run("root .", "jdk jdk8", "jdk jdk21", build, "setting jps.standaloneVersion 2022.3", build)
    assertContains(shown, "jps-build-extension: JpsBuildMeta(jpsToolchain={}, jre=$dir/jdk21/bin/java, standalone=")
    assertContains(shown, "download jps-standalone 2024.1.1 from s3://fleet-jps/fleet-jps-standalone/2024.1.1/fleet-jps-standalone-2024.1.1.zip")
    assertContains(shown, "download jps-standalone 2022.3 from https://cache-redirector.jetbrains.com/www.jetbrains.com/intellij-repository/releases/com/jetbrains/intellij/idea/jps-standalone/2022.3/jps-standalone-2022.3.zip")
    assertContains(shown, "download jps-wrapper 1.2.0 from https://cache-redirector.jetbrains.com/intellij-dependencies/com/jetbrains/intellij/idea/jps-wrapper/1.2.0/jps-wrapper-1.2.0.jar")
  }

  @Test
  fun `removeFromCp drops only the given entries, the option when it is empty, and keeps unchanged options`() {
    // With ":" as separator, removing "a" from "a:b" leaves "b". Removing both entries empties the
    // value, so the option and its value go. Removing "c" changes nothing, and the same list
    // instance comes back.
    val options = listOf("-ea", "-classpath", "a:b", "Main")
    assertEquals(listOf("-ea", "-classpath", "b", "Main"), removeFromCp(options, listOf("a"), ":"))
    assertEquals(listOf("-ea", "Main"), removeFromCp(options, listOf("a", "b"), ":"))
    assertSame(options, removeFromCp(options, listOf("c"), ":"))
  }
}
