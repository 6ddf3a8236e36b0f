package unnamed;

/**
 * A growable text buffer. The text is chars[offset .. offset + length), so removing from the front
 * only moves the offset. Equality and hash code follow the text, so buffers work as hashtable keys.
 */
public final class TextBuffer {
    // Capacity of buffers made without an explicit one
    private static int bufferSize = 32;

    private char[] chars;
    private int offset;
    private int count;

    private TextBuffer(int capacity) {
        this.chars = new char[capacity];
    }

    public static TextBuffer create() {
        return new TextBuffer(bufferSize);
    }

    public static TextBuffer create(int capacity) {
        return new TextBuffer(capacity);
    }

    /**
     * A null source gives an empty buffer.
     */
    public static TextBuffer create(String s) {
        TextBuffer b = new TextBuffer(bufferSize);
        if (s != null) {
            b.append(s);
        }
        return b;
    }

    public static TextBuffer create(TextBuffer s) {
        TextBuffer b = new TextBuffer(bufferSize);
        if (s != null) {
            b.append(s);
        }
        return b;
    }

    public static void setBufferSize(int size) {
        bufferSize = size;
    }

    public char[] getChars() {
        return this.chars;
    }

    public int getOffset() {
        return this.offset;
    }

    /**
     * Drops the storage; the buffer must not be used afterwards.
     */
    public void release() {
        this.chars = null;
        this.offset = this.count = 0;
    }

    /**
     * Empties the buffer and gives back storage grown beyond the default capacity.
     */
    public void reset() {
        if (this.chars.length > bufferSize) {
            this.chars = new char[bufferSize];
        }
        this.clear();
    }

    public void clear() {
        this.offset = this.count = 0;
    }

    // Makes room for n characters from the offset, moving the text to index 0 when it must move.
    private void ensure(int n) {
        if (this.offset + n > this.chars.length) {
            char[] a = this.chars;
            if (n > a.length) {
                a = new char[Math.max(n, a.length << 1)];
            }
            System.arraycopy(this.chars, this.offset, a, 0, this.count);
            this.chars = a;
            this.offset = 0;
        }
    }

    public void setText(String s) {
        this.clear();
        this.append(s);
    }

    public void copyFrom(TextBuffer s) {
        this.clear();
        this.append(s);
    }

    public void append(String s) {
        int n = s.length();
        this.ensure(this.count + n);
        s.getChars(0, n, this.chars, this.offset + this.count);
        this.count += n;
    }

    public void append(char c) {
        this.ensure(this.count + 1);
        this.chars[this.offset + this.count++] = c;
    }

    public void append(TextBuffer s) {
        this.ensure(this.count + s.count);
        System.arraycopy(s.chars, s.offset, this.chars, this.offset + this.count, s.count);
        this.count += s.count;
    }

    public void appendInt(int v) {
        this.append(String.valueOf(v));
    }

    public void insert(String s, int at) {
        int n = s.length();
        this.ensure(this.count + n);
        System.arraycopy(this.chars, this.offset + at, this.chars, this.offset + at + n, this.count - at);
        s.getChars(0, n, this.chars, this.offset + at);
        this.count += n;
    }

    public char charAt(int i) {
        return this.chars[this.offset + i];
    }

    public int length() {
        return this.count;
    }

