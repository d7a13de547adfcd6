package unnamed;

import java.util.ArrayList;
import java.util.List;

/** String helpers for AlertService.syncAlerts. */
public final class StringHelpers {
    private StringHelpers() {}

    /** The number in s, or null when s is not one. */
    public static Long toLongOrNull(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The parts of s between any of the delimiters, empty parts kept. */
    public static List<String> split(String s, String... delimiters) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        while (true) {
            int at = -1;
            int length = 0;
            for (String delimiter : delimiters) {
                int i = s.indexOf(delimiter, start);
                if (i != -1 && (at == -1 || i < at)) {
                    at = i;
                    length = delimiter.length();
                }
            }
            if (at == -1) break;
            parts.add(s.substring(start, at));
            start = at + length;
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
