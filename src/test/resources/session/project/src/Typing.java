/**
 * Java sample with an escaped string literal and a literal qualifying a call.
 */
class Typing {
    String s = "a\nb"; // say;
    int n = "abc".length();
    void run() {
        list.stream()
  count();
    }
}