    public int indexOf(char c) {
        for (int i = 0; i < this.count; i++) {
            if (this.chars[this.offset + i] == c) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String s) {
        return this.indexOf(s, 0);
    }

    public int indexOf(String s, int from) {
        int n = s.length();
        for (int i = from; i <= this.count - n; i++) {
            int j = 0;
            while (j < n && this.chars[this.offset + i + j] == s.charAt(j)) {
                j++;
            }
            if (j == n) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(char c) {
        for (int i = this.count - 1; i >= 0; i--) {
            if (this.chars[this.offset + i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new buffer, owned by the caller, with the text from start to the end.
     */
    public TextBuffer substring(int start) {
        return this.substring(start, this.count - start);
    }

    /**
     * A new buffer, owned by the caller, with n characters from start.
     */
    public TextBuffer substring(int start, int n) {
        TextBuffer b = new TextBuffer(n);
        System.arraycopy(this.chars, this.offset + start, b.chars, 0, n);
        b.count = n;
        return b;
    }

    public void delete(int start, int n) {
        System.arraycopy(this.chars, this.offset + start + n, this.chars, this.offset + start, this.count - start - n);
        this.count -= n;
    }

    public void removeFirst(int n) {
        this.offset += n;
        this.count -= n;
    }

    public void removeLast(int n) {
        this.count -= n;
    }

    public void truncate(int n) {
        this.count = n;
    }

    // Removes leading and trailing spaces and control characters.
    public void trim() {
        while (this.count > 0 && this.chars[this.offset] <= ' ') {
            this.offset++;
            this.count--;
        }
        while (this.count > 0 && this.chars[this.offset + this.count - 1] <= ' ') {
            this.count--;
        }
    }

    // Replaces every occurrence, left to right; replaced text is not searched again.
    public void replace(String from, String to) {
        int i = 0;
        while ((i = this.indexOf(from, i)) != -1) {
            this.delete(i, from.length());
            this.insert(to, i);
            i += to.length();
        }
    }

    public void replace(TextBuffer from, TextBuffer to) {
        this.replace(from.toString(), to.toString());
    }

    // Removes every character found in set.
    public void removeChars(String set) {
        int n = 0;
        for (int i = 0; i < this.count; i++) {
            char c = this.chars[this.offset + i];
            if (set.indexOf(c) == -1) {
                this.chars[this.offset + n++] = c;
            }
        }
        this.count = n;
    }

    // As String.compareTo.
    public int compareTo(String s) {
        int n = Math.min(this.count, s.length());
        for (int i = 0; i < n; i++) {
            int d = this.chars[this.offset + i] - s.charAt(i);
            if (d != 0) {
                return d;
            }
        }
        return this.count - s.length();
    }

    // 0 when the text starts with s.
    public int comparePrefix(String s) {
        if (this.count < s.length()) {
            return -1;
        }
        for (int i = 0; i < s.length(); i++) {
            int d = this.chars[this.offset + i] - s.charAt(i);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    public boolean equalsString(String s) {
        return this.compareTo(s) == 0;
    }

    public boolean equalsIgnoreCase(String s) {
        if (this.count != s.length()) {
            return false;
        }
        for (int i = 0; i < this.count; i++) {
            if (Character.toLowerCase(this.chars[this.offset + i]) != Character.toLowerCase(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The decimal number at the start, with an optional leading '-'; reading stops at the first
     * other character, so "50%" gives 50.
     */
    public int toInt() {
        int i = 0, v = 0;
        boolean negative = this.count > 0 && this.chars[this.offset] == '-';
        if (negative) {
            i++;
        }
        for (; i < this.count; i++) {
            char c = this.chars[this.offset + i];
            if (c < '0' || c > '9') {
                break;
            }
            v = v * 10 + (c - '0');
        }
        return negative ? -v : v;
    }

    // The text in the platform's default encoding.
    public byte[] toBytes() {
        return this.toString().getBytes();
    }

    public boolean equals(Object o) {
        if (!(o instanceof TextBuffer)) {
            return false;
        }
        TextBuffer b = (TextBuffer) o;
        if (b.count != this.count) {
            return false;
        }
        for (int i = 0; i < this.count; i++) {
            if (b.chars[b.offset + i] != this.chars[this.offset + i]) {
                return false;
            }
        }
        return true;
    }

    // As String.hashCode, so equal texts give equal codes.
    public int hashCode() {
        int h = 0;
        for (int i = 0; i < this.count; i++) {
            h = 31 * h + this.chars[this.offset + i];
        }
        return h;
    }

    public String toString() {
        return new String(this.chars, this.offset, this.count);
    }
}
