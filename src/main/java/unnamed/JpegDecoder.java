/*
 * Decodes a baseline JPEG stream and writes the picture row by row to the target. decode walks the
 * markers in order: DQT and DHT store tables, DRI sets the restart interval, the frame header
 * builds the components and sizes their sample planes, and each SOS scan runs Huffman decoding,
 * dequantisation and the IDCT into those planes. When EOI arrives, writePixels samples the planes
 * and converts YCbCr to ARGB. The BitStream's marker field is shared state: a marker the bit
 * reader meets inside entropy-coded data is kept there and used by the marker loop or the restart
 * handling.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes baseline JPEG: Huffman coding, 8-bit samples, one (grey) or three (YCbCr) components
 * with any sampling factors, interleaved or not, and restart markers. Subsampled components are
 * widened by repeating samples.
 */
public final class JpegDecoder {
    // zigzag position to row-major index
    private static final int[] ZIGZAG = {
            0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
            12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
            35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
            58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };
    // IDCT basis: COSINES[x * 8 + u] = C(u) / 2 * cos((2x + 1) u pi / 16), scaled by 4096
    private static final int[] COSINES = new int[64];

    static {
        // Example: x=0, u=0 gives sqrt(0.5)/2 * 4096 = 1448.15, rounded to 1448.
        for (int x = 0; x < 8; x++) {
            for (int u = 0; u < 8; u++) {
                final double c = (u == 0) ? Math.sqrt(0.5) : 1.0;
                COSINES[x * 8 + u] = (int) Math.floor(c / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16) * 4096 + 0.5);
            }
        }
    }

    /**
     * Holds the entropy-coder bit state, plus any marker found while reading bits (-1 when none).
     */
    private final BitStream bits = new BitStream();
    /**
     * Indexed by the table destination 0-3; entries stay in zigzag order, as read.
     */
    private final int[][] quantTables = new int[4][];
    // tables 0-3 are DC, 4-7 AC: code counts by length 1-16, and the symbols in code order
    private final int[][] huffmanCounts = new int[8][];
    private final int[][] huffmanSymbols = new int[8][];
    private final int[] coefficients = new int[64];
    private final int[] rows = new int[64];
    private InputStream in;
    private HuffmanTable frame;
    /**
     * The largest sampling factors; they set the MCU size (8*maxH by 8*maxV pixels) and the
     * upsampling ratio.
     */
    private int maxH;
    private int maxV;
    /**
     * The number of MCUs between restart markers; 0 means there are none.
     */
    private int restartInterval;

    public final void decode(final InputStream in, final JpegImageTarget target) throws IOException {
        this.in = in;
        final BitStream bs = this.bits;
        // The stream has to open with the SOI marker FFD8.
        if (BitStream.readValue(bs, in) != 0xFFD8) {
            throw new IOException("not a JPEG");
        }
        while (true) {
            // Uses a marker the bit reader stopped at during the last scan first, before searching
            // the stream for the next one.
            final int marker = (bs.marker >= 0) ? bs.marker : this.nextMarker();
            bs.marker = -1;
            if (marker == 0xD9) {
                break;
            } else if (marker == 0xC0 || marker == 0xC1) {
                this.frame = new HuffmanTable(bs);
                this.frame.readTable(in, 0);
                this.startFrame();
            } else if (marker == 0xC4) {
                this.readHuffmanTables();
            } else if (marker == 0xDB) {
                this.readQuantTables();
            } else if (marker == 0xDD) {
                // DRI: the 16-bit length is skipped and then the interval is read.
                BitStream.readValue(bs, in);
                this.restartInterval = BitStream.readValue(bs, in);
            } else if (marker == 0xDA) {
                final SymbolTable scan = new SymbolTable(bs);
                scan.readHeader(in);
                this.decodeScan(scan);
            } else if (marker > 0xC1 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                throw new IOException("not a baseline JPEG");
            } else {
                // The segment length counts its own two bytes; the rest (APPn, COM and so on) is
                // skipped a byte at a time.
                for (int n = BitStream.readValue(bs, in) - 2; n > 0; n--) {
                    BitStream.readCode(bs, in);
                }
            }
        }
        // only a picture decoded to its end reaches the target
        target.setSize(this.frame.width, this.frame.height);
        this.writePixels(target);
        // The input stream is closed only after a full decode.
        in.close();
    }

    private int nextMarker() throws IOException {
        // Skips to an FF byte, then past any FF fill bytes; the byte after them is the marker
        // code, so FF FF D9 gives D9.
        int b = BitStream.readCode(this.bits, this.in);
        while (b != 0xFF) {
            b = BitStream.readCode(this.bits, this.in);
        }
        while (b == 0xFF) {
            b = BitStream.readCode(this.bits, this.in);
        }
        return b;
    }

    private void readQuantTables() throws IOException {
        final BitStream bs = this.bits;
        int left = BitStream.readValue(bs, this.in) - 2;
        while (left > 0) {
            final int info = BitStream.readCode(bs, this.in);
            final int[] table = new int[64];
            for (int k = 0; k < 64; k++) {
                // A precision nibble of 0 means 8-bit entries and anything else means 16-bit, so
                // one table uses 1 + 64 or 1 + 128 bytes of the segment.
                table[k] = (info >> 4 == 0) ? BitStream.readCode(bs, this.in) : BitStream.readValue(bs, this.in);
            }
            this.quantTables[info & 3] = table;
            left -= (info >> 4 == 0) ? 65 : 129;
        }
    }

    private void readHuffmanTables() throws IOException {
        final BitStream bs = this.bits;
        int left = BitStream.readValue(bs, this.in) - 2;
        while (left > 0) {
            final int info = BitStream.readCode(bs, this.in);
            // counts[0] is left unused, so a code length indexes the array directly.
            final int[] counts = new int[17];
            int total = 0;
            for (int len = 1; len <= 16; len++) {
                total += counts[len] = BitStream.readCode(bs, this.in);
            }
            final int[] symbols = new int[total];
            for (int i = 0; i < total; i++) {
                symbols[i] = BitStream.readCode(bs, this.in);
            }
            // Example: info 0x11 (an AC table, destination 1) gives id 5.
            final int id = (info >> 4) * 4 + (info & 3);
            this.huffmanCounts[id] = counts;
            this.huffmanSymbols[id] = symbols;
            // One class/destination byte, 16 counts and the symbols.
            left -= 17 + total;
        }
    }

    /** Gives every component room for whole MCUs. */
    private void startFrame() {
        final HuffmanNode[] nodes = this.frame.nodes;
        this.maxH = 1;
        this.maxV = 1;
        for (int i = 0; i < nodes.length; i++) {
            this.maxH = Math.max(this.maxH, nodes[i].hSampling);
            this.maxV = Math.max(this.maxV, nodes[i].vSampling);
        }
        // Example: width 100 with maxH 2 gives 16-pixel MCUs, so (100+15)/16 = 7 across, and a
        // component with h=1 gets stride 56.
        final int mcusX = (this.frame.width + 8 * this.maxH - 1) / (8 * this.maxH);
        final int mcusY = (this.frame.height + 8 * this.maxV - 1) / (8 * this.maxV);
        for (int i = 0; i < nodes.length; i++) {
            final HuffmanNode c = nodes[i];
            c.stride = mcusX * c.hSampling * 8;
            // Planes cover whole MCUs, so blocks on the right and bottom edges are written in full
            // past the picture.
            c.samples = new byte[c.stride * mcusY * c.vSampling * 8];
        }
    }

    private void decodeScan(final SymbolTable scan) throws IOException {
        final int count = scan.count;
        final HuffmanNode[] components = new HuffmanNode[count];
        for (int i = 0; i < count; i++) {
            // Component ids index the frame's node array directly.
            components[i] = this.frame.nodes[scan.entries[i].componentId];
            // DC prediction starts from 0 at each scan.
            components[i].predictor = 0;
        }
        this.bits.reset();
        // A scan of one component covers just its own blocks, one block an MCU.
        int mcusX = (this.frame.width + 8 * this.maxH - 1) / (8 * this.maxH);
        int mcusY = (this.frame.height + 8 * this.maxV - 1) / (8 * this.maxV);
        if (count == 1) {
            final HuffmanNode c = components[0];
            // Example: width 100, maxH 2 and chroma h=1 give ceil(100/2) = 50 samples, so (50+7)/8
            // = 7 blocks across.
            mcusX = ((this.frame.width * c.hSampling + this.maxH - 1) / this.maxH + 7) / 8;
            mcusY = ((this.frame.height * c.vSampling + this.maxV - 1) / this.maxV + 7) / 8;
        }
        for (int mcu = 0; mcu < mcusX * mcusY; mcu++) {
            // Every restartInterval MCUs the bit buffer is dropped, the RSTn marker is taken from
            // bs.marker or searched for, and every DC predictor goes back to 0.
            if (this.restartInterval > 0 && mcu > 0 && mcu % this.restartInterval == 0) {
                this.bits.reset();
                if (this.bits.marker < 0) {
                    this.nextMarker();
                }
                this.bits.marker = -1;
                for (int i = 0; i < count; i++) {
                    components[i].predictor = 0;
                }
            }
            final int mx = mcu % mcusX;
            final int my = mcu / mcusX;
            for (int i = 0; i < count; i++) {
                final HuffmanNode c = components[i];
                // A scan with one component decodes one block per MCU, whatever its sampling
                // factors.
                final int h = (count == 1) ? 1 : c.hSampling;
                final int v = (count == 1) ? 1 : c.vSampling;
                for (int by = 0; by < v; by++) {
                    for (int bx = 0; bx < h; bx++) {
                        this.decodeBlock(c, scan.entries[i]);
                        // The block lands (my*v+by)*8 lines down and (mx*h+bx)*8 samples across in
                        // the component plane.
                        this.inverseDct(c, ((my * v + by) * 8) * c.stride + (mx * h + bx) * 8);
                    }
                }
            }
        }
    }

    private void decodeBlock(final HuffmanNode c, final CodeEntry entry) throws IOException {
        final int[] block = this.coefficients;
        final int[] quant = this.quantTables[c.quantTable];
        for (int k = 0; k < 64; k++) {
            block[k] = 0;
        }
        // The DC symbol is the bit size of the difference; the difference is added to the
        // component's running predictor.
        final int size = this.decodeHuffman(entry.dcTable);
        c.predictor += this.extend(size);
        block[0] = c.predictor * quant[0];
        for (int k = 1; k < 64; k++) {
            // AC tables are ids 4-7; rs holds the zero run in its high nibble and the value's size
            // in its low nibble.
            final int rs = this.decodeHuffman(4 + entry.acTable);
            if ((rs & 15) == 0) {
                // 0xF0 skips 16 zeros (15 here plus the loop's own step); any other value with
                // size 0, such as 0x00, ends the block.
                if (rs != 0xF0) {
                    break;
                }
                k += 15;
            } else {
                k += rs >> 4;
                // k counts in zigzag order, which matches the stored quant table; ZIGZAG places
                // the value in row-major order for the IDCT.
                block[ZIGZAG[k]] = this.extend(rs & 15) * quant[k];
            }
        }
    }

    private int decodeHuffman(final int table) throws IOException {
        final int[] counts = this.huffmanCounts[table];
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len <= 16; len++) {
            // Canonical decoding adds one bit per length: first is the first code of this length
            // and index is its first symbol; with counts[1]=0 and counts[2]=1, the bits 00 give
            // symbols[0].
            code |= this.bits.readBit(this.in);
            if (code - first < counts[len]) {
                return this.huffmanSymbols[table][index + code - first];
            }
            index += counts[len];
            first = (first + counts[len]) << 1;
            code <<= 1;
        }
        throw new IOException("bad Huffman code");
    }

    /** Reads a size-bit value and gives it its sign: the lower half of the range is negative. */
    private int extend(final int size) throws IOException {
        if (size == 0) {
            return 0;
        }
        final int value = this.bits.readBits(this.in, size);
        // Example: size 3 with bits 010 gives 2, below 4, so 2 - 8 + 1 = -5.
        return (value < 1 << (size - 1)) ? value - (1 << size) + 1 : value;
    }

    /** Two passes of the 8-point IDCT, rows then columns, into the component's samples. */
    private void inverseDct(final HuffmanNode c, final int offset) {
        final int[] block = this.coefficients;
        final int[] rows = this.rows;
        for (int v = 0; v < 8; v++) {
            for (int x = 0; x < 8; x++) {
                int sum = 0;
                for (int u = 0; u < 8; u++) {
                    // Coefficients times cosines scaled by 4096 (2^12); dropping 9 bits leaves the
                    // row results scaled by 8.
                    sum += COSINES[x * 8 + u] * block[v * 8 + u];
                }
                // three more bits kept for the second pass
                rows[v * 8 + x] = (sum + 256) >> 9;
            }
        }
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int sum = 0;
                for (int v = 0; v < 8; v++) {
                    sum += COSINES[y * 8 + v] * rows[v * 8 + x];
                }
                // The second pass multiplies by 4096 again, so the total scale is 2^15; rounding,
                // the +128 level shift and clamping to 0-255 follow.
                final int sample = ((sum + 16384) >> 15) + 128;
                c.samples[offset + y * c.stride + x] = (byte) ((sample < 0) ? 0 : (sample > 255) ? 255 : sample);
            }
        }
    }

    private void writePixels(final JpegImageTarget target) {
        final int width = this.frame.width;
        final int[] argb = new int[width];
        HuffmanNode luma = null;
        HuffmanNode blue = null;
        HuffmanNode red = null;
        // components in frame order; ids are used as indices, so one slot stays unused
        final HuffmanNode[] nodes = this.frame.nodes;
        for (int i = 0; i < nodes.length; i++) {
            // Slots with a zero horizontal factor are skipped; the first remaining component is
            // taken as Y, the second as Cb, the third as Cr.
            if (nodes[i].hSampling == 0) {
                continue;
            }
            if (luma == null) {
                luma = nodes[i];
            } else if (blue == null) {
                blue = nodes[i];
            } else {
                red = nodes[i];
            }
        }
        for (int y = 0; y < this.frame.height; y++) {
            for (int x = 0; x < width; x++) {
                final int l = this.sample(luma, x, y);
                // A picture with fewer than three components is written as grey from its first
                // one.
                if (red == null) {
                    argb[x] = 0xFF000000 | l * 0x10101;
                    continue;
                }
                final int cb = this.sample(blue, x, y) - 128;
                final int cr = this.sample(red, x, y) - 128;
                // JFIF YCbCr to RGB, in 16.16 fixed point
                final int r = l + ((91881 * cr + 32768) >> 16);
                final int g = l - ((22554 * cb + 46802 * cr + 32768) >> 16);
                final int b = l + ((116130 * cb + 32768) >> 16);
                argb[x] = 0xFF000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
            }
            target.setRow(y, argb);
        }
    }

    private int sample(final HuffmanNode c, final int x, final int y) {
        // The nearest sample is taken by scaling the coordinates: with h=1 and maxH=2, x=7 reads
        // column 3.
        return c.samples[(y * c.vSampling / this.maxV) * c.stride + x * c.hSampling / this.maxH] & 0xFF;
    }

    private static int clamp(final int value) {
        return (value < 0) ? 0 : (value > 255) ? 255 : value;
    }
}
