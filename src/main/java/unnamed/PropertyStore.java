package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Key/value store parsed from a text resource. Values that differ from the resource are persisted
 * in a record store named after it. The map owns every key and value buffer and releases them on
 * replace and clear.
 */
public final class PropertyStore extends ObjectMap {
    private char delimiter;
    private char commentChar;
    private char separator;
    private String resourcePath;
    private int commentCount;
    private ChangeListener listener;
    /**
     * Shared by all instances. getEntry(String) overwrites it on every call.
     */
    private static TextBuffer scratch = TextBuffer.create();
    private boolean endOfFile;
    private static KeyValueMap valueEditor = new KeyValueMap();

    public PropertyStore() {
        // Argument order is separator, delimiter, comment character.
        this('=', ',', ':');
    }

    private PropertyStore(final char separator, final char delimiter, final char commentChar) {
        super(256);
        this.resourcePath = null;
        this.commentCount = 0;
        this.listener = null;
        this.endOfFile = false;
        this.separator = separator;
        this.delimiter = delimiter;
        this.commentChar = commentChar;
    }

    /**
     * Keys and values are released before they are dropped, so any entry obtained earlier must not
     * be used afterwards.
     */
    public final void clear() {
        final Enumeration keys = this.keys();
        while (keys.hasMoreElements()) {
            final TextBuffer key = (TextBuffer) keys.nextElement();
            final TextBuffer value = (TextBuffer) this.get(key);
            key.release();
            value.release();
        }
        scratch.reset();
        super.clear();
    }

    public final TextBuffer getEntry(final String s) {
        PropertyStore.scratch.setText(s);
        return this.getEntry(PropertyStore.scratch);
    }

    public final TextBuffer getEntry(final TextBuffer textBuffer) {
        return (TextBuffer) this.get(textBuffer);
    }

    /**
     * Takes ownership of both buffers. When the key already exists, the old value and the passed
     * key are released. Returns true only for a replacement.
     */
    private boolean replaceEntry(final TextBuffer textBuffer, final TextBuffer textBuffer2) {
        if (this.containsKey(textBuffer)) {
            final TextBuffer textBuffer3 = (TextBuffer) this.get(textBuffer);
            this.put(textBuffer, textBuffer2);
            textBuffer3.release();
            textBuffer.release();
            return true;
        }
        this.put(textBuffer, textBuffer2);
        return false;
    }

    /**
     * The listener is told about a key only the first time it is added, before the value is
     * stored.
     */
    public final Object put(final Object o, final Object o2) {
        if (this.listener != null && !this.containsKey(o)) {
            this.listener.onAdded(o);
        }
        return super.put(o, o2);
    }

    public final boolean loadResource(final String s, final String s2) {
        return this.loadKeyed(s, s2, null, false);
    }

    public final boolean loadResource(final String s, final String s2, final ChangeListener changeListener) {
        return this.loadKeyed(s, s2, changeListener, false);
    }

    private boolean loadKeyed(final String s, final String s2, final ChangeListener changeListener, final boolean b) {
        return this.loadFromPath(KeyFactory.path(s, s2), true, changeListener);
    }

    public final void reset() {
        this.clear();
        this.resourcePath = null;
    }

