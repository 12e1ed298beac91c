/*
 * Checks the debugging gestures: the Java runtime problem's offer to add a JDK, attaching to a JVM
 * by address, reloading changed classes directly or through the picker, and the prompt that
 * appears when classes change. Reloading is expected to need a JVM debug session, which the debug
 * start gesture provides; without one the reload reports an error.
 */
import java.io.File
import kotlin.test.*

class DebugTest : SessionTest() {
  @Test
  fun `the Java runtime problem offers Add first, which opens the JDK settings in its window`() {
    val shown = run("smartmode off", "action choose-jdk")
    assertContains(shown, "problem java-runtime popup: Add… (choose-jdk)")
    assertContains(shown, "opened settings LocationAndGroup(group=Toolchains, location=PROJECT) in window W1")
  }

  @Test
  fun `attach to a JVM needs a ready root and a JVM backend, and a resolvable address`() {
    // With no root there is nothing to attach to, so the list shows no items.
    assertContains(run("attach localhost:5005"), "Attach to Process…: no items")
    assertContains(run("root a", "attach localhost:5005"), "debugger jvm: session attaching to {\"pid\":null,\"host\":\"localhost\",\"port\":5005} (dap)")
    // A non-numeric port cannot be resolved, so attaching fails with the address in the message.
    assertContains(run("root a", "attach localhost:x"), "jvm: Unable to attach, address=localhost:x")
    // This root is opened with debuggers=none, and attaching is expected to fail because no
    // backend is found.
    assertContains(run("root a debuggers=none", "attach localhost:5005"), "notification [error] Error: Backend wasn't found")
  }

  @Test
  fun `reload changed classes at once for one root, picked among several, errors name the root`() {
    File(dir, "a").mkdirs(); File(dir, "b").mkdirs()
    // Before a debug session starts, the action is disabled.
    assertContains(run("root a", "action hotswap/reload-changed-classes"), "action 'Reload Changed Classes': disabled")
    // With one root and nothing changed, the reload runs at once and its error names the root.
    assertContains(run("root a", "debug start", "action hotswap/reload-changed-classes"),
      "notification [error] Reload changed classes: No changed classes to reload\n\n$dir/a")
    // classes-changed marks b/C.class as changed, and the trailing b picks root b in the picker.
    val picked = run("root a", "root b", "debug start", "classes-changed b/C.class", "action hotswap/reload-changed-classes b")
    assertContains(picked, "picker 'Reload Changed Classes' (Project): $dir/a, $dir/b")
    assertContains(picked, "debugger jvm: reloaded $dir/b/C.class\nnotification [info] Reload classes: Reloaded 1 classes")
  }

  @Test
  fun `the reload prompt goes away only when its reload succeeds`() {
    // No debug session is started, so clicking Reload fails and the prompt must stay open.
    val failed = run("root a", "classes-changed a/C.class", "click Reload")
    assertContains(failed, "notification [info] Reload changed classes: Some classes have been changed. Reload changed classes now? [Reload]")
    assertContains(failed, "notification [error] Hot swap failed: No JVM debug session")
    assertFalse("closed" in failed)
    assertContains(run("root a", "debug start", "classes-changed a/C.class", "click Reload"), "notification closed: Reload changed classes")
  }
}
