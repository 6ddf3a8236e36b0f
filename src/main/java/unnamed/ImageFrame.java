/*
 * Decodes one PNG image from an MNG stream, one chunk per call to decode. IHDR sizes the buffer
 * that holds the inflated data, PLTE and tRNS fill in the colours and transparency, and each IDAT
 * is inflated into that buffer as it arrives. The inflater keeps its position in fields, so a zlib
 * stream split across several IDAT chunks carries on where it stopped. IHDR must come before any
 * IDAT, and PLTE before the tRNS of a palette image. toImage is meant to run after the data is
 * complete: it undoes the row filters in the buffer itself and then writes ARGB pixels.
 */
package unnamed;

import java.io.IOException;

/**
 * One PNG image inside an MNG stream, from IHDR to IEND. Its IDAT data is inflated chunk by chunk
 * as it arrives; toImage then undoes the PNG filters and writes the ARGB pixels. Interlaced (Adam7)
 * images are not read.
 */
final class ImageFrame extends ChainedStream {
    // samples per pixel for each PNG colour type
    private static final int[] CHANNELS = {1, 0, 3, 1, 2, 0, 4};
    /**
     * Length tables are indexed by the length symbol minus 257, distance tables by the distance
     * symbol; the static block fills both.
     */
    private static final int[] LENGTH_BASE = new int[29];
    private static final int[] LENGTH_EXTRA = new int[29];
    private static final int[] DISTANCE_BASE = new int[30];
    private static final int[] DISTANCE_EXTRA = new int[30];
    /**
     * The fixed-code trees are built on the first fixed block any frame meets, then shared by
     * every frame because they are static.
     */
    private static HuffmanTree fixedLiterals;
    private static HuffmanTree fixedDistances;

    static {
        // Each base follows the previous one by the range of its extra bits; length 258 stands alone.
        LENGTH_BASE[0] = 3;
        // Trace: lengths 3..10 need no extra bits, so LENGTH_BASE[9] = 11 + 2 = 13 after code 8
        // with one extra bit; distances 1..4 need none, then code 4 has one extra bit, so
        // DISTANCE_BASE[5] = 5 + 2 = 7.
        DISTANCE_BASE[0] = 1;
        // One loop covers both tables; the guards stop at the last length slot (28) and the last
        // distance slot (29).
        for (int i = 0; i < 30; i++) {
            if (i < 28) {
                LENGTH_EXTRA[i] = (i < 8) ? 0 : (i - 4) >> 2;
                LENGTH_BASE[i + 1] = LENGTH_BASE[i] + (1 << LENGTH_EXTRA[i]);
            }
            DISTANCE_EXTRA[i] = (i < 4) ? 0 : (i - 2) >> 1;
            if (i < 29) {
                DISTANCE_BASE[i + 1] = DISTANCE_BASE[i] + (1 << DISTANCE_EXTRA[i]);
            }
        }
        // The loop would give 227 + 32 = 259 here; code 285 means exactly 258, and
        // LENGTH_EXTRA[28] is never set, so it keeps 0 extra bits.
        LENGTH_BASE[28] = 258;
    }

    /**
     * Holds the IHDR fields, the palette, the inflated bytes and the write offset that the
     * inflater moves forward.
     */
    private final ImageInfo info = new ImageInfo();
    private final BitReader bitReader = new BitReader();
    /**
     * Each IDAT is handed to the inflater in pieces of at most this many bytes.
     */
    private final byte[] piece = new byte[1024];
    /**
     * Set by any tRNS chunk; toImage then marks the target as having alpha.
     */
    private boolean transparent;
    // the tRNS colour of a grey or truecolour image, -1 when there is none
    private int transparentKey = -1;
    // inflater: where it stopped and what it was doing
    private int state;
    private boolean lastBlock;
    /**
     * Bytes left in a stored block, or the match length waiting for its distance.
     */
    private int length;
    /**
     * The length symbol minus 257 in state 7, then the distance symbol in state 9.
     */
    private int code;
    private HuffmanTree literals;
    private HuffmanTree distances;
    /**
     * Only present while state 5 reads a dynamic block's code lengths.
     */
    private DeflateBlockDecoder blockDecoder;

    ImageFrame(final ChainedStream owner) {
        super(owner, null);
    }

