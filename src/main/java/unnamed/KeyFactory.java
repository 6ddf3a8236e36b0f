package unnamed;

/**
 * Builds resource paths and splits keys.
 */
public final class KeyFactory {
    private KeyFactory() {
    }

    /**
     * The base folder followed by the file name; the base carries its own trailing '/'.
     */
    public static String path(String base, String name) {
        return base == null ? name : base + name;
    }

    /**
     * The parts of s between the separators, empty parts included.
     */
    public static String[] split(String s, char sep) {
        int n = 1;
        for (int i = s.indexOf(sep); i != -1; i = s.indexOf(sep, i + 1)) {
            n++;
        }
        String[] parts = new String[n];
        int start = 0;
        for (int k = 0; k < n - 1; k++) {
            int end = s.indexOf(sep, start);
            parts[k] = s.substring(start, end);
            start = end + 1;
        }
        parts[n - 1] = s.substring(start);
        return parts;
    }

    /**
     * Splits line at its first sep into key and value, both trimmed. Without sep, the whole line
     * is the key and the value is empty.
     */
    public static void split(TextBuffer line, char sep, TextBuffer key, TextBuffer value) {
        int i = line.indexOf(sep);
        key.copyFrom(line);
        value.clear();
        if (i != -1) {
            key.truncate(i);
            value.append(line);
            value.removeFirst(i + 1);
        }
        key.trim();
        value.trim();
    }

    /**
     * True when a bitmap font can draw every character: none lies above 0x7F.
     */
    public static boolean isRenderable(TextBuffer text) {
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) > 0x7F) {
                return false;
            }
        }
        return true;
    }
}
