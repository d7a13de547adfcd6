/*
 * Parses and splits strings: a long parse giving null instead of throwing, a literal-delimiter
 * split and a whitespace check.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** String helpers for AlertService.syncAlerts. */
public final class StringHelpers {
    private StringHelpers() {}

    /** The number in s, or null when s is not one. */
    public static Long toLongOrNull(String s) {
        try {
            // A null s also throws NumberFormatException here, so it too gives null, as "none"
            // does.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The parts of s between the delimiters, empty parts kept. */
    public static List<String> split(String s, String delimiter) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int at;
        // The delimiter is literal, not a regex: split("a,,b", ",") gives [a, , b], and "" gives
        // one empty part.
        while ((at = s.indexOf(delimiter, start)) != -1) {
            parts.add(s.substring(start, at));
            start = at + delimiter.length();
        }
        parts.add(s.substring(start));
        return parts;
    }

    /** True when s is empty or only whitespace. */
    public static boolean isBlank(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) return false;
        }
        return true;
    }
}