    /**
     * Writes a record only for keys whose value is new or differs from a freshly parsed copy of
     * the resource. Then it deletes every stored record whose key is gone or whose value no longer
     * matches. This does nothing until a resource has been loaded, or after reset().
     */
    public final void save() {
        if (this.resourcePath == null) {
            return;
        }
        final PropertyStore propertyStore = new PropertyStore(this.separator, this.delimiter, this.commentChar);
        // The baseline is loaded without stored records, so it holds only the resource's own
        // values.
        propertyStore.loadFromPath(this.resourcePath, false, null);
        try {
            final RecordStore open = RecordStore.openRecordStore(this.storeName(), true, 0, true);
            final Enumeration keys = this.keys();
            while (keys.hasMoreElements()) {
                boolean b = false;
                final TextBuffer textBuffer = (TextBuffer) keys.nextElement();
                final TextBuffer entry = this.getEntry(textBuffer);
                if (propertyStore.get(textBuffer) == null) {
                    b = true;
                } else if (!entry.equals(propertyStore.getEntry(textBuffer))) {
                    b = true;
                }
                if (b) {
                    final int record = this.findRecord(open, textBuffer);
                    try {
                        final TextBuffer copyOf = TextBuffer.create(textBuffer);
                        copyOf.append(this.separator);
                        copyOf.append(entry);
                        final TextBuffer textBuffer2 = copyOf;
                        // Each record is prefixed with a timestamp header
                        final String timestamp = AppInfo.timestamp((int) System.currentTimeMillis());
                        AppInfo.stamp(textBuffer2, timestamp);
                        // decodeRecordHeader later strips exactly 8 leading characters, so this
                        // prefix has to be 8 characters long.
                        textBuffer2.insert(timestamp, 0);
                        final byte[] bytes = copyOf.toBytes();
                        final int length = bytes.length;
                        if (record != -1) {
                            open.setRecord(record, bytes, 0, length);
                        } else {
                            open.addRecord(bytes, 0, length);
                        }
                        copyOf.release();
                    } catch (RecordStoreException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Drop stored records that no longer match the current values
            final RecordEnumeration enumerateRecords = open.enumerateRecords(null, null, false);
            while (enumerateRecords.hasNextElement()) {
                final int nextRecordId = enumerateRecords.nextRecordId();
                final byte[] recordData = open.getRecord(nextRecordId);
                final TextBuffer recordText;
                decodeRecordHeader(recordText = TextBuffer.create(new String(recordData)));
                final TextBuffer create = TextBuffer.create();
                final TextBuffer create2 = TextBuffer.create();
                KeyFactory.split(recordText, this.separator, create, create2);
                recordText.release();
                final TextBuffer entry2;
                // A stored "k=v" record survives only while getEntry(k) equals v, so records
                // written above are kept.
                if ((entry2 = this.getEntry(create)) == null || !entry2.equals(create2)) {
                    open.deleteRecord(nextRecordId);
                }
                create.release();
                create2.release();
            }
            open.closeRecordStore();
        } catch (RecordStoreException ex2) {
            ex2.printStackTrace();
        }
        propertyStore.clear();
    }

    /**
     * Resource lines are parsed first and stored records are applied after them through
     * replaceEntry, so stored values win. resourcePath is set even when the resource is missing.
     */
    private boolean loadFromPath(final String s, final boolean b, final ChangeListener listener) {
        this.resourcePath = s;
        InputStream resourceAsStream;
        if ((resourceAsStream = Application.getResourceAsStream(this.resourcePath)) == null) {
            Application.throwException("Error: can not find resource: " + s);
            return false;
        }
        // detectEncoding peeks at the first bytes and rewinds, which needs mark/reset.
        if (!resourceAsStream.markSupported()) {
            resourceAsStream = new MarkableStream(resourceAsStream);
        }
        final int detectEncoding = detectEncoding(resourceAsStream);
        String s2 = null;
        // Only a UTF-8 mark selects a charset. For UTF-16, readLine pairs up the characters the
        // default reader returns into one character.
        if (detectEncoding == 3) {
            s2 = "UTF-8";
        }
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = ((s2 != null) ? new InputStreamReader(resourceAsStream, s2) : new InputStreamReader(resourceAsStream));
        } catch (UnsupportedEncodingException ex3) {
            ex3.printStackTrace();
        }
        this.listener = listener;
        int n = 1;
        while (true) {
            TextBuffer next;
            if ((next = this.readLine(inputStreamReader, detectEncoding)) != null) {
                if (n != 0) {
                    // Skip the byte order mark on the first line
                    if (detectEncoding != 0) {
                        // The stream was rewound after detection, so the mark is still the first
                        // decoded character here.
                        next.removeFirst(1);
                    }
                    n = 0;
                }
                if (next.length() > 0) {
                    boolean b2;
                    do {
                        int lastIndexOf;
                        if (next.lastIndexOf('\\') == (lastIndexOf = next.length() - 1)) {
                            b2 = true;
                        } else {
                            b2 = false;
                        }
                        TextBuffer next2;
                        // Only a line ending in '\\' takes in the next one.
                        if (b2 && (next2 = this.readLine(inputStreamReader, detectEncoding)) != null) {
                            next.delete(lastIndexOf, 1);
                            next.append(next2);
                            next2.release();
                        }
                    } while (b2 && !this.endOfFile);
                }
                // Lines starting with '#' are only counted, as are lines left empty once readLine
                // has cut everything from "//" onward.
                if (next.length() == 0 || next.charAt(0) == '#') {
                    ++this.commentCount;
                    next.release();
                } else {
                    // Substitute {key} references with already loaded values
                    boolean b3;
                    do {
                        final TextBuffer textBuffer = next;
                        final PropertyStore propertyStore = this;
                        final int indexOf = textBuffer.indexOf('{');
                        final int indexOf2 = textBuffer.indexOf('}');
                        // Only the first '{' and the first '}' are considered. The loop stops at
                        // the first unknown key and leaves that reference as literal text. Keys
                        // must be defined on earlier lines. With "a=1" loaded, "b={a}2" becomes
                        // "b=12".
                        if (indexOf != -1 && indexOf2 != -1 && indexOf < indexOf2) {
                            final TextBuffer substring;
                            (substring = textBuffer.substring(indexOf + 1, indexOf2 - indexOf - 1)).trim();
                            final TextBuffer textBuffer2;
                            if ((textBuffer2 = (TextBuffer) propertyStore.get(substring)) != null) {
                                final TextBuffer substring2 = textBuffer.substring(indexOf, indexOf2 - indexOf + 1);
                                textBuffer.replace(substring2, textBuffer2);
                                substring2.release();
                                substring.release();
                                b3 = true;
                            } else {
                                substring.release();
                                b3 = false;
                            }
                        } else {
                            b3 = false;
                        }
                    } while (b3);
                    final TextBuffer create = TextBuffer.create();
                    final TextBuffer create2 = TextBuffer.create();
                    // The line is split at the separator, and both halves pass to replaceEntry. A
                    // later line with the same key replaces the earlier value.
                    KeyFactory.split(next, this.separator, create, create2);
                    this.replaceEntry(create, create2);
                    next.release();
                }
            }
            // readLine returns null for empty lines too, so the end of input is known only from
            // endOfFile. A last line without a newline is still processed before the break.
            if (this.endOfFile) {
                break;
            }
        }
        try {
            inputStreamReader.close();
            resourceAsStream.close();
        } catch (IOException ex4) {
            ex4.printStackTrace();
        }
        if (b) {
            try {
                RecordStore open = null;
                try {
                    // The store is not created here. A missing store simply means nothing has been
                    // saved yet.
                    open = RecordStore.openRecordStore(this.storeName(), false, 0, false);
                } catch (RecordStoreNotFoundException ex5) {
                    // No stored values yet
                }
                if (open != null) {
                    final RecordEnumeration enumerateRecords = open.enumerateRecords(null, null, false);
                    while (enumerateRecords.hasNextElement()) {
                        final byte[] recordData = open.getRecord(enumerateRecords.nextRecordId());
                        final TextBuffer recordText;
                        decodeRecordHeader(recordText = TextBuffer.create(new String(recordData)));
                        final TextBuffer create3 = TextBuffer.create();
                        final TextBuffer create4 = TextBuffer.create();
                        KeyFactory.split(recordText, this.separator, create3, create4);
                        this.replaceEntry(create3, create4);
                        recordText.release();
                    }
                    open.closeRecordStore();
                }
            } catch (RecordStoreException ex6) {
                ex6.printStackTrace();
            }
        }
        // The listener only receives keys added during this load.
        this.listener = null;
        return true;
    }

    /**
     * Compares each record's key (its text after the header, up to the separator) with the key.
     * Returns the record id, or -1 when nothing matches or the store fails.
     */
    private int findRecord(final RecordStore recordStore, final TextBuffer textBuffer) {
        try {
            final RecordEnumeration enumerateRecords = recordStore.enumerateRecords(null, null, false);
            while (enumerateRecords.hasNextElement()) {
                final int nextRecordId = enumerateRecords.nextRecordId();
                final TextBuffer of;
                decodeRecordHeader(of = TextBuffer.create(new String(recordStore.getRecord(nextRecordId))));
                // The whole "key=value" text never equals the key: compare only the key part.
                of.truncate(of.indexOf(this.separator));
                final int compareTo = of.compareTo(textBuffer.toString());
                of.release();
                if (compareTo == 0) {
                    return nextRecordId;
                }
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Does nothing when entry s is absent. valueEditor is shared and static, so it is cleared
     * after each use.
     */
    public final void setEntryValue(final String s, final String s2, final String s3) {
        final TextBuffer entry;
        if ((entry = this.getEntry(s)) == null) {
            return;
        }
        PropertyStore.valueEditor.load(entry);
        PropertyStore.valueEditor.set(s2, s3);
        // A fresh key buffer is needed because replaceEntry takes ownership of it.
        this.replaceEntry(TextBuffer.create(s), PropertyStore.valueEditor.result());
        PropertyStore.valueEditor.clear();
    }

    public final boolean matchesValue(final String s, final String s2) {
        final TextBuffer entry;
        if ((entry = this.getEntry(s)) == null) {
            return false;
        }
        PropertyStore.valueEditor.load(entry);
        final boolean matches = PropertyStore.valueEditor.matches(s2, false);
        PropertyStore.valueEditor.clear();
        return matches;
    }

    /**
     * The name is AppInfo.name, then ':', then the resource file name without directory or
     * extension. A 26-character name loses 3 characters from each end to reach 20.
     */
    private String storeName() {
        final TextBuffer of;
        (of = TextBuffer.create(AppInfo.name)).append(':');
        final TextBuffer of2;
        int n;
        if ((n = (of2 = TextBuffer.create(this.resourcePath)).lastIndexOf('/')) != -1) {
            of2.removeFirst(n + 1);
        }
        int n2;
        if ((n2 = of2.lastIndexOf('.')) != -1) {
            of2.removeLast(of2.length() - n2);
        }
        of.append(of2);
        // Keep the record store name within 20 characters
        final int length;
        if ((length = of.length()) > 20) {
            final int n3 = length - 20;
            of.removeFirst(n3 >> 1);
            of.removeLast(n3 - (n3 >> 1));
        }
        final String string = of.toString();
        of2.release();
        of.release();
        return string;
    }

    // 0: no byte order mark, 1: UTF-16LE, 2: UTF-16BE, 3: UTF-8
    private static int detectEncoding(final InputStream inputStream) {
        int n = 0;
        try {
            // A mark limit of 4 covers the 3 bytes peeked. Bytes are signed, so 0xFF compares as
            // -1 and 0xFE as -2.
            inputStream.mark(4);
            final byte[] array = new byte[3];
            final int read;
            if ((read = inputStream.read(array)) >= 2) {
                if (array[0] == -1 && array[1] == -2) {
                    n = 1;
                } else if (array[0] == -2 && array[1] == -1) {
                    n = 2;
                }
            }
            // The UTF-8 test runs last and overrides the UTF-16 result. An IOException leaves the
            // result at 0.
            if (read >= 3 && array[0] == -17 && array[1] == -69 && array[2] == -65) {
                n = 3;
            }
            inputStream.reset();
        } catch (IOException ex) {
        }
        return n;
    }

    /**
     * '\r' and '\n' each end a line, so CRLF input yields an empty line in between, which comes
     * back as null.
     */
    private TextBuffer readLine(final InputStreamReader inputStreamReader, final int n) {
        final TextBuffer create = TextBuffer.create(256);
        try {
            final boolean b = false;
            this.endOfFile = b;
            if (n == 0 || n == 3) {
                while (true) {
                    final int read;
                    if ((read = inputStreamReader.read()) == -1) {
                        this.endOfFile = true;
                        break;
                    }
                    final char index;
                    if ((index = (char) read) == '\r') {
                        break;
                    }
                    if (index == '\n') {
                        break;
                    }
                    create.append(index);
                }
            } else {
                // UTF-16 takes two reads per character. The pair is swapped for little-endian so
                // that read2 is always the high byte.
                final boolean b2 = n == 2;
                while (true) {
                    int read2 = inputStreamReader.read();
                    int read3 = inputStreamReader.read();
                    if (read2 == -1 || read3 == -1) {
                        this.endOfFile = true;
                        break;
                    }
                    if (!b2) {
                        final int n2 = read2;
                        read2 = read3;
                        read3 = n2;
                    }
                    final char c = (char) (read2 << 8 | read3);
                    if (c == '\r') {
                        break;
                    }
                    if (c == '\n') {
                        break;
                    }
                    create.append((char) (read2 << 8 | read3));
                }
            }
            if (create.length() == 0) {
                create.release();
                return null;
            }
            final int index2;
            // "//" starts a trailing comment anywhere on the line, including inside a value.
            if ((index2 = create.indexOf("//", 0)) != -1) {
                create.truncate(index2);
            }
            create.trim();
            return create;
        } catch (IOException ex) {
            ex.printStackTrace();
            return create;
        }
    }

    // Strips the 8-character record header and hands it to AppInfo
    private static void decodeRecordHeader(final TextBuffer textBuffer) {
        final TextBuffer substring = textBuffer.substring(0, 8);
        textBuffer.removeFirst(8);
        AppInfo.setId(textBuffer, substring.toString());
        substring.release();
    }
}
