package text;

import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the game's hidden string table: it holds none of the game's wording. An offset
 * answers its own digits, except the few entries in strings.properties that a caller needs in a
 * given form (a path prefix, a property name, a cursor character, a menu item's key).
 */
public class Strings {
    static final Properties table = new Properties();

    static {
        // Without the resource, load throws on the null stream. The catch then leaves the table
        // empty, so every offset answers its own digits.
        try (InputStream in = Strings.class.getResourceAsStream("strings.properties")) {
            table.load(in);
        } catch (Exception ignored) {
        }
    }

    public static String get(int offset) {
        // get(54) gives "54" unless the file maps key 54.
        return table.getProperty(String.valueOf(offset), String.valueOf(offset));
    }
}
