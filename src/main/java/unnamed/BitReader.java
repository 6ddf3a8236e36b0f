package unnamed;

/**
 * Hands out the bits of DEFLATE data, least significant bit first. Input arrives in pieces through
 * setInput; bits not yet used are kept across pieces, so a reader can stop when the input runs
 * short and go on when the next piece arrives.
 */
final class BitReader {
    private byte[] input;
    private int pos;
    private int end;
    private int bits;
    private int bitCount;

    /** The previous piece must be used up, which it is once readBits has returned a negative value. */
    final void setInput(final byte[] input, final int offset, final int length) {
        this.input = input;
        this.pos = offset;
        this.end = offset + length;
    }

    /** The next n bits (n up to 16) without using them, or -1 when the input so far is too short. */
    final int readBits(final int n) {
        while (this.bitCount < n) {
            if (this.pos >= this.end) {
                return -1;
            }
            this.bits |= (this.input[this.pos++] & 0xFF) << this.bitCount;
            this.bitCount += 8;
        }
        return this.bits & ((1 << n) - 1);
    }

    final void skipBits(final int n) {
        this.bits >>>= n;
        this.bitCount -= n;
    }

    /** Drops the bits up to the next byte boundary. */
    final void alignToByte() {
        this.skipBits(this.bitCount & 7);
    }
}