    /**
     * Returns 1 only for IEND and 0 for every other chunk; chunk types not tested below are read
     * and dropped.
     */
    public final int decode() throws IOException {
        final byte[] type = this.getHeader();
        if (matchesMagic("IEND", type, 0)) {
            return 1;
        }
        if (matchesMagic("IDAT", type, 0)) {
            int n;
            // Reads until read gives no more bytes; each piece becomes the inflater's input.
            while ((n = this.read(this.piece, 0, this.piece.length)) > 0) {
                this.bitReader.setInput(this.piece, 0, n);
                try {
                    this.inflate();
                } catch (DataFormatException e) {
                    // Both corrupt codes and an invalid block type reach the caller as this
                    // IOException.
                    throw new IOException("bad IDAT data");
                }
            }
            return 0;
        }
        final ImageInfo info = this.info;
        // Every chunk but IDAT and IEND is read in full before it is looked at.
        final byte[] data = this.readChunk();
        if (matchesMagic("IHDR", type, 0)) {
            info.width = readInt(data, 0);
            info.height = readInt(data, 4);
            info.depth = data[8];
            info.colorType = data[9];
            info.compression = data[10];
            info.filter = data[11];
            info.interlace = data[12];
            // one filter byte before each row
            info.size = info.height * (1 + (info.width * CHANNELS[info.colorType] * info.depth + 7) / 8);
            info.data = new byte[info.size];
        } else if (matchesMagic("PLTE", type, 0)) {
            // Each entry is R, G, B plus an opaque alpha, which a later tRNS may replace.
            info.palette = new byte[data.length / 3][];
            for (int i = 0; i < info.palette.length; i++) {
                info.palette[i] = new byte[]{data[3 * i], data[3 * i + 1], data[3 * i + 2], (byte) 255};
            }
        } else if (matchesMagic("tRNS", type, 0)) {
            this.transparent = true;
            if (info.colorType == 3) {
                // Palette entries beyond the tRNS data keep alpha 255.
                for (int i = 0; i < data.length; i++) {
                    info.palette[i][3] = data[i];
                }
            } else if (info.colorType == 0) {
                // A grey key is one big-endian 16-bit sample; toImage compares it with the raw
                // sample before scaling.
                this.transparentKey = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
            } else {
                // Only the low byte of each 16-bit component is kept, packed as RGB so it can be
                // compared with the pixel before alpha is added.
                this.transparentKey = (data[1] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | (data[5] & 0xFF);
            }
        }
        return 0;
    }

    private byte[] readChunk() throws IOException {
        final int size = this.getChunkLength();
        final byte[] data = new byte[size];
        // The loop reads into the start of this buffer and copies each piece to data at done; if
        // the stream ends early, the rest of data stays zero.
        final byte[] buffer = new byte[size];
        int done = 0;
        int n;
        // read() fills its array from index 0
        while (done < size && (n = this.read(buffer, 0, size - done)) > 0) {
            System.arraycopy(buffer, 0, data, done, n);
            done += n;
        }
        return data;
    }

    /**
     * Runs the zlib stream on as far as the input given to bitReader reaches. Every state reads
     * its whole field before it moves on, so it can stop anywhere and go on with the next IDAT.
     */
    private void inflate() throws DataFormatException {
        // out is the whole image buffer, so back references copy from bytes already written there
        // and no separate window is needed.
        final BitReader in = this.bitReader;
        final byte[] out = this.info.data;
        int bits;
        while (true) {
            switch (this.state) {
                case 0: // zlib header
                    // The two-byte zlib header (CMF, FLG) is skipped unchecked once both bytes are
                    // present.
                    if (in.readBits(16) < 0) {
                        return;
                    }
                    in.skipBits(16);
                    this.state = 1;
                    break;
                case 1: // block header
                    // The low bit is BFINAL and the next two are BTYPE, which is what is left
                    // after the shift.
                    if ((bits = in.readBits(3)) < 0) {
                        return;
                    }
                    in.skipBits(3);
                    this.lastBlock = (bits & 1) != 0;
                    bits >>= 1;
                    if (bits == 0) {
                        // A stored block's LEN field begins on a byte boundary.
                        in.alignToByte();
                        this.state = 2;
                    } else if (bits == 1) {
                        if (fixedLiterals == null) {
                            final byte[] lengths = new byte[288];
                            for (int i = 0; i < 288; i++) {
                                // The fixed literal/length code: symbols 0-143 get 8 bits, 144-255
                                // get 9, 256-279 get 7 and 280-287 get 8.
                                lengths[i] = (byte) ((i < 144) ? 8 : (i < 256) ? 9 : (i < 280) ? 7 : 8);
                            }
                            fixedLiterals = new HuffmanTree(lengths);
                            final byte[] distanceLengths = new byte[30];
                            // The fixed distance code gives each of its 30 symbols 5 bits.
                            for (int i = 0; i < 30; i++) {
                                distanceLengths[i] = 5;
                            }
                            fixedDistances = new HuffmanTree(distanceLengths);
                        }
                        this.literals = fixedLiterals;
                        this.distances = fixedDistances;
                        this.state = 6;
                    } else if (bits == 2) {
                        // The decoder gets a fresh object for each dynamic block; state 5 calls it
                        // until it reports that the tables are complete.
                        this.blockDecoder = new DeflateBlockDecoder();
                        this.state = 5;
                    } else {
                        throw new DataFormatException();
                    }
                    break;
                case 2: // stored block: LEN, then NLEN which is not checked
                    if ((bits = in.readBits(16)) < 0) {
                        return;
                    }
                    in.skipBits(16);
                    // LEN is the number of raw bytes that follow.
                    this.length = bits;
                    this.state = 3;
                    break;
                case 3:
                    if (in.readBits(16) < 0) {
                        return;
                    }
                    in.skipBits(16);
                    this.state = 4;
                    break;
                case 4: // stored bytes
                    // length counts down one byte at a time, so input that ends in the middle of
                    // the bytes resumes at the next IDAT.
                    while (this.length > 0) {
                        if ((bits = in.readBits(8)) < 0) {
                            return;
                        }
                        in.skipBits(8);
                        out[this.info.offset++] = (byte) bits;
                        this.length--;
                    }
                    // After the last block the state goes past 9, so later input is ignored.
                    this.state = this.lastBlock ? 10 : 1;
                    break;
                case 5: // code lengths of a dynamic block
                    if (!this.blockDecoder.decode(in)) {
                        return;
                    }
                    this.literals = this.blockDecoder.getLiterals();
                    this.distances = this.blockDecoder.getDistances();
                    this.blockDecoder = null;
                    this.state = 6;
                    break;
                case 6: // literal, end of block or length
                    // Literal bytes go straight to the buffer; 256 ends the block, and anything
                    // above it is a length symbol.
                    while ((bits = this.literals.decode(in)) >= 0 && bits < 256) {
                        out[this.info.offset++] = (byte) bits;
                    }
                    if (bits < 0) {
                        return;
                    }
                    if (bits == 256) {
                        this.state = this.lastBlock ? 10 : 1;
                    } else {
                        // Example: symbol 265 gives code 8, base 11 with one extra bit, so the
                        // length is 11 or 12.
                        this.code = bits - 257;
                        this.state = 7;
                    }
                    break;
                case 7: // length extra bits
                    if ((bits = in.readBits(LENGTH_EXTRA[this.code])) < 0) {
                        return;
                    }
                    in.skipBits(LENGTH_EXTRA[this.code]);
                    this.length = LENGTH_BASE[this.code] + bits;
                    this.state = 8;
                    break;
                case 8: // distance code
                    // The distance symbol replaces the length code, since the length is already
                    // stored in this.length.
                    if ((this.code = this.distances.decode(in)) < 0) {
                        return;
                    }
                    this.state = 9;
                    break;
                case 9: // distance extra bits, then the copy
                    if ((bits = in.readBits(DISTANCE_EXTRA[this.code])) < 0) {
                        return;
                    }
                    in.skipBits(DISTANCE_EXTRA[this.code]);
                    // Example: distance code 4 has base 5 and one extra bit, so the distance is 5
                    // or 6.
                    final int distance = DISTANCE_BASE[this.code] + bits;
                    int offset = this.info.offset;
                    // The copy goes byte by byte so that a distance shorter than the length
                    // repeats the bytes it has just written; distance 1 with length 4 writes the
                    // previous byte four times.
                    for (int i = this.length; i > 0; i--) {
                        out[offset] = out[offset - distance];
                        offset++;
                    }
                    this.info.offset = offset;
                    this.state = 6;
                    break;
                default: // done; the Adler-32 check value is not read
                    return;
            }
        }
    }

    /**
     * Writes the image into trg, made canvasWidth x canvasHeight; the image sits at its top left
     * and the area it does not cover stays transparent.
     */
    final void toImage(final ImageBuffer trg, final int canvasWidth, final int canvasHeight) {
        final ImageInfo info = this.info;
        final int width = info.width;
        final int depth = info.depth;
        final int type = info.colorType;
        final int channels = CHANNELS[type];
        // stride is the bytes in one row not counting its filter byte; bpp is the bytes of one
        // whole pixel, at least 1, which is how far back the left neighbour of a filter lies.
        final int stride = (width * channels * depth + 7) / 8;
        final int bpp = (channels * depth + 7) / 8;
        // Example: depth 2 gives mask 3, depth 8 gives 255.
        final int mask = (1 << depth) - 1;
        final byte[] data = info.data;
        int[] palette = null;
        if (type == 3) {
            palette = new int[info.palette.length];
            for (int i = 0; i < palette.length; i++) {
                final byte[] entry = info.palette[i];
                // Palette entries are packed as ARGB, with the alpha that tRNS set.
                palette[i] = (entry[3] & 0xFF) << 24 | (entry[0] & 0xFF) << 16 | (entry[1] & 0xFF) << 8 | (entry[2] & 0xFF);
            }
        }
        trg.create(canvasWidth, canvasHeight, true);
        trg.hasAlpha = type >= 4 || this.transparent;
        // A canvas larger than the image is cleared to 0, so the uncovered area is transparent.
        if (width < canvasWidth || info.height < canvasHeight) {
            trg.fill(0);
            trg.hasAlpha = true;
        }
        final int[] pixels = trg.pixels;
        for (int y = 0; y < info.height; y++) {
            // Rows follow one another as a filter byte plus stride bytes; row points past the
            // filter byte.
            final int row = y * (stride + 1) + 1;
            // Filters are undone in place, top to bottom and left to right, so a (left), b (above)
            // and c (above left) already hold restored bytes; afterwards info.data holds raw
            // samples.
            final int filter = data[row - 1];
            for (int i = 0; i < stride; i++) {
                final int a = (i >= bpp) ? data[row + i - bpp] & 0xFF : 0;
                final int b = (y > 0) ? data[row + i - stride - 1] & 0xFF : 0;
                final int c = (i >= bpp && y > 0) ? data[row + i - bpp - stride - 1] & 0xFF : 0;
                int predictor = 0;
                if (filter == 1) {
                    predictor = a;
                } else if (filter == 2) {
                    predictor = b;
                } else if (filter == 3) {
                    // Average filter: the floor of the mean of left and above.
                    predictor = (a + b) >> 1;
                } else if (filter == 4) {
                    // Paeth filter: example a=10, b=20, c=15 gives p=15, pa=5, pb=5, pc=0, so c is
                    // chosen; ties go to a, then b.
                    final int p = a + b - c;
                    final int pa = Math.abs(p - a);
                    final int pb = Math.abs(p - b);
                    final int pc = Math.abs(p - c);
                    predictor = (pa <= pb && pa <= pc) ? a : (pb <= pc) ? b : c;
                }
                // Byte addition wraps modulo 256, as the PNG filters require.
                data[row + i] += predictor;
            }
            // Rows below the canvas are still unfiltered but are not drawn.
            if (y >= canvasHeight) {
                continue;
            }
            int index = trg.offset + y * canvasWidth;
            for (int x = 0; x < width && x < canvasWidth; x++) {
                int argb;
                if (channels == 1) {
                    // grey or palette samples of 1 to 8 bits, packed from the high bits
                    final int bit = x * depth;
                    // Example: depth 2 and x=5 give bit 10, so byte 1 shifted right by 8-2-2 = 4,
                    // masked with 3.
                    final int sample = (data[row + (bit >> 3)] >> (8 - depth - (bit & 7))) & mask;
                    if (type == 3) {
                        argb = palette[sample];
                    } else {
                        // The sample is scaled to 0-255 and copied into R, G and B; at depth 4,
                        // sample 5 gives 85.
                        argb = 0xFF000000 | (sample * 255 / mask) * 0x10101;
                        if (sample == this.transparentKey) {
                            argb &= 0xFFFFFF;
                        }
                    }
                } else {
                    // One byte per sample is read here.
                    final int p = row + x * channels;
                    if (type == 4) {
                        // Grey with alpha: the alpha is the second byte, and the grey value is
                        // copied into all three colour channels.
                        argb = (data[p + 1] & 0xFF) << 24 | (data[p] & 0xFF) * 0x10101;
                    } else {
                        argb = (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF);
                        if (type == 6) {
                            argb |= (data[p + 3] & 0xFF) << 24;
                        } else if (argb != this.transparentKey) {
                            argb |= 0xFF000000;
                        }
                    }
                }
                pixels[index++] = argb;
            }
        }
    }
}
