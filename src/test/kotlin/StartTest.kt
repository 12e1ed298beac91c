/*
 * Checks that starting a session registers each expected contribution with the host.
 */
import fleet.kernel.Kernel
import kotlin.test.*

class StartTest : SessionTest() {
  @Test
  fun `the start registers each contribution with the host`() {
    run()
    // Reads the first entry of Kernel.shown as a whole, not the first one added by this run.
    val registered = Kernel.shown.first()
    // Each item must appear as a substring. The language entry also records 4 quote handlers and 5
    // typing assists.
    listOf(
      "language Java text/java (4 quote handlers, 5 typing assists, indenter JavaIndenter, scheme Java)",
      "action choose-jdk", "action hotswap/reload-changed-classes", "action jps/clear-build-cache", "action jps/compile",
      "action jps/recompile", "action run/rerun-once", "picker reload-changed-classes-dialog", "picker clear-jps-cache-dialog",
      "attach item JVM", "attach handler jvm", "reporter of HotswapRequestSharedNotificationPayloadEntity", "notification category Hot Swap",
      "task type java-source", "task type jps-app", "task type jps-build", "jps-app modifier jps-build-extension",
      "jps-build modifier jps-build-extension", "java-source debuggable with jvm", "jps-app debuggable with jvm",
      "task provider fleet.java/build-task-provider", "test menu jps-test", "toolchain JAVA_HOME in Toolchains/Java Runtime",
      "setting jps.standaloneVersion (version)", "setting jps.wrapperVersion (version)", "setting jps.additionalVmOptions",
      "setting jps.junitDefaultVmOptions", "copy handler jps-app", "copy handler jps-test", "jps-build output markup",
    ).forEach { assertContains(registered, it) }
  }
}
