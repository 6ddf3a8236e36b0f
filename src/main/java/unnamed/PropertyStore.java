/*
 * Keeps string settings as TextBuffer keys and values, read from a text resource of key=value
 * lines and then overridden by entries saved in a record store named after the resource.
 * loadResource sets resourcePath, which save and storeName rely on, so save does nothing before a
 * load. save reads the resource again into a separate baseline and writes only the entries that
 * differ from it, then deletes stored records that no longer match. The static scratch and
 * valueEditor buffers are shared by every instance, and buffers are released when entries are
 * replaced or the store is cleared.
 */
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

public final class PropertyStore extends ObjectMap {
    private char delimiter;
    private char commentChar;
    private char separator;
    private String resourcePath;
    private int commentCount;
    /**
     * Set only while loadFromPath runs, so put reports new keys only during loading.
     */
    private ChangeListener listener;
    private static TextBuffer scratch = TextBuffer.create();
    /**
     * Written by readLine. A null line only means an empty line, so loops test this flag to find
     * the end of input.
     */
    private boolean endOfFile;
    private static KeyValueMap valueEditor = new KeyValueMap();

    public PropertyStore() {
        // Arguments are separator, delimiter, commentChar, so '=' splits each key from its value.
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
     * Releases every key and value buffer before emptying the map, so any buffer returned earlier
     * by getEntry is released too.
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

    public final TextBuffer getEntry(final String key) {
        // The shared scratch buffer serves only as a lookup key; the next call on any instance
        // overwrites it.
        PropertyStore.scratch.setText(key);
        return this.getEntry(PropertyStore.scratch);
    }

    public final TextBuffer getEntry(final TextBuffer textBuffer) {
        return (TextBuffer) this.get(textBuffer);
    }

    /**
     * If the key exists, the old value and the passed key buffer are both released and true is
     * returned; otherwise the pair is stored as given and false is returned.
     */
    private boolean replaceEntry(final TextBuffer key, final TextBuffer value) {
        if (this.containsKey(key)) {
            final TextBuffer oldValue = (TextBuffer) this.get(key);
            this.put(key, value);
            oldValue.release();
            key.release();
            return true;
        }
        this.put(key, value);
        return false;
    }

    public final Object put(final Object key, final Object value) {
        // Checked before super.put so the listener hears only about keys that are not present yet.
        if (this.listener != null && !this.containsKey(key)) {
            this.listener.onAdded(key);
        }
        return super.put(key, value);
    }

    public final boolean loadResource(final String base, final String name) {
        return this.loadKeyed(base, name, null, false);
    }

    public final boolean loadResource(final String base, final String name, final ChangeListener changeListener) {
        return this.loadKeyed(base, name, changeListener, false);
    }

    /**
     * Builds the path with KeyFactory.path and loads with stored record values applied on top.
     */
    private boolean loadKeyed(final String base, final String name, final ChangeListener changeListener, final boolean b) {
        return this.loadFromPath(KeyFactory.path(base, name), true, changeListener);
    }

    /**
     * With resourcePath cleared, save does nothing until the next load.
     */
    public final void reset() {
        this.clear();
        this.resourcePath = null;
    }

    public final void save() {
        if (this.resourcePath == null) {
            return;
        }
        // A new instance with the same characters, loaded without stored records, supplies the
        // resource's own values to compare against.
        final PropertyStore baseline = new PropertyStore(this.separator, this.delimiter, this.commentChar);
        baseline.loadFromPath(this.resourcePath, false, null);
        try {
            // Opens the store and creates it if it is missing.
            final RecordStore open = RecordStore.openRecordStore(this.storeName(), true, 0, true);
            final Enumeration keys = this.keys();
            while (keys.hasMoreElements()) {
                boolean changed = false;
                final TextBuffer key = (TextBuffer) keys.nextElement();
                final TextBuffer entry = this.getEntry(key);
                // A key the resource lacks, or one whose value differs, is written; a key with its
                // resource value is left out.
                if (baseline.get(key) == null) {
                    changed = true;
                } else if (!entry.equals(baseline.getEntry(key))) {
                    changed = true;
                }
                if (changed) {
                    // Overwrites the record that already holds this key, if findRecord finds one,
                    // instead of adding a second one.
                    final int record = this.findRecord(open, key);
                    try {
                        final TextBuffer text = TextBuffer.create(key);
                        text.append(this.separator);
                        text.append(entry);
                        // Each record is prefixed with a timestamp header
                        final String timestamp = AppInfo.timestamp((int) System.currentTimeMillis());
                        AppInfo.stamp(text, timestamp);
                        // The prefix goes in front of the key; the readers below strip the first 8
                        // characters as this header.
                        text.insert(timestamp, 0);
                        final byte[] bytes = text.toBytes();
                        final int length = bytes.length;
                        if (record != -1) {
                            open.setRecord(record, bytes, 0, length);
                        } else {
                            open.addRecord(bytes, 0, length);
                        }
                        text.release();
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
                final TextBuffer storedKey = TextBuffer.create();
                final TextBuffer value = TextBuffer.create();
                KeyFactory.split(recordText, this.separator, storedKey, value);
                recordText.release();
                final TextBuffer current;
                // Records written above match their current value and stay. A record for a key set
                // back to its resource value was skipped above, so it differs here and is deleted:
                // stored volume=3 with current and resource value 5 is removed.
                if ((current = this.getEntry(storedKey)) == null || !current.equals(value)) {
                    open.deleteRecord(nextRecordId);
                }
                storedKey.release();
                value.release();
            }
            open.closeRecordStore();
        } catch (RecordStoreException ex2) {
            ex2.printStackTrace();
        }
        // Releases the baseline's buffers, which also resets the shared scratch.
        baseline.clear();
    }

    private boolean loadFromPath(final String path, final boolean withStored, final ChangeListener listener) {
        // Set before the lookup, so even a failed load changes the path that save and storeName
        // use.
        this.resourcePath = path;
        InputStream resourceAsStream;
        if ((resourceAsStream = Application.getResourceAsStream(this.resourcePath)) == null) {
            Application.throwException("Error: can not find resource: " + path);
            return false;
        }
        // detectEncoding needs mark and reset to look at the first bytes and then put them back.
        if (!resourceAsStream.markSupported()) {
            resourceAsStream = new MarkableStream(resourceAsStream);
        }
        final int detectEncoding = detectEncoding(resourceAsStream);
        String charset = null;
        // Only UTF-8 gets an explicit charset; UTF-16 input goes through the default reader, and
        // readLine combines two reads into each character.
        if (detectEncoding == 3) {
            charset = "UTF-8";
        }
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = ((charset != null) ? new InputStreamReader(resourceAsStream, charset) : new InputStreamReader(resourceAsStream));
        } catch (UnsupportedEncodingException ex3) {
            ex3.printStackTrace();
        }
        this.listener = listener;
        int firstLine = 1;
        while (true) {
            TextBuffer next;
            if ((next = this.readLine(inputStreamReader, detectEncoding)) != null) {
                if (firstLine != 0) {
                    // Skip the byte order mark on the first line
                    if (detectEncoding != 0) {
                        // The stream was reset, so the byte order mark is still in the input and
                        // comes back as the first character of the first line.
                        next.removeFirst(1);
                    }
                    firstLine = 0;
                }
                if (next.length() > 0) {
                    boolean continued;
                    // "list=a,\" followed by "b" gives "list=a,b". An empty following line comes
                    // back null and leaves the backslash in place, so the loop reads on past it.
                    do {
                        int lastIndexOf;
                        if (next.lastIndexOf('\\') == (lastIndexOf = next.length() - 1)) {
                            continued = true;
                        } else {
                            continued = false;
                        }
                        TextBuffer continuation;
                        // Only a line ending in '\\' takes in the next one.
                        if (continued && (continuation = this.readLine(inputStreamReader, detectEncoding)) != null) {
                            next.delete(lastIndexOf, 1);
                            next.append(continuation);
                            continuation.release();
                        }
                    } while (continued && !this.endOfFile);
                }
                // Lines starting with '#' are only counted, as are lines left empty once readLine
                // has cut everything from "//" onward.
                if (next.length() == 0 || next.charAt(0) == '#') {
                    ++this.commentCount;
                    next.release();
                } else {
                    // Substitute {key} references with already loaded values
                    boolean substituted;
                    do {
                        // Only the first '{' and the first '}' are looked at. The loop stops at
                        // the first key not loaded yet, so any later references stay as written.
                        final int openBrace = next.indexOf('{');
                        final int closeBrace = next.indexOf('}');
                        if (openBrace != -1 && closeBrace != -1 && openBrace < closeBrace) {
                            // substring takes a start and a length: in "p={root}/x" the braces at
                            // 2 and 7 give start 3 and length 4, which is "root".
                            final TextBuffer refKey;
                            (refKey = next.substring(openBrace + 1, closeBrace - openBrace - 1)).trim();
                            final TextBuffer refValue;
                            // Only keys from earlier lines can be found, because stored record
                            // values are applied after the whole resource is read.
                            if ((refValue = (TextBuffer) this.get(refKey)) != null) {
                                final TextBuffer reference = next.substring(openBrace, closeBrace - openBrace + 1);
                                next.replace(reference, refValue);
                                reference.release();
                                refKey.release();
                                substituted = true;
                            } else {
                                refKey.release();
                                substituted = false;
                            }
                        } else {
                            substituted = false;
                        }
                    } while (substituted);
                    final TextBuffer key = TextBuffer.create();
                    final TextBuffer value = TextBuffer.create();
                    KeyFactory.split(next, this.separator, key, value);
                    // When a key repeats, the later line's value wins.
                    this.replaceEntry(key, value);
                    next.release();
                }
            }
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
        // Stored records come last, so they override resource values; the listener is still set
        // and reports keys that exist only in the store.
        if (withStored) {
            try {
                RecordStore open = null;
                try {
                    // Opened without creating it, so loading never creates a store.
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
                        final TextBuffer key = TextBuffer.create();
                        final TextBuffer value = TextBuffer.create();
                        KeyFactory.split(recordText, this.separator, key, value);
                        this.replaceEntry(key, value);
                        recordText.release();
                    }
                    open.closeRecordStore();
                }
            } catch (RecordStoreException ex6) {
                ex6.printStackTrace();
            }
        }
        // Cleared so that later put calls, such as those from setEntryValue, do not notify.
        this.listener = null;
        return true;
    }

    /**
     * Compares each record's key (its text after the header, up to the separator) with the key.
     * Returns the record id, or -1 when nothing matches or the store fails.
     */
    private int findRecord(final RecordStore recordStore, final TextBuffer key) {
        try {
            final RecordEnumeration enumerateRecords = recordStore.enumerateRecords(null, null, false);
            while (enumerateRecords.hasNextElement()) {
                final int nextRecordId = enumerateRecords.nextRecordId();
                final TextBuffer recordKey;
                decodeRecordHeader(recordKey = TextBuffer.create(new String(recordStore.getRecord(nextRecordId))));
                // The whole "key=value" text never equals the key: compare only the key part.
                recordKey.truncate(recordKey.indexOf(this.separator));
                // Compares with the key's string form; records are scanned in enumeration order
                // and the first match wins.
                final int compareTo = recordKey.compareTo(key.toString());
                recordKey.release();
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
     * Does nothing for an unknown key. The entry goes through the shared valueEditor and its
     * result replaces the entry; because the key exists, replaceEntry releases the old value and
     * the new key buffer.
     */
    public final void setEntryValue(final String key, final String attribute, final String value) {
        final TextBuffer entry;
        if ((entry = this.getEntry(key)) == null) {
            return;
        }
        PropertyStore.valueEditor.load(entry);
        PropertyStore.valueEditor.set(attribute, value);
        this.replaceEntry(TextBuffer.create(key), PropertyStore.valueEditor.result());
        PropertyStore.valueEditor.clear();
    }

    /**
     * False for an unknown key; otherwise it is the editor's matches result for the attribute, and
     * the editor is cleared again before returning.
     */
    public final boolean matchesValue(final String key, final String attribute) {
        final TextBuffer entry;
        if ((entry = this.getEntry(key)) == null) {
            return false;
        }
        PropertyStore.valueEditor.load(entry);
        final boolean matches = PropertyStore.valueEditor.matches(attribute, false);
        PropertyStore.valueEditor.clear();
        return matches;
    }

    /**
     * The name is AppInfo.name, then ':', then the resource file name without directory or
     * extension. A 26-character name loses 3 characters from each end to reach 20.
     */
    private String storeName() {
        final TextBuffer name;
        (name = TextBuffer.create(AppInfo.name)).append(':');
        final TextBuffer fileName;
        int slash;
        // With a name X, the path "/res/conf.txt" gives "X:conf".
        if ((slash = (fileName = TextBuffer.create(this.resourcePath)).lastIndexOf('/')) != -1) {
            fileName.removeFirst(slash + 1);
        }
        int dot;
        if ((dot = fileName.lastIndexOf('.')) != -1) {
            fileName.removeLast(fileName.length() - dot);
        }
        name.append(fileName);
        // Keep the record store name within 20 characters
        final int length;
        // For 23 characters the excess is 3, so 1 character goes from the front and 2 from the
        // end.
        if ((length = name.length()) > 20) {
            final int excess = length - 20;
            name.removeFirst(excess >> 1);
            name.removeLast(excess - (excess >> 1));
        }
        final String string = name.toString();
        fileName.release();
        name.release();
        return string;
    }

    // 0: no byte order mark, 1: UTF-16LE, 2: UTF-16BE, 3: UTF-8
    private static int detectEncoding(final InputStream inputStream) {
        int encoding = 0;
        try {
            // reset puts these bytes back, so the reader still sees any byte order mark.
            inputStream.mark(4);
            final byte[] array = new byte[3];
            final int read;
            if ((read = inputStream.read(array)) >= 2) {
                // The comparisons use signed bytes: -1 and -2 are 0xFF and 0xFE, and -17, -69 and
                // -65 are 0xEF, 0xBB and 0xBF.
                if (array[0] == -1 && array[1] == -2) {
                    encoding = 1;
                } else if (array[0] == -2 && array[1] == -1) {
                    encoding = 2;
                }
            }
            if (read >= 3 && array[0] == -17 && array[1] == -69 && array[2] == -65) {
                encoding = 3;
            }
            inputStream.reset();
        } catch (IOException ex) {
        }
        return encoding;
    }

    /**
     * Reads up to '\r', '\n' or the end of input and keeps neither terminator, so "\r\n" produces
     * an extra empty line that comes back as null. endOfFile is reset on each call.
     */
    private TextBuffer readLine(final InputStreamReader inputStreamReader, final int encoding) {
        final TextBuffer line = TextBuffer.create(256);
        try {
            this.endOfFile = false;
            if (encoding == 0 || encoding == 3) {
                while (true) {
                    final int read;
                    if ((read = inputStreamReader.read()) == -1) {
                        this.endOfFile = true;
                        break;
                    }
                    final char c;
                    if ((c = (char) read) == '\r') {
                        break;
                    }
                    if (c == '\n') {
                        break;
                    }
                    line.append(c);
                }
            } else {
                // UTF-16 takes two reads per character. The pair is swapped for little-endian so
                // that high always holds the high byte.
                final boolean bigEndian = encoding == 2;
                while (true) {
                    int high = inputStreamReader.read();
                    int low = inputStreamReader.read();
                    if (high == -1 || low == -1) {
                        this.endOfFile = true;
                        break;
                    }
                    if (!bigEndian) {
                        final int swap = high;
                        high = low;
                        low = swap;
                    }
                    // Little-endian bytes 0x41, 0x00 are swapped to high 0x00 and low 0x41, giving
                    // 'A'.
                    final char c = (char) (high << 8 | low);
                    if (c == '\r') {
                        break;
                    }
                    if (c == '\n') {
                        break;
                    }
                    line.append((char) (high << 8 | low));
                }
            }
            // The line is released before null is returned; this check runs before comment
            // removal, so a line holding only "// x" comes back empty but not null.
            if (line.length() == 0) {
                line.release();
                return null;
            }
            final int comment;
            if ((comment = line.indexOf("//", 0)) != -1) {
                line.truncate(comment);
            }
            line.trim();
            return line;
        } catch (IOException ex) {
            ex.printStackTrace();
            return line;
        }
    }

    // Strips the 8-character record header and hands it to AppInfo
    private static void decodeRecordHeader(final TextBuffer record) {
        // Requires at least 8 characters; the header text and the remaining key=value text both go
        // to AppInfo.setId.
        final TextBuffer header = record.substring(0, 8);
        record.removeFirst(8);
        AppInfo.setId(record, header.toString());
        header.release();
    }
}
