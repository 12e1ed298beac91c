/*
 * Checks the run tasks: a single Java source file, a JPS application, reruns of a JPS test with a
 * repeat mode, and copying JPS app and test configurations. Each task is given as a gesture naming
 * the task type and its JSON configuration.
 */
import kotlin.test.*

class RunTest : SessionTest() {
  @Test
  fun `a Java source file runs with the JDK's java, its options and args, and a bad path is a task error`() {
    // Hi prints "hi " plus its first argument and the x property, so -Dx=! with the argument you
    // gives "hi you!".
    write("p/Hi.java", "class Hi { public static void main(String[] a) { System.out.println(\"hi \" + a[0] + System.getProperty(\"x\")); } }")
    val home = System.getProperty("java.home")
    // No.java does not exist, so the second task ends in a task error.
    val shown = run("root p", "jdk $home", "run java-source {\"sourceFile\": \"Hi.java\", \"options\": [\"-Dx=!\"], \"args\": [\"you\"]}", "run java-source {\"sourceFile\": \"No.java\"}")
    assertContains(shown, "javaPath=$home/bin/java, options=[-Dx=!], args=[you])\n  debuggable with jvm\n  | hi you!\n  | exit code 0")
    assertContains(shown, "task java-source: No such file: No.java")
    // Without a JDK gesture the command falls back to plain java.
    assertContains(run("root p", "run java-source {\"sourceFile\": \"Hi.java\", \"args\": [\"x\"]}"), "javaPath=java,")
  }

  @Test
  fun `a JPS application launches with the JPS meta only while smart mode runs`() {
    val app = "run jps-app {\"module\": \"m\", \"options\": [\"-version\"]}"
    // The second launch comes after smart mode is turned off and is expected to be refused.
    val shown = run("root .", "jdk ${System.getProperty("java.home")}", app, "smartmode off", app)
    assertContains(shown, "launch 'jps-app' with jps-app: JpsAppParams(task=JpsAppRunTask(module=m, options=[-version], includeTests=false)")
    assertContains(shown, "  jps-build-extension: JpsBuildMeta(")
    assertContains(shown, "  debuggable with jvm")
    assertContains(shown, "task jps-app: smart mode required")
  }

  @Test
  fun `a test rerun replaces any earlier repeat argument with the chosen mode`() {
    // The options start with two repeat arguments, "@N Times3" and "Until Failure". Each rerun
    // drops both, keeps -ea and appends the chosen mode.
    val shown = run("root .", "run jps-test {\"module\": \"m\", \"options\": [\"-ea\", \"@N Times3\", \"Until Failure\"]}",
      "rerun run/rerun-until-success", "rerun run/rerun-until-stopped")
    assertContains(shown, "context menu: Rerun > Until Failure | Until Success | Until Stopped | Once")
    assertContains(shown, "run 'jps-test' (RESTART_TEST): {\"module\":\"m\",\"options\":[\"-ea\",\"Until Success\"]}")
    assertContains(shown, "run 'jps-test' (RESTART_TEST): {\"module\":\"m\",\"options\":[\"-ea\",\"Until Stopped\"]}")
  }

  @Test
  fun `copying a JPS app or test configuration drops the module's runtime classpath`() {
    // $dir/out is expected to be the module's runtime classpath, so copying leaves only lib.jar
    // after -cp.
    val options = "\"options\": [\"-cp\", \"$dir/out:lib.jar\", \"Main\"]"
    val shown = run("root .", "copy jps-app {\"module\": \"m\", $options}", "copy jps-test {\"module\": \"m\", $options}")
    // Both copies must give the same configuration, so the line occurs exactly twice, which is the
    // split count minus one.
    assertEquals(2, shown.split("copied: {\"module\":\"m\",\"options\":[\"-cp\",\"lib.jar\",\"Main\"]}").size - 1)
  }
}
