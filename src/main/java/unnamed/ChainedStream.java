/*
 * Reads a chunked byte stream in which, after an initial signature, each chunk is a 4-byte
 * big-endian length, a 4-byte type, that many data bytes and a 4-byte trailer. A root instance
 * owns the source and the state of the current chunk. Another instance can be linked to it, and
 * readNext on either one walks to the root, reads chunk headers and hands each chunk to the linked
 * instance's decode. That decoder pulls data through read and checks getHeader and getChunkLength,
 * and all three work on the root's state. readNext reads a chunk header straight away, so
 * verifySignature has to consume the signature before the first readNext.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class ChainedStream {
    private InputStream source;
    private byte[] signature;
    private boolean eof;
    private int chunkLength;
    private byte[] header;
    private byte[] trailer;
    /**
     * Data bytes of the current chunk not yet read or skipped; when it equals a nonzero
     * chunkLength, the chunk has not been touched yet.
     */
    private int remaining;
    /**
     * Set when decode returns 2; the next readNext skips the rest of the chunk and its trailer
     * then, unless none of the chunk was read.
     */
    private boolean skipPending;
    /**
     * For a root, head is the instance itself; for a linked instance it is the root. next is the
     * linked instance, or this when none is linked.
     */
    private ChainedStream head;
    private ChainedStream next;

    protected ChainedStream(final InputStream source, final byte[] signature) {
        this.init();
        this.source = source;
        this.signature = signature;
    }

    /**
     * source stays null because a linked instance reads through its owner's source. If the owner
     * is itself linked, link returns at once and this instance stays a standalone root.
     */
    protected ChainedStream(final ChainedStream owner, final byte[] signature) {
        this.init();
        owner.link(this);
        this.signature = signature;
    }

    private void init() {
        this.signature = null;
        this.eof = false;
        this.chunkLength = 0;
        this.header = new byte[4];
        this.trailer = new byte[4];
        this.remaining = 0;
        this.skipPending = false;
        this.head = this;
        this.next = this;
    }

    /**
     * Only a root can link. A new link replaces the old one, and unlink first points the old
     * instance's head back at itself.
     */
    protected final void link(final ChainedStream next) {
        if (this.head != this) {
            return;
        }
        if (this.next != this) {
            this.unlink();
        }
        next.head = this;
        this.next = next;
    }

    protected final void unlink() {
        if (this.head != this) {
            return;
        }
        this.next.head = this.next;
        this.next = this;
    }

    public abstract int decode() throws IOException;

    /**
     * decode codes: 0 means the chunk is done, so its rest and trailer are skipped and the next
     * chunk is read; 1 does the same, marks the decoder finished and returns true; 2 returns true
     * and defers the skip; 3 stops and returns false; any other value returns true with the chunk
     * left open. Also returns false when no bytes are available or a header comes back short.
     */
    public final boolean readNext() throws IOException {
        ChainedStream head;
        // Follows head links up to the root, which is the instance whose head is itself.
        for (head = this; head.head != head; head = head.head) {
        }
        while (head.source.available() > 0) {
            if (head.skipPending) {
                // An untouched nonzero chunk is not skipped, and the check below does not read a
                // new header for it, so decode sees the same chunk again.
                if (head.remaining != head.chunkLength || head.chunkLength == 0) {
                    if (head.remaining > 0) {
                        head.source.skip(head.remaining);
                        head.remaining = 0;
                    }
                    head.source.skip(head.trailer.length);
                }
                head.skipPending = false;
            }
            // chunkLength starts at 0, so the first call always reads a header; after a 0 or 1
            // result, remaining is 0 and the next header is read.
            if (head.remaining != head.chunkLength || head.chunkLength == 0) {
                // Chunk header: 4-byte length followed by 4-byte type
                final byte[] lengthAndType = new byte[8];
                if (head.source.read(lengthAndType, 0, 8) < 8) {
                    return false;
                }
                // Length bytes 00 00 01 0A give 266 data bytes; the type bytes are kept in header
                // for getHeader.
                head.chunkLength = readInt(lengthAndType, 0);
                System.arraycopy(lengthAndType, 4, head.header, 0, head.header.length);
                head.remaining = head.chunkLength;
            }
            int decode;
            if ((decode = head.next.decode()) == 0 || decode == 1) {
                head.source.skip(head.remaining);
                head.remaining = 0;
                head.source.skip(head.trailer.length);
            }
            if (decode == 1) {
                head.next.eof = true;
            }
            if (decode == 2) {
                head.skipPending = true;
            }
            if (decode == 3) {
                break;
            }
            if (decode != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * On a mismatch the source is closed and set to null, so this instance has no source left to
     * read.
     */
    public final void verifySignature() throws IOException {
        if (!this.checkSignature(this.source)) {
            this.close();
        }
    }

    /**
     * Resets the chunk state as init does, but keeps signature and the links.
     */
    public final void close() throws IOException {
        this.source.close();
        this.source = null;
        this.eof = false;
        this.chunkLength = 0;
        this.header = new byte[4];
        this.trailer = new byte[4];
        this.remaining = 0;
        this.skipPending = false;
    }

    /**
     * True once decode has returned 1 for this instance, or when the root's source reports nothing
     * available.
     */
    public final boolean isFinished() throws IOException {
        return this.eof || this.head.source.available() <= 0;
    }

    protected final int getChunkLength() {
        return this.head.chunkLength;
    }

    protected final byte[] getHeader() {
        return this.head.header;
    }

    /**
     * Returns -1 when the root's source reports nothing available and 0 when the chunk is used up;
     * otherwise reads at most min(length, remaining) bytes. With remaining 10 and length 4 it
     * reads up to 4 and leaves 6, and a later request for 16 reads at most those 6.
     */
    protected final int read(final byte[] buffer, final int offset, final int length) throws IOException {
        if (this.head.source.available() <= 0) {
            return -1;
        }
        if (this.head.remaining <= 0) {
            return 0;
        }
        int count = (length < this.head.remaining) ? this.head.source.read(buffer, 0, length) : this.head.source.read(buffer, 0, this.head.remaining);
        if (count > 0) {
            this.head.remaining = this.head.remaining - count;
        }
        return count;
    }

    /**
     * Needs the whole signature from a single read call; a short read or any exception gives
     * false.
     */
    private boolean checkSignature(final InputStream inputStream) {
        final byte[] bytes = new byte[this.signature.length];
        try {
            if (inputStream.read(bytes, 0, this.signature.length) < this.signature.length) {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return regionEquals(bytes, 0, this.signature, 0, this.signature.length);
    }

    protected static boolean matchesMagic(final String magic, final byte[] type, final int offset) {
        return regionEquals(type, 0, magic.getBytes(), 0, 4);
    }

    private static boolean regionEquals(final byte[] left, final int leftOffset, final byte[] right, final int rightOffset, final int length) {
        for (int i = 0; i < length; ++i) {
            if (left[i + leftOffset] != right[i]) {
                return false;
            }
        }
        return true;
    }

    // Big-endian 32-bit integer
    public static int readInt(final byte[] bytes, final int offset) {
        // Bytes 00 00 01 02 give 258; a first byte of 0x80 or more gives a negative result.
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            value = (value << 8 | (bytes[i + offset] & 0xFF));
        }
        return value;
    }
}
