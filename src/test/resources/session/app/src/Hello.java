/**
 * Prints Hello followed by all arguments joined with single spaces.
 */
public class Hello {
    public static void main(String[] args) {
        System.out.println("Hello " + String.join(" ", args));
    }
}
