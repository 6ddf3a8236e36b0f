package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads length-prefixed chunks: a 4-byte big-endian length, a 4-byte type, the data, then a 4-byte
 * trailer. Only the head of a chain owns the source. A chunk's contents are parsed by the linked
 * next stream through decode().
 */
public abstract class ChainedStream {
    private InputStream source;
    private byte[] signature;
    private boolean eof;
    private int chunkLength;
    private byte[] header;
    private byte[] trailer;
    private int remaining;
    private boolean skipPending;
    private ChainedStream head;
    private ChainedStream next;

    protected ChainedStream(final InputStream source, final byte[] signature) {
        this.init();
        this.source = source;
        this.signature = signature;
    }

    protected ChainedStream(final ChainedStream chainedStream, final byte[] signature) {
        this.init();
        chainedStream.link(this);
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
     * Only a head can link, and linking replaces any stream linked before.
     */
    protected final void link(final ChainedStream chainedStream) {
        if (this.head != this) {
            return;
        }
        if (this.next != this) {
            this.unlink();
        }
        chainedStream.head = this;
        this.next = chainedStream;
    }

    protected final void unlink() {
        if (this.head != this) {
            return;
        }
        this.next.head = this.next;
        this.next = this;
    }

    public abstract int decode() throws IOException;

    public final boolean readNext() throws IOException {
        ChainedStream chainedStream;
        for (chainedStream = this; chainedStream.head != chainedStream; chainedStream = chainedStream.head) {
        }
        while (chainedStream.source.available() > 0) {
            if (chainedStream.skipPending) {
                // When remaining equals a nonzero chunkLength, the chunk's header has been read
                // but none of its data. Otherwise the chunk was touched or is empty, so its rest
                // and trailer are skipped.
                if (chainedStream.remaining != chainedStream.chunkLength || chainedStream.chunkLength == 0) {
                    if (chainedStream.remaining > 0) {
                        chainedStream.source.skip(chainedStream.remaining);
                        chainedStream.remaining = 0;
                    }
                    chainedStream.source.skip(chainedStream.trailer.length);
                }
                chainedStream.skipPending = false;
            }
            if (chainedStream.remaining != chainedStream.chunkLength || chainedStream.chunkLength == 0) {
                // Chunk header: 4-byte length followed by 4-byte type
                final byte[] array = new byte[8];
                int n;
                if ((n = chainedStream.source.read(array, 0, 8)) < 8) {
                    return false;
                }
                chainedStream.chunkLength = readInt(array, 0);
                System.arraycopy(array, 4, chainedStream.header, 0, chainedStream.header.length);
                chainedStream.remaining = chainedStream.chunkLength;
            }
            int decode;
            // decode() results: 0 finishes the chunk and continues, 1 also marks the decoder
            // ended, 2 defers the skip to the next call, 3 stops with false, and any other nonzero
            // value returns true.
            if ((decode = chainedStream.next.decode()) == 0 || decode == 1) {
                chainedStream.source.skip(chainedStream.remaining);
                chainedStream.remaining = 0;
                chainedStream.source.skip(chainedStream.trailer.length);
            }
            if (decode == 1) {
                chainedStream.next.eof = true;
            }
            if (decode == 2) {
                chainedStream.skipPending = true;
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
     * Reads the signature from the source and closes the stream when it does not match.
     */
    public final void finish() throws IOException {
        if (!this.checkSignature(this.source)) {
            this.close();
        }
    }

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

    public final boolean isFinished() throws IOException {
        // True once the decoder is marked ended or the head's source is drained.
        return this.eof || this.head.source.available() <= 0;
    }

    protected final int getChunkLength() {
        return this.head.chunkLength;
    }

    protected final byte[] getHeader() {
        return this.head.header;
    }

    /**
     * Returns -1 when the source is drained and 0 when the current chunk is used up. It never
     * reads past the chunk.
     */
    protected final int read(final byte[] array, final int n, final int n2) throws IOException {
        if (this.head.source.available() <= 0) {
            return -1;
        }
        if (this.head.remaining <= 0) {
            return 0;
        }
        int n3 = (n2 < this.head.remaining) ? this.head.source.read(array, 0, n2) : this.head.source.read(array, 0, this.head.remaining);
        if (n3 > 0) {
            final int n4 = this.head.remaining - n3;
            this.head.remaining = n4;
        }
        return n3;
    }

    private boolean checkSignature(final InputStream inputStream) {
        final byte[] array = new byte[this.signature.length];
        try {
            int n;
            if ((n = inputStream.read(array, 0, this.signature.length)) < this.signature.length) {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return regionEquals(array, 0, this.signature, 0, this.signature.length);
    }

    protected static boolean matchesMagic(final String s, final byte[] array, final int n) {
        return regionEquals(array, 0, s.getBytes(), 0, 4);
    }

    private static boolean regionEquals(final byte[] array, final int n, final byte[] array2, final int n2, final int n3) {
        for (int i = 0; i < n3; ++i) {
            if (array[i + n] != array2[i]) {
                return false;
            }
        }
        return true;
    }

    // Big-endian 32-bit integer
    public static int readInt(final byte[] array, final int n) {
        int n2 = 0;
        for (int i = 0; i < 4; ++i) {
            n2 = (n2 << 8 | (array[i + n] & 0xFF));
        }
        return n2;
    }
}
