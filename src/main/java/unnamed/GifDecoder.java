/*
 * Decodes a GIF stream into full-screen ARGB ImageBuffer frames. decode reads the header and
 * global colour table, then walks extension and image blocks until some other byte ends the
 * stream. A graphic control extension sets the disposal method and transparent index for the next
 * image only. readPixels turns each image's LZW data into colour indices, which decode maps
 * through the local or global table onto a screen array kept across images; a copy of that screen
 * becomes the frame. Frames gather in one static vector shared by all calls, so getFrames must run
 * after a decode and before the next one, which clears it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Decodes GIF87a and GIF89a. Every frame is drawn onto the logical screen, which starts
 * transparent, and each frame handed out is the whole screen after it was drawn.
 */
public final class GifDecoder {
    /**
     * Filled by decode and emptied by getFrames.
     */
    private static final Vector frames = new Vector();

    /**
     * With a target only the first frame is read into it; with none every frame is kept for
     * getFrames.
     */
    public static void decode(final InputStream input, final ImageBuffer target) {
        frames.removeAllElements();
        try {
            final DataInputStream in = new DataInputStream(input);
            // Six signature bytes, which are not examined, then the logical screen descriptor with
            // width, height and flags.
            final byte[] header = new byte[13];
            in.readFully(header);
            final int width = readShort(header, 6);
            final int height = readShort(header, 8);
            final int[] globalTable = ((header[10] & 0x80) != 0) ? readColorTable(in, header[10]) : null;
            // Starts all zero, which is fully transparent, and keeps what each image leaves behind
            // for the next.
            int[] screen = new int[width * height];
            boolean hasAlpha = false;
            int transparentIndex = -1;
            int disposal = 0;
            final byte[] block = new byte[256];
            int marker;
            // 0x21 opens an extension and 0x2C an image descriptor; the trailer 0x3B, end of input
            // (-1) or any other byte ends decoding.
            while ((marker = in.read()) == 0x21 || marker == 0x2C) {
                if (marker == 0x21) {
                    // extension: only the graphic control block is read
                    if (in.readUnsignedByte() == 0xF9) {
                        // The byte read first is the block size; in the packed field, bits 2 to 4
                        // give the disposal and bit 0 says whether block[3] names a transparent
                        // index.
                        in.readFully(block, 0, in.readUnsignedByte());
                        disposal = (block[0] >> 2) & 7;
                        transparentIndex = ((block[0] & 1) != 0) ? block[3] & 0xFF : -1;
                    }
                    // Skips the remaining sub-blocks up to the empty terminator; for any other
                    // extension it skips them all.
                    skipBlocks(in);
                    continue;
                }
                final byte[] descriptor = new byte[9];
                in.readFully(descriptor);
                final int left = readShort(descriptor, 0);
                final int top = readShort(descriptor, 2);
                final int w = readShort(descriptor, 4);
                final int h = readShort(descriptor, 6);
                final int flags = descriptor[8];
                final int[] table = ((flags & 0x80) != 0) ? readColorTable(in, flags) : globalTable;
                final byte[] indices = readPixels(in, w * h);
                // Disposal 3 restores the screen as it was before this image, so the copy is taken
                // before drawing.
                final int[] previous = (disposal == 3) ? copyOf(screen) : null;
                // Transparent pixels, or an image smaller than the screen, can leave zero alpha;
                // once set, the flag stays set for later frames.
                hasAlpha |= transparentIndex >= 0 || w < width || h < height;
                // interlaced rows come in passes starting at rows 0, 4, 2, 1, every 8, 8, 4, 2
                int pass = 0;
                int y = 0;
                for (int row = 0; row < h; row++) {
                    if (top + y < height) {
                        for (int x = 0; x < w && left + x < width; x++) {
                            final int index = indices[row * w + x] & 0xFF;
                            if (index != transparentIndex) {
                                screen[(top + y) * width + left + x] = 0xFF000000 | table[index];
                            }
                        }
                    }
                    if ((flags & 0x40) == 0) {
                        y++;
                    } else {
                        // For h = 2: row 0 lands on y 0, y becomes 8, and since 8, 4 and 2 are all
                        // at least h the inner loop moves on to pass 3 with y = 1, where row 1
                        // lands.
                        y += (pass < 2) ? 8 : 16 >> pass;
                        while (y >= h && pass < 3) {
                            y = 4 >> pass++;
                        }
                    }
                }
                // With a target, only the first image's screen goes into it before decoding stops;
                // otherwise each image gets a new buffer.
                final ImageBuffer image = (target != null) ? target : new ImageBuffer();
                image.create(width, height, true);
                System.arraycopy(screen, 0, image.pixels, image.offset, width * height);
                image.hasAlpha = hasAlpha;
                if (target != null) {
                    break;
                }
                frames.addElement(image);
                // Disposal is applied after the frame was stored, so it only changes what later
                // images are drawn over.
                if (disposal == 2) {
                    // back to the background, which is transparent here
                    for (int j = top; j < top + h && j < height; j++) {
                        for (int i = left; i < left + w && i < width; i++) {
                            screen[j * width + i] = 0;
                        }
                    }
                    hasAlpha = true;
                } else if (disposal == 3) {
                    screen = previous;
                }
                // a graphic control block applies to the next image only
                transparentIndex = -1;
                disposal = 0;
            }
            in.close();
        } catch (Exception e) {
            // Errors are printed and swallowed; frames stored before the error stay for getFrames.
            e.printStackTrace();
        }
    }

