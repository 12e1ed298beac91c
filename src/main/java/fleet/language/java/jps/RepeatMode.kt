/*
 * Test repetition modes, each paired with its arg string.
 */
package fleet.language.java.jps

enum class RepeatMode(val arg: String) {
  ONCE("Once"),
  UNTIL_FAILURE("Until Failure"),
  UNTIL_SUCCESS("Until Success"),
  UNLIMITED("Until Stopped")
}
