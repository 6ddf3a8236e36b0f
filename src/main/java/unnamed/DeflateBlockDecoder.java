/*
 * Decodes the code-length part of a DEFLATE dynamic Huffman block header. It reads the
 * literal/length, distance and code-length counts, then the 3-bit lengths of the code-length
 * alphabet, then the run-length coded list of literal and distance code lengths. The work is a
 * resumable state machine kept in state, so decode can be called again when more input arrives and
 * goes on from where it stopped. After decode returns true, getLiterals and getDistances split the
 * collected lengths into two Huffman trees.
 */
package unnamed;

final class DeflateBlockDecoder {
    private int literalCount;
    private int distanceCount;
    private int codeLengthCount;
    private byte[] codeLengths;
    /**
     * Step to resume at, 0 to 5; the cases fall through, so a fresh call runs them in order.
     */
    private int state;
    private int outPos;
    private int totalLength;
    private int repeatCode;
    private byte[] output;
    /**
     * Length that code 16 repeats; codes 17 and 18 set it to 0.
     */
    private byte lastLength;
    /**
     * Order in which the 3-bit code-length lengths arrive, so the first value read belongs to
     * symbol 16.
     */
    private static final int[] codeLengthOrder;
    /**
     * Indexed by code minus 16: code 16 repeats the previous length 3 to 6 times using 2 extra
     * bits, 17 writes 3 to 10 zeros using 3 bits, and 18 writes 11 to 138 zeros using 7 bits.
     */
    private static final int[] repeatBase;
    private static final int[] repeatExtra;
    private HuffmanTree codeTree;

    static {
        codeLengthOrder = new int[]{
                16, 17, 18, 0, 8, 7, 9, 6, 10, 5,
                11, 4, 12, 3, 13, 2, 14, 1, 15
        };
        repeatBase = new int[]{3, 3, 11};
        repeatExtra = new int[]{2, 3, 7};
    }

    public DeflateBlockDecoder() {
        this.literalCount = 0;
        this.distanceCount = 0;
        this.codeLengthCount = 0;
        this.state = 0;
        this.outPos = 0;
        this.totalLength = 0;
        this.repeatCode = 0;
        this.lastLength = 0;
    }

    // Resumable: returns false when more input is needed, true once all code lengths are read
    public final boolean decode(final BitReader bitReader) throws DataFormatException {
        while (true) {
            switch (this.state) {
                case 0: {
                    // Each field is read with readBits and consumed with skipBits only after a
                    // non-negative result, so returning false leaves state at this step for the
                    // next call.
                    if ((this.literalCount = bitReader.readBits(5)) < 0) {
                        return false;
                    }
                    // An HLIT value of 29 gives 286 literal/length codes.
                    this.literalCount += 257;
                    bitReader.skipBits(5);
                    this.state = 1;
                }
                case 1: {
                    if ((this.distanceCount = bitReader.readBits(5)) < 0) {
                        return false;
                    }
                    // An HDIST value of 0 still means one distance code.
                    this.distanceCount++;
                    bitReader.skipBits(5);
                    this.totalLength = this.literalCount + this.distanceCount;
                    this.output = new byte[this.totalLength];
                    this.state = 2;
                }
                case 2: {
                    if ((this.codeLengthCount = bitReader.readBits(4)) < 0) {
                        return false;
                    }
                    // Adds 4, so 4 to 19 lengths are read; entries of the 19 that are not read
                    // stay 0 in the new array.
                    this.codeLengthCount += 4;
                    bitReader.skipBits(4);
                    this.codeLengths = new byte[19];
                    this.outPos = 0;
                    this.state = 3;
                }
                case 3: {
                    while (this.outPos < this.codeLengthCount) {
                        int bits;
                        if ((bits = bitReader.readBits(3)) < 0) {
                            return false;
                        }
                        bitReader.skipBits(3);
                        this.codeLengths[DeflateBlockDecoder.codeLengthOrder[this.outPos]] = (byte) bits;
                        ++this.outPos;
                    }
                    this.codeTree = new HuffmanTree(this.codeLengths);
                    this.codeLengths = null;
                    this.outPos = 0;
                    this.state = 4;
                }
                case 4: {
                    int value;
                    // The mask keeps only values 0 to 15, which are plain lengths, inside this
                    // loop; negative results and repeat codes 16 to 18 leave it.
                    while (((value = this.codeTree.decode(bitReader)) & 0xFFFFFFF0) == 0x0) {
                        this.lastLength = (this.output[this.outPos++] = (byte) value);
                        if (this.outPos == this.totalLength) {
                            return true;
                        }
                    }
                    // Returning here keeps state 4, so the next call decodes this symbol again.
                    if (value < 0) {
                        return false;
                    }
                    if (value >= 17) {
                        this.lastLength = 0;
                    } else if (this.outPos == 0) {
                        throw new DataFormatException();
                    }
                    this.repeatCode = value - 16;
                    this.state = 5;
                }
                case 5: {
                    int bits;
                    if ((bits = bitReader.readBits(DeflateBlockDecoder.repeatExtra[this.repeatCode])) < 0) {
                        return false;
                    }
                    bitReader.skipBits(DeflateBlockDecoder.repeatExtra[this.repeatCode]);
                    int i;
                    // Code 18 with extra bits 127 gives 11 + 127 = 138 zeros. Runs may cross from
                    // literal into distance lengths because both share output, but a run past
                    // totalLength is rejected.
                    if ((i = bits + DeflateBlockDecoder.repeatBase[this.repeatCode]) + this.outPos > this.totalLength) {
                        throw new DataFormatException();
                    }
                    while (i-- > 0) {
                        this.output[this.outPos++] = this.lastLength;
                    }
                    if (this.outPos == this.totalLength) {
                        return true;
                    }
                    // Back to state 4 to decode the next symbol.
                    this.state = 4;
                    break;
                }
            }
        }
    }

    /**
     * Valid only after decode has returned true; the first literalCount lengths form the
     * literal/length tree.
     */
    public final HuffmanTree getLiterals() throws DataFormatException {
        final byte[] array = new byte[this.literalCount];
        System.arraycopy(this.output, 0, array, 0, this.literalCount);
        return new HuffmanTree(array);
    }

    /**
     * Uses the distanceCount lengths that follow the literal lengths.
     */
    public final HuffmanTree getDistances() throws DataFormatException {
        final byte[] array = new byte[this.distanceCount];
        System.arraycopy(this.output, this.literalCount, array, 0, this.distanceCount);
        return new HuffmanTree(array);
    }
}
