/*
 * Parses one line into parallel vectors, keys as Strings and values as TextBuffers, so that index
 * i in each forms one pair in line order. load splits the line at each pairSep outside double
 * quotes, then splits each pair at its first keySep. The typed getters read a value through get,
 * set changes or appends a pair, and result writes the pairs back with the same separators.
 * Duplicate keys are both stored, but lookups by indexOf always reach the first one.
 */
package unnamed;

import java.util.Vector;

/**
 * The "key:value,key:value" attributes of one entry, in their order. A value may be put in double
 * quotes to hold the pair separator. The map owns the value buffers that get() returns; clear()
 * and the next load() release them.
 */
public final class KeyValueMap {
    private final char pairSep;
    private final char keySep;
    private final Vector keys = new Vector();
    private final Vector values = new Vector();

    /**
     * Defaults to the "k:v,k:v" form; this constructor loads nothing.
     */
    public KeyValueMap() {
        this.pairSep = ',';
        this.keySep = ':';
    }

    public KeyValueMap(TextBuffer line, char pairSep, char keySep) {
        this.pairSep = pairSep;
        this.keySep = keySep;
        this.load(line);
    }

    public void load(TextBuffer line) {
        this.clear();
        int n = line.length();
        int start = 0;
        boolean quoted = false;
        // Runs one step past the end with pairSep as a sentinel, so the last pair is flushed like
        // the others; e.g. a:1,b:"x,y" gives a → 1 and b → x,y.
        for (int i = 0; i <= n; i++) {
            char c = i < n ? line.charAt(i) : this.pairSep;
            if (c == '"') {
                quoted = !quoted;
            } else if (i == n || (c == this.pairSep && !quoted)) {
                // Empty stretches, as from a leading, trailing or doubled separator, add no pair.
                if (i > start) {
                    TextBuffer pair = line.substring(start, i - start);
                    TextBuffer key = TextBuffer.create();
                    TextBuffer value = TextBuffer.create();
                    KeyFactory.split(pair, this.keySep, key, value);
                    int len = value.length();
                    // Outer quotes are stripped only when the trimmed value both starts and ends
                    // with one.
                    if (len >= 2 && value.charAt(0) == '"' && value.charAt(len - 1) == '"') {
                        value.removeFirst(1);
                        value.removeLast(1);
                    }
                    this.keys.addElement(key.toString());
                    this.values.addElement(value);
                    // The pair and key buffers are temporary; only the value buffer stays, owned
                    // by the map.
                    pair.release();
                    key.release();
                }
                start = i + 1;
            }
        }
    }

    /**
     * The value of key, or null when it is absent.
     */
    public TextBuffer get(String key) {
        int i = this.keys.indexOf(key);
        return i == -1 ? null : (TextBuffer) this.values.elementAt(i);
    }

    public int getInt(String key, int def) {
        TextBuffer v = this.get(key);
        return v == null ? def : v.toInt();
    }

    /**
     * "true" or "1" is true, "false" or "0" is false; anything else gives the default.
     */
    public boolean getBoolean(String key, boolean def) {
        TextBuffer v = this.get(key);
        if (v != null) {
            if (v.equalsIgnoreCase("true") || v.equalsString("1")) {
                return true;
            }
            if (v.equalsIgnoreCase("false") || v.equalsString("0")) {
                return false;
            }
        }
        return def;
    }

    /**
     * Hexadecimal after "0x" or "#", otherwise decimal.
     */
    public int getColor(String key, int def) {
        TextBuffer v = this.get(key);
        if (v == null) {
            return def;
        }
        // Chooses where the hex digits begin: #FF8000 gives i=1 and 0x1A gives i=2, both read as
        // hexadecimal, while anything else is parsed as decimal by toInt.
        int i = v.comparePrefix("#") == 0 ? 1 : (v.comparePrefix("0x") == 0 || v.comparePrefix("0X") == 0 ? 2 : 0);
        if (i == 0) {
            return v.toInt();
        }
        int c = 0;
        // Reading stops at the first non-hex character, so # alone gives 0, and digits beyond the
        // eighth shift the top ones out.
        for (int d; i < v.length() && (d = Character.digit(v.charAt(i), 16)) != -1; i++) {
            c = (c << 4) | d;
        }
        return c;
    }

    public boolean matches(String key, boolean def) {
        return this.getBoolean(key, def);
    }

    public void set(String key, String value) {
        int i = this.keys.indexOf(key);
        // An existing key keeps its buffer and only its text is overwritten, so a buffer returned
        // earlier by get sees the new value.
        if (i == -1) {
            this.keys.addElement(key);
            this.values.addElement(TextBuffer.create(value));
        } else {
            ((TextBuffer) this.values.elementAt(i)).setText(value);
        }
    }

    /**
     * The pairs written back in their order, in a new buffer owned by the caller.
     */
    public TextBuffer result() {
        TextBuffer r = TextBuffer.create();
        for (int i = 0; i < this.keys.size(); i++) {
            if (i > 0) {
                r.append(this.pairSep);
            }
            r.append((String) this.keys.elementAt(i));
            r.append(this.keySep);
            TextBuffer v = (TextBuffer) this.values.elementAt(i);
            // A value holding pairSep is quoted so that load reads it back as one pair.
            boolean quote = v.indexOf(this.pairSep) != -1;
            if (quote) {
                r.append('"');
            }
            r.append(v);
            if (quote) {
                r.append('"');
            }
        }
        return r;
    }

    public void clear() {
        // Buffers handed out by get are released here and must not be used afterwards.
        for (int i = 0; i < this.values.size(); i++) {
            ((TextBuffer) this.values.elementAt(i)).release();
        }
        this.keys.removeAllElements();
        this.values.removeAllElements();
    }
}
