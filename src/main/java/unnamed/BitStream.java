package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The JPEG decoder's input: the bytes and 16-bit values of the marker segments, and the bits of
 * entropy-coded data, highest bit first, where 0xFF 0x00 stands for 0xFF and any other marker
 * ends the data.
 */
final class BitStream {
    // a marker met inside entropy-coded data and not yet handled, or -1
    int marker = -1;
    private int bits;
    private int bitCount;

    static int readCode(final BitStream bs, final InputStream in) throws IOException {
        final int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    static int readValue(final BitStream bs, final InputStream in) throws IOException {
        return readCode(bs, in) << 8 | readCode(bs, in);
    }

    /** Past a marker the data reads as zero bits. */
    final int readBit(final InputStream in) throws IOException {
        if (this.bitCount == 0) {
            this.bits = 0;
            if (this.marker < 0 && (this.bits = readCode(this, in)) == 0xFF) {
                final int next = readCode(this, in);
                if (next != 0) {
                    this.marker = next;
                    this.bits = 0;
                }
            }
            this.bitCount = 8;
        }
        return (this.bits >> --this.bitCount) & 1;
    }

    /** The next n bits as an unsigned value. */
    final int readBits(final InputStream in, int n) throws IOException {
        int value = 0;
        while (n-- > 0) {
            value = value << 1 | this.readBit(in);
        }
        return value;
    }

    /** Drops the rest of the current byte, as at a restart marker or a new scan. */
    final void reset() {
        this.bitCount = 0;
    }
}
