package unnamed;

/**
 * A canonical Huffman code as DEFLATE defines it, built from the code length of each symbol (0 for
 * symbols not used).
 */
final class HuffmanTree {
    private final int[] counts = new int[16];
    private final int[] symbols;

    HuffmanTree(final byte[] codeLengths) throws DataFormatException {
        final int n = codeLengths.length;
        for (int i = 0; i < n; i++) {
            this.counts[codeLengths[i]]++;
        }
        // Each length may use at most the codes the shorter lengths left free.
        int left = 1;
        final int[] offsets = new int[16];
        for (int len = 1; len < 16; len++) {
            left = (left << 1) - this.counts[len];
            if (left < 0) {
                throw new DataFormatException();
            }
            offsets[len] = (len == 1) ? 0 : offsets[len - 1] + this.counts[len - 1];
        }
        this.symbols = new int[n];
        for (int i = 0; i < n; i++) {
            if (codeLengths[i] != 0) {
                this.symbols[offsets[codeLengths[i]]++] = i;
            }
        }
    }

    /**
     * Reads one code bit by bit and returns its symbol, or -1 without using any bit when more input
     * is needed.
     */
    final int decode(final BitReader bitReader) throws DataFormatException {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len < 16; len++) {
            final int bits = bitReader.readBits(len);
            if (bits < 0) {
                return -1;
            }
            code |= bits >>> (len - 1);
            final int count = this.counts[len];
            if (code - first < count) {
                bitReader.skipBits(len);
                return this.symbols[index + code - first];
            }
            index += count;
            first = (first + count) << 1;
            code <<= 1;
        }
        throw new DataFormatException();
    }
}