    public static ImageBuffer[] getFrames() {
        // Hands over the stored frames in order and empties the vector, so a second call returns
        // an empty array.
        final ImageBuffer[] result = new ImageBuffer[frames.size()];
        frames.copyInto(result);
        frames.removeAllElements();
        return result;
    }

    private static int readShort(final byte[] data, final int offset) {
        // Little-endian: bytes 0x40, 0x01 give 320.
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    private static int[] readColorTable(final DataInputStream in, final int flags) throws IOException {
        // Low bits 7 give 2 << 7 = 256 entries, read as 768 bytes of RGB.
        final int[] table = new int[2 << (flags & 7)];
        final byte[] rgb = new byte[table.length * 3];
        in.readFully(rgb);
        for (int i = 0; i < table.length; i++) {
            table[i] = (rgb[3 * i] & 0xFF) << 16 | (rgb[3 * i + 1] & 0xFF) << 8 | (rgb[3 * i + 2] & 0xFF);
        }
        return table;
    }

    private static void skipBlocks(final DataInputStream in) throws IOException {
        int size;
        while ((size = in.readUnsignedByte()) > 0) {
            in.skipBytes(size);
        }
    }

    private static int[] copyOf(final int[] array) {
        final int[] copy = new int[array.length];
        System.arraycopy(array, 0, copy, 0, array.length);
        return copy;
    }

    /**
     * LZW image data: a minimum code size, then sub-blocks of variable-width codes, lowest bit
     * first. Returns count colour indices.
     */
    private static byte[] readPixels(final DataInputStream in, final int count) throws IOException {
        final byte[] pixels = new byte[count];
        // Each code above clear+1 stands for its prefix code's string plus one suffix index; stack
        // collects a decoded string in reverse.
        final short[] prefix = new short[4096];
        final byte[] suffix = new byte[4096];
        final byte[] stack = new byte[4097];
        final byte[] block = new byte[256];
        final int minSize = in.readUnsignedByte();
        // With minSize 2, codes 0 to 3 are indices, 4 clears, 5 ends, and new entries start at 6
        // with 3-bit codes.
        final int clear = 1 << minSize;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int size = minSize + 1;
        int next = clear + 2;
        int old = -1;
        int first = 0;
        int bits = 0;
        int bitCount = 0;
        int blockSize = 0;
        int blockPos = 0;
        int done = 0;
        while (done < count) {
            while (bitCount < size) {
                if (blockPos == blockSize) {
                    // An empty sub-block ends the data early; indices not yet decoded stay 0.
                    if ((blockSize = in.readUnsignedByte()) == 0) {
                        return pixels;
                    }
                    in.readFully(block, 0, blockSize);
                    blockPos = 0;
                }
                bits |= (block[blockPos++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            int code = bits & ((1 << size) - 1);
            bits >>>= size;
            bitCount -= size;
            if (code == clear) {
                size = minSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1) {
                break;
            }
            // The first code after a clear adds no entry and is output as it is.
            if (old < 0) {
                pixels[done++] = suffix[code];
                old = first = code;
                continue;
            }
            final int current = code;
            int top = 0;
            if (code >= next) {
                // the code being defined: the previous string plus its own first index
                stack[top++] = (byte) first;
                code = old;
            }
            // Walks the prefix chain back to a root index, so the string comes out in order when
            // the stack is popped.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;
            // Once the table holds 4096 entries, none are added and the width stays 12 until a
            // clear. With size 3, adding entry 7 makes next 8, so codes widen to 4 bits.
            if (next < 4096) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                if (++next == (1 << size) && size < 12) {
                    size++;
                }
            }
            old = current;
            // Indices beyond count are dropped.
            while (top > 0 && done < count) {
                pixels[done++] = stack[--top];
            }
        }
        // the sub-blocks left, up to the terminating empty one
        skipBlocks(in);
        return pixels;
    }
}
