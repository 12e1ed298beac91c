/*
 * Source whose line and column positions the editing and indent expectations refer to. It holds
 * imports, a doc comment, an escape, a text block, a wrapped call inside try and catch, nested
 * types, and a statement ending in a dangling dot.
 */
package demo;

import java.util.List;
import java.util.Map;

/**
 * A sample for the editor.
 */
@Deprecated
public class Sample {
    private int[] counts = new int[2];
    private static final String GREETING = "Hello\tworld";

    // TODO greet everyone
    public String greet(String name, int times) {
        List<String> names = List.of(name);
        names.stream()
            .map(String::trim)
            .count();
        String block = """
            text block
            """;
        try {
            System.out.println(String.format(GREETING,
                name));
        }
        catch (RuntimeException e) {
            return null;
        }
        return block;
    }

    enum Color { RED, GREEN }

    interface Shape {
        double area();
    }

    void broken() {
        foo.

    }
}
