/*
 * Holds a picture either as an ARGB int array drawn with drawRGB or as a mutable MIDP Image with
 * its Graphics, and moves pixels between such buffers and onto a Graphics. Pixel storage is
 * requested from Application._allocBlock with the buffer passed as the Block, whose accessors
 * expose pixels, offset and pixelCount; each pixel index is offset + row * width + column. Static
 * loaders pick a decoder from the path's extension and fill a new buffer. Blits copy or scale into
 * another pixel buffer with target-side clipping. Scaled or masked drawing onto a Graphics first
 * renders into one shared screen-sized buffer, records the touched rectangle in static clip fields
 * and then draws that rectangle, so those steps share static state and must run in that order.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.DeviceInfo;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBuffer implements Block {
    /**
     * True when DeviceInfo.platformVendor is 3, 0 or 9, evaluated once when the class loads.
     */
    public static boolean specialPlatform = DeviceInfo.platformVendor == 3 || DeviceInfo.platformVendor == 0 || DeviceInfo.platformVendor == 9;
    /**
     * Created lazily in drawRegion with the screen width at that moment, and used only for the
     * separately drawn last row on vendor 3.
     */
    private static int[] rowBuffer = null;
    /**
     * clipX to clipHeight hold the target rectangle written by the last blendPixels call that
     * returned true; drawAlphaRegion and drawWithMask read them right afterwards to draw only that
     * part of sharedBuffer.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Screen-sized pixel buffer created by initShared with forceAlpha set; every scaled or masked
     * draw renders into it, overwriting what the previous one left.
     */
    private static ImageBuffer sharedBuffer;

    /**
     * One ARGB int per pixel; this buffer's pixels start at offset and run pixelCount entries row
     * by row, which is why ensureImage only converts when offset is 0.
     */
    public int[] pixels;
    public int offset;
    public int pixelCount;
    public Image image;
    public Graphics graphics;
    public String source;
    public int width;
    public int height;
    /**
     * hasAlpha makes blits skip pixels whose alpha byte is 0 instead of copying whole rows, and
     * together with forceAlpha it turns on alpha processing in drawRGB.
     */
    public boolean hasAlpha;
    public boolean forceAlpha;
    /**
     * -1 means no colour key; any other value is a 24-bit RGB value compared against pixels in
     * applyTransparentColor.
     */
    public int transparentColor = -1;
    public float opacity;

    /**
     * Leaves both pixels and image unset; the loaders fill the buffer afterwards, and an unknown
     * extension returns it in this empty state.
     */
    public ImageBuffer() {
        this.image = null;
        this.graphics = null;
    }

    public ImageBuffer(int width, int height, boolean usePixelBuffer) {
        this(width, height, usePixelBuffer, null);
    }

    private ImageBuffer(int width, int height, boolean usePixelBuffer, int[] pixels) {
        this.allocate(width, height, usePixelBuffer, null);
    }

    /**
     * Builds a buffer of the new size in the same storage kind as other and copies its settings.
     * Pixel sources are resized by MathUtil.scale; image-only sources are drawn at 0, 0 with
     * anchor 20 (TOP | LEFT), which crops or leaves a margin rather than scaling. When other had
     * an Image, ensureImage is asked for one here too, but it only builds it for a pixel buffer at
     * offset 0.
     */
    public ImageBuffer(ImageBuffer other, int width, int height) {
        this.create(width, height, other.pixels != null);
        this.hasAlpha = other.hasAlpha;
        this.transparentColor = other.transparentColor;
        this.forceAlpha = other.forceAlpha;
        this.opacity = other.opacity;
        if(other.pixels != null) {
            MathUtil.scale(this.pixels, this.offset, this.width, this.height, other.pixels, other.offset, other.width, other.height, true);
        } else {
            this.graphics.drawImage(other.image, 0, 0, 20);
        }
        if(other.image != null) {
            this.ensureImage();
        }

    }

    /**
     * createRGBImage reads from index 0 of the array, so the Image is only built when the pixels
     * start there. Once it is set, drawRegion draws this Image instead of the pixels, and later
     * pixel writes do not reach it because the Image holds its own copy.
     */
    public final void ensureImage() {
        if(this.image == null && this.pixels != null && this.offset == 0) {
            this.image = Image.createRGBImage(this.pixels, this.width, this.height, true);
        }

    }

    /**
     * Sized to Application.width and height at first use; a later change of those values does not
     * resize it.
     */
    private static void initShared() {
        if(sharedBuffer == null) {
            sharedBuffer = new ImageBuffer(Application.width, Application.height, true);
            sharedBuffer.forceAlpha = true;
        }

    }

    public final int getType() {
        return 2;
    }

    public final Object getArray() {
        return this.pixels;
    }

    public final void setArray(Object pixels) {
        this.pixels = (int[])pixels;
    }

    public final int getOffset() {
        return this.offset;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final int getLength() {
        return this.pixelCount;
    }

    public final void setLength(int pixelCount) {
        this.pixelCount = pixelCount;
    }

    public final void dispose() {
        // The block is handed back through Application._freeBlock while the fields are still set,
        // and only then are the references dropped.
        Application._freeBlock(this);
        this.pixels = null;
        this.image = null;
        this.graphics = null;
        this.source = null;
    }

    /**
     * Does nothing when pixels is already set, so a pixel buffer keeps its old size; an image-only
     * buffer is not guarded and gets a new Image.
     */
    public final void create(int width, int height, boolean usePixelBuffer) {
        this.allocate(width, height, usePixelBuffer, null);
    }

    private void allocate(int width, int height, boolean usePixelBuffer, int[] pixels) {
        if(this.pixels != null) {
            return;
        }

        this.width = width;
        this.height = height;
        // Computed for both storage kinds; it is the length passed to _allocBlock and the count
        // that fill and applyTransparentColor walk.
        this.pixelCount = this.width * this.height;
        if(!usePixelBuffer) {
            this.image = Image.createImage(this.width, this.height);
            this.graphics = this.image.getGraphics();
        } else {
            if(pixels == null) {
                // pixels and offset are not assigned on this path; the buffer is passed to
                // Application._allocBlock as a Block together with the pixel count.
                Application._allocBlock(this, this.pixelCount, false);
            } else {
                this.pixels = pixels;
                this.offset = 0;
            }

            // Pixel buffers keep no Graphics, which is how blitRegion tells a pixel target from an
            // image target.
            this.graphics = null;
        }

    }

    public final void fill(int color) {
        if(this.pixels != null) {
            // The colour is stored as given, alpha byte included; the Graphics branch uses
            // setColor, which ignores the top byte.
            MathUtil.fill(this.pixels, this.offset, this.pixelCount, color);
        } else {
            this.graphics.setColor(color);
            this.graphics.fillRect(0, 0, this.width, this.height);
        }
    }

    /**
     * Pixel buffers get 0, fully transparent black; the Graphics path paints black. Empty areas,
     * and areas wholly outside the buffer, return at once.
     */
    public final void clearRect(int alpha, int x, int y, int width, int height) {
        if(this.pixels != null) {
            // Only the far edges are tested here; a rectangle lying wholly left of or above the
            // buffer is caught by the next size test once its negative part is cut off.
            if(x >= this.width || y >= this.height || width <= 0 || height <= 0) {
                return;
            }

            // Cut the part left of the buffer: x = -3, width = 5 becomes x = 0, width = 2.
            if(x < 0) {
                width += x;
                x = 0;
            }

            if(y < 0) {
                height += y;
                y = 0;
            }

            if(width <= 0 || height <= 0) {
                return;
            }

            if(x + width > this.width) {
                width = this.width - x;
            }

            if(y + height > this.height) {
                height = this.height - y;
            }

            // Index of the rectangle's top-left pixel; rows lie this.width entries apart in the
            // array.
            int rowStart = this.offset + y * this.width + x;
            int index = rowStart;
            int column = 0;

            // clear the first row, then copy it into the remaining rows
            while(true) {
                if(column >= width) {
                    index = rowStart + this.width;

                    for(int row = 1; row < height; ++row) {
                        System.arraycopy(this.pixels, rowStart, this.pixels, index, width);
                        index += this.width;
                    }
                    break;
                }

                this.pixels[index++] = 0;
                ++column;
            }
        } else {
            // Graphics does its own clipping, so this branch uses the raw rectangle.
            this.graphics.setColor(0);
            this.graphics.fillRect(x, y, width, height);
        }

    }

    public static ImageBuffer loadJoined(String resourceFilePath, String filepath) {
        // Combines both parts with KeyFactory.path and loads the result through loadPath.
        return loadPath(KeyFactory.path(resourceFilePath, filepath));
    }

    /**
     * The extension is found as a substring anywhere in the lowercased path and tested in the
     * order gif, png, mng, jpg/jpeg, so the first one listed that matches wins. A path with none
     * of them returns the empty buffer with only source set. Decoding errors are caught and
     * logged, and the buffer is returned in whatever state the decoder left it.
     */
    public static ImageBuffer loadPath(String path) {
        ImageBuffer imageBuffer = new ImageBuffer();
        imageBuffer.source = path;
        String lowercasePath = path.toLowerCase();
        InputStream stream;
        try {
            if(lowercasePath.indexOf(".gif") != -1) {
                stream = openStream(path);
                GifDecoder.decode(stream, imageBuffer);
            } else if(lowercasePath.indexOf(".png") != -1) {
                loadPng(path, imageBuffer);
            } else if(lowercasePath.indexOf(".mng") != -1) {
                stream = openStream(path);
                MngDecoder.decode(stream, imageBuffer);
            } else if(lowercasePath.indexOf(".jpg") != -1 || lowercasePath.indexOf(".jpeg") != -1) {
                JpegDecoder jpegDecoder = new JpegDecoder();
                stream = openStream(path);
                // The JPEG decoder writes through a JpegImageTarget that wraps this buffer.
                jpegDecoder.decode(stream, new JpegImageTarget(imageBuffer));
            }
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("ERROR: loading external image \"").append(path).append("\".").toString());
            exception.printStackTrace();
        }

        return imageBuffer;
    }

    /**
     * Unlike loadPath, the extension test matches only all-lowercase or all-uppercase forms, so
     * ".Gif" returns null, as does any other extension. The decoders are called with no target
     * buffer, and the frames are read from their static getFrames afterwards; exceptions are not
     * caught here.
     */
    public static ImageBuffer[] loadFrames(String path) {
        ImageBuffer[] imageFrames = null;
        InputStream stream;
        if(path.indexOf(".gif") != -1 || path.indexOf(".GIF") != -1) {
            stream = openStream(path);
            GifDecoder.decode(stream, null);
            imageFrames = GifDecoder.getFrames();

            for(int i = 0; i < imageFrames.length; ++i) {
                // Each frame records the path it came from, as loadPath does for a single image.
                imageFrames[i].source = path;
            }
        } else if(path.indexOf(".mng") != -1 || path.indexOf(".MNG") != -1) {
            stream = openStream(path);
            MngDecoder.decode(stream, null);
            imageFrames = MngDecoder.getFrames();

            for(int i = 0; i < imageFrames.length; ++i) {
                imageFrames[i].source = path;
            }
        }

        return imageFrames;
    }

    private static InputStream openStream(String path) {
        // A missing resource is reported through Application.resourceNotFoundException, and null
        // is returned if that call returns.
        InputStream inputStream = Application.getResourceAsStream(path);
        if(inputStream == null) {
            Application.resourceNotFoundException(path);
            return null;
        } else {
            return inputStream;
        }
    }

    private static void loadPng(String path, ImageBuffer trg) {
        // The PNG is decoded into an Image only to read its size and ARGB values; the buffer
        // itself becomes a pixel buffer of the same size.
        final Image image = ImageLoader.loadImage(openStream(path));
        if(image != null) {
            trg.create(image.getWidth(), image.getHeight(), true);
            // readChunks gets a second stream opened from the start of the same resource, and the
            // colour-key check below reads hasAlpha and transparentColor only after readChunks has
            // had the buffer.
            final DataInputStream dataInputStream = new DataInputStream(Application.getResourceAsStream(path));
            ImageLoader.readChunks(trg, dataInputStream);
            // scanlength trg.width matches the buffer's row stride, and trg.offset places the
            // first pixel at the buffer's start.
            image.getRGB(trg.pixels, trg.offset, trg.width, 0, 0, trg.width, trg.height);
            if(DeviceInfo.platformVendor == 0) {
                if(trg.hasAlpha && trg.transparentColor != -1) {
                    applyTransparentColor(trg);
                }
            }
        }
    }

    // pixels of the transparent colour get alpha 0, all others become opaque
    private static void applyTransparentColor(ImageBuffer img) {
        // With transparentColor 0xFF00FF, 0xFFFF00FF becomes 0x00FF00FF and 0x80123456 becomes
        // 0xFF123456; the comparison is on 24 bits, so a key value with alpha bits set never
        // matches.
        int off = img.offset;
        final int pixelCount = img.pixelCount;
        final int[] pixels = img.pixels;
        final int transparentColor = img.transparentColor;

        for(int i = 0; i < pixelCount; ++i) {
            final int rgb = pixels[off] & 16777215;
            pixels[off] = transparentColor == rgb ? rgb : (rgb | -16777216);
            ++off;
        }
    }

    public final void blit(ImageBuffer trg, int x, int y) {
        this.blitRegion(trg, x, y, -1, -1, -1, -1);
    }

    /**
     * originX, originY are the source origin, and regionWidth, regionHeight the copy size. Any
     * negative one selects the whole source from 0, 0. A target that has a Graphics is drawn
     * through drawRegion instead.
     */
    public final void blitRegion(ImageBuffer trg, int x, int y, int originX, int originY, int regionWidth, int regionHeight) {
        if(trg.graphics != null) {
            this.drawRegion(trg.graphics, x, y, originX, originY, regionWidth, regionHeight);
        } else {
            final int trgWidth = trg.width;
            final int trgHeight = trg.height;
            final int srcWidth = this.width;
            final int srcHeight = this.height;
            if(originX < 0 || originY < 0 || regionWidth < 0 || regionHeight < 0) {
                originX = 0;
                originY = 0;
                regionWidth = srcWidth;
                regionHeight = srcHeight;
            }

            // Rejects empty regions and placements that cannot reach the target: x must be below
            // trgWidth and x + regionWidth must not be negative.
            if(regionWidth > 0 && regionHeight > 0 && x < trgWidth && y < trgHeight && x >= -regionWidth && y >= -regionHeight) {
                int srcX = originX;
                int srcY = originY;
                int copyWidth = regionWidth;
                int copyHeight = regionHeight;
                int dstX = x;
                int dstY = y;
                // Only the target bounds are clipped; the source region is taken as given.
                // Example: x = -10, originX = 5, regionWidth = 30 gives srcX = 15, copyWidth = 20,
                // dstX = 0.
                if(x < 0) {
                    srcX -= x;
                    copyWidth -= -x;
                    dstX = 0;
                }

                if(y < 0) {
                    srcY -= y;
                    copyHeight -= -y;
                    dstY = 0;
                }

                // right and bottom use the unclipped x and y, so each far-edge cut is measured
                // from the original extent: x = -10, regionWidth 120, trgWidth 100 gives copyWidth
                // 110 after the left cut, then 110 - 10 = 100.
                final int right = x + regionWidth;
                final int bottom = y + regionHeight;
                if(right > trgWidth) {
                    copyWidth -= right - trgWidth;
                }

                if(bottom > trgHeight) {
                    copyHeight -= bottom - trgHeight;
                }

                if(copyWidth <= 0 || copyHeight <= 0) {
                    return;
                }

                final int[] trgPixels = trg.pixels;
                final int trgOffset = trg.offset;
                final int[] srcPixels = this.pixels;
                final int srcOffset = this.offset;
                // Without alpha, whole rows go through System.arraycopy, alpha bytes included.
                final boolean opaque = !this.hasAlpha;
                if(opaque) {
                    final int rowLength = copyWidth;
                    int dstIndex = trgOffset + dstY * trgWidth + dstX;
                    int srcIndex = srcOffset + srcY * srcWidth + srcX;

                    for(int i = 0; i < copyHeight; ++i) {
                        System.arraycopy(srcPixels, srcIndex, trgPixels, dstIndex, rowLength);
                        dstIndex += trgWidth;
                        srcIndex += srcWidth;
                    }
                } else {
                    int dstRow = trgOffset + dstY * trgWidth + dstX;
                    int srcRow = srcOffset + srcY * srcWidth + srcX;

                    // copy only pixels with a non-zero alpha byte
                    for(int j = 0; j < copyHeight; ++j) {
                        int dstIndex = dstRow;
                        int srcIndex = srcRow;

                        for(int k = 0; k < copyWidth; ++k) {
                            final int pixel;
                            // The shift is signed, so every non-zero alpha, 0x80 to 0xFF included,
                            // counts; a partly transparent pixel replaces the target pixel rather
                            // than blending with it.
                            if((pixel = srcPixels[srcIndex]) >> 24 != 0) {
                                trgPixels[dstIndex] = pixel;
                            }

                            ++dstIndex;
                            ++srcIndex;
                        }

                        dstRow += trgWidth;
                        srcRow += srcWidth;
                    }
                }
            }
        }

    }

    public final void blitSized(ImageBuffer trg, int x, int y, int width, int height) {
        this.blitScaled(trg, x, y, width, height, -1, -1, -1, -1);
    }

    /**
     * Nearest-neighbour scale of the source region sx, sy, sWidth, sHeight, all reset to the whole
     * image if any is negative, to width by height at x, y in trg. A target without pixels is
     * drawn through drawAlphaRegion on its Graphics instead.
     */
    public final void blitScaled(ImageBuffer trg, int x, int y, int width, int height, int sx, int sy, int sWidth, int sHeight) {
        if(trg.pixels == null) {
            this.drawAlphaRegion(trg.graphics, x, y, width, height, sx, sy, sWidth, sHeight);
        } else {
            if(width > 0 && height > 0) {
                int drawWidth = width;
                int drawHeight = height;
                final int srcWidth = this.width;
                final int srcHeight = this.height;
                if(sx < 0 || sy < 0 || sWidth < 0 || sHeight < 0) {
                    sx = 0;
                    sy = 0;
                    sWidth = srcWidth;
                    sHeight = srcHeight;
                }

                if(x < trg.width && y < trg.height && x >= -width && y >= -height) {
                    if(width == sWidth && height == sHeight) {
                        // Equal sizes need no scaling. blitRegion takes the source origin
                        // first and then the size.
                        this.blitRegion(trg, x, y, sx, sy, sWidth, sHeight);
                        return;
                    }

                    int dstX = x;
                    int dstY = y;
                    if(x < 0) {
                        // Source columns are skipped in proportion: width 200, sWidth 100, x = -20
                        // skips 20 target pixels and 20 * 100 / 200 = 10 source pixels, leaving
                        // drawWidth 180.
                        final int skipped = 0 - x;
                        drawWidth = width - skipped;
                        sx += skipped * sWidth / width;
                        dstX = 0;
                    }

                    if(y < 0) {
                        final int skipped = 0 - y;
                        drawHeight = height - skipped;
                        sy += skipped * sHeight / height;
                        dstY = 0;
                    }

                    final int right = x + width;
                    final int bottom = y + height;
                    if(right > trg.width) {
                        drawWidth -= right - trg.width;
                    }

                    if(bottom > trg.height) {
                        drawHeight -= bottom - trg.height;
                    }

                    if(drawWidth > 0 && drawHeight > 0) {
                        final boolean opaque = !this.hasAlpha;
                        final int[] trgPixels = trg.pixels;
                        final int trgOffset = trg.offset;
                        final int[] srcPixels = this.pixels;
                        final int trgWidth = trg.width;
                        // source steps per target pixel in 22.10 fixed point
                        final int stepX = (sWidth << 10) / width;
                        // Example: sHeight 50 drawn to height 100 gives stepY 512, so each source
                        // row serves two target rows.
                        final int stepY = (sHeight << 10) / height;
                        int yFraction = 0;
                        int dstRow = trgOffset + dstY * trgWidth + dstX;
                        // srcRow is an absolute array index; shifted left by 10 it becomes the
                        // fixed-point position, so indexes must stay below 2^21 for the shift to
                        // fit in an int.
                        int srcRow = this.offset + sy * srcWidth + sx;
                        if(opaque) {
                            // -1 matches no row, so the first row is always sampled before any row
                            // is copied.
                            int lastSrcRow = -1;

                            for(int i = 0; i < drawHeight; ++i) {
                                if(lastSrcRow != srcRow) {
                                    int srcPos = srcRow << 10;
                                    int dstIndex = dstRow;

                                    for(int j = 0; j < drawWidth; ++j) {
                                        trgPixels[dstIndex++] = srcPixels[srcPos >> 10];
                                        srcPos += stepX;
                                    }

                                    lastSrcRow = srcRow;
                                } else {
                                    // same source row again: repeat the previous target row
                                    System.arraycopy(trgPixels, dstRow - trgWidth, trgPixels, dstRow, drawWidth);
                                }

                                // yFraction carries the fractional source row; each full 1024
                                // moves the source one row down, and more than one row when
                                // shrinking.
                                for(yFraction += stepY; yFraction >= 1024; yFraction -= 1024) {
                                    srcRow += srcWidth;
                                }

                                dstRow += trgWidth;
                            }
                        } else {
                            // Keyed pixels leave the target underneath in place, so each row is
                            // sampled again instead of copying the row above, which would carry
                            // that row's background along.
                            for(int k = 0; k < drawHeight; ++k) {
                                int srcPos = srcRow << 10;
                                int dstIndex = dstRow;

                                for(int j = 0; j < drawWidth; ++j) {
                                    final int pixel;
                                    // Same rule as blitRegion: a non-zero alpha byte copies the
                                    // sampled pixel whole.
                                    if((pixel = srcPixels[srcPos >> 10]) >> 24 != 0) {
                                        trgPixels[dstIndex] = pixel;
                                    }

                                    ++dstIndex;
                                    srcPos += stepX;
                                }

                                for(yFraction += stepY; yFraction >= 1024; yFraction -= 1024) {
                                    srcRow += srcWidth;
                                }

                                dstRow += trgWidth;
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * srcX, srcY are the source origin and srcWidth, srcHeight the region size; negatives select the
     * whole image. x and y are the destination.
     */
    public final void drawRegion(Graphics g, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight) {
        if(srcX < 0 || srcY < 0 || srcWidth < 0 || srcHeight < 0) {
            srcX = 0;
            srcY = 0;
            srcWidth = this.width;
            srcHeight = this.height;
        }

        // Only the right and bottom are clamped to the image; a negative origin never reaches here
        // because any negative value resets the whole region.
        if(srcX + srcWidth > this.width) {
            srcWidth -= srcX + srcWidth - this.width;
        }

        if(srcY + srcHeight > this.height) {
            srcHeight -= srcY + srcHeight - this.height;
        }

        // An Image, when present, is drawn in preference to the pixels, with transform 0 and
        // anchor 20 (TOP | LEFT).
        if(this.image != null) {
            g.drawRegion(this.image, srcX, srcY, srcWidth, srcHeight, 0, x, y, 20);
        } else if(this.pixels != null) {
            if(DeviceInfo.platformVendor != 3 && DeviceInfo.platformVendor != 0) {
                // drawRGB starts at the region's first pixel and uses this.width as scanlength to
                // step over the rest of each row; alpha is processed when hasAlpha or forceAlpha
                // is set.
                g.drawRGB(this.pixels, this.offset + (srcX + srcY * this.width), this.width, x, y, srcWidth, srcHeight, this.hasAlpha || this.forceAlpha);
            } else {
                // these platforms get the region clipped to the screen before drawing
                final int lastX = x + srcWidth - 1;
                final int lastY = y + srcHeight - 1;
                // Nothing is drawn when the region ends left of or above the screen edge.
                if(lastX >= 0 && lastY >= 0) {
                    // Example: x = -4, srcX = 0, srcWidth = 10 becomes srcX = 4, srcWidth = 6, x =
                    // 0.
                    if(x < 0) {
                        srcX -= x;
                        srcWidth -= -x;
                        x = 0;
                    }

                    if(y < 0) {
                        srcY -= y;
                        srcHeight -= -y;
                        y = 0;
                    }

                    final int screenWidth = Application.width;
                    final int screenHeight = Application.height;
                    final int right = x + srcWidth;
                    final int bottom = y + srcHeight;
                    // Only the screen size from Application bounds this clip, not the clip set on
                    // the Graphics.
                    if(x <= screenWidth && y <= screenHeight) {
                        if(right > screenWidth) {
                            srcWidth -= right - screenWidth;
                        }

                        if(bottom > screenHeight) {
                            srcHeight -= bottom - screenHeight;
                        }

                        // on platform 3 the image's last row is drawn separately through a row buffer
                        if(DeviceInfo.platformVendor == 3 && srcX != 0 && srcY + srcHeight == this.height) {
                            // srcWidth was clipped to the screen width above, which keeps the copy
                            // inside rowBuffer.
                            if(rowBuffer == null) {
                                rowBuffer = new int[screenWidth];
                            }

                            // Copies row srcY + srcHeight - 1, the image's last row, starting at
                            // srcX into rowBuffer from index 0, and draws it alone at the matching
                            // y.
                            System.arraycopy(this.pixels, this.offset + (srcX + (srcY + srcHeight - 1) * this.width), rowBuffer, 0, srcWidth);
                            g.drawRGB(rowBuffer, 0, srcWidth, x, y + srcHeight - 1, srcWidth, 1, this.hasAlpha || this.forceAlpha);
                            // The main drawRGB below then covers only the rows above it.
                            --srcHeight;
                        }

                        g.drawRGB(this.pixels, this.offset + (srcX + srcY * this.width), this.width, x, y, srcWidth, srcHeight, this.hasAlpha || this.forceAlpha);
                    }
                }
            }
        }

    }

    public final void draw(Graphics graphics, int x, int y) {
        this.drawRegion(graphics, x, y, -1, -1, -1, -1);
    }

    public final void tile(Graphics g, int x, int y, int w, int h) {
        // Passes origin 0, 0 and -1 sizes, so the whole image is the tile.
        this.tileRegion(g, x, y, w, h, 0, 0, -1, -1);
    }

    /**
     * Fills w by h at x, y with copies of the tileWidth by tileHeight region at srcX, srcY, each
     * drawn through drawRegion; only -1 stands for the full image size. The loops run one column
     * and one row past the whole tiles to draw the remainder: w = 50, tileWidth 16 gives tiles at
     * x, x + 16, x + 32 and a 2-wide piece at x + 48 taken from the region's left part. A zero
     * tile size makes the divisions throw ArithmeticException.
     */
    public final void tileRegion(Graphics g, int x, int y, int w, int h, int srcX, int srcY, int tileWidth, int tileHeight) {
        if(tileWidth == -1) {
            tileWidth = this.width;
        }

        if(tileHeight == -1) {
            tileHeight = this.height;
        }

        final int columns = w / tileWidth;
        final int rows = h / tileHeight;
        final int lastWidth = w - columns * tileWidth;
        final int lastHeight = h - rows * tileHeight;

        for(int i = 0; i <= rows; ++i) {
            for(int j = 0; j <= columns; ++j) {
                int cellWidth = tileWidth;
                int cellHeight = tileHeight;
                if(j == columns) {
                    cellWidth = lastWidth;
                }

                if(i == rows) {
                    cellHeight = lastHeight;
                }

                // An exact fit leaves the remainder column or row at width or height 0, which is
                // skipped.
                if(cellWidth != 0 && cellHeight != 0) {
                    this.drawRegion(g, x + j * tileWidth, y + i * tileHeight, srcX, srcY, cellWidth, cellHeight);
                }
            }
        }

    }

    public final void drawAlpha(Graphics g, int x, int y, int w, int h) {
        this.drawAlphaRegion(g, x, y, w, h, -1, -1, -1, -1);
    }

    /**
     * Draws the source region scaled to w by h onto g. Equal sizes go straight to drawRegion and
     * also work for image-only buffers; other sizes need pixels and go through sharedBuffer, so x
     * and y act as screen coordinates and anything outside the screen-sized buffer is cut off.
     */
    public final void drawAlphaRegion(Graphics g, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        if(w > 0 && h > 0) {
            if(sx < 0 || sy < 0 || sw < 0 || sh < 0) {
                sx = 0;
                sy = 0;
                sw = this.width;
                sh = this.height;
            }

            if(w == sw && h == sh) {
                this.drawRegion(g, x, y, sx, sy, sw, sh);
            } else {
                if(this.pixels != null) {
                    if(sharedBuffer == null) {
                        initShared();
                    }

                    // A null mask and alpha 0 make blendPixels copy samples unchanged; the clip
                    // fields it sets name the area then drawn from sharedBuffer to the same place
                    // on g, with alpha processed because sharedBuffer has forceAlpha.
                    if(blendPixels(sharedBuffer, null, 0, x, y, w, h, sx, sy, sw, sh)) {
                        sharedBuffer.drawRegion(g, clipX, clipY, clipX, clipY, clipWidth, clipHeight);
                    }
                }

            }
        }
    }

    /**
     * Unlike drawAlphaRegion, this always scales through sharedBuffer, even at equal sizes, so
     * alpha and the mask apply; image-only buffers draw nothing.
     */
    public final void drawWithMask(Graphics g, ImageBuffer mask, int alpha, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        if(w > 0 && h > 0) {
            if(sx < 0 || sy < 0 || sw < 0 || sh < 0) {
                sx = 0;
                sy = 0;
                sw = this.width;
                sh = this.height;
            }

            if(this.pixels != null) {
                if(sharedBuffer == null) {
                    initShared();
                }

                if(blendPixels(sharedBuffer, mask, alpha, x, y, w, h, sx, sy, sw, sh)) {
                    sharedBuffer.drawRegion(g, clipX, clipY, clipX, clipY, clipWidth, clipHeight);
                }
            }

        }
    }

    // scales the source region into target, stores the clipped target area in clipX/clipY/clipWidth/clipHeight
    private boolean blendPixels(ImageBuffer target, ImageBuffer mask, int alpha, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        // Returns false, leaving the clip fields unchanged, when nothing is drawn; callers draw
        // from sharedBuffer only on true.
        if(this.pixels == null) {
            return false;
        } else if(x < target.width && y < target.height && x >= -w && y >= -h) {
            int drawWidth = w;
            int drawHeight = h;
            int dstX = x;
            int dstY = y;
            // Same proportional clipping as blitScaled: skipped target pixels advance the source
            // by skipped * sw / w.
            if(x < 0) {
                final int skipped = 0 - x;
                drawWidth = w - skipped;
                sx += skipped * sw / w;
                dstX = 0;
            }

            if(y < 0) {
                final int skipped = 0 - y;
                drawHeight = h - skipped;
                sy += skipped * sh / h;
                dstY = 0;
            }

            final int right = x + w;
            final int bottom = y + h;
            if(right > target.width) {
                drawWidth -= right - target.width;
            }

            if(bottom > target.height) {
                drawHeight -= bottom - target.height;
            }

            if(drawWidth > 0 && drawHeight > 0) {
                // Recorded in target coordinates before rendering; the callers draw exactly this
                // rectangle.
                clipX = dstX;
                clipY = dstY;
                clipWidth = drawWidth;
                clipHeight = drawHeight;
                final int[] trgPixels = target.pixels;
                final int trgOffset = target.offset;
                final int[] srcPixels = this.pixels;
                final int srcOffset = this.offset;
                // The mask is sampled at the same array index as the source, so it needs the same
                // width, offset and layout as this buffer.
                final int[] maskPixels = mask != null ? mask.pixels : null;
                final int trgWidth = target.width;
                final int srcWidth = this.width;
                // alpha 0 gives alphaScale 255; each pixel's alpha is multiplied by alphaScale and
                // then shifted right by 8.
                final int alphaScale = 255 - alpha;
                // source steps per target pixel in 22.10 fixed point
                final int stepX = (sw << 10) / w;
                final int stepY = (sh << 10) / h;
                int dstRow = trgOffset + dstY * trgWidth + dstX;
                int srcRow = srcOffset + sy * srcWidth + sx;
                int yFraction = 0;
                // Without a mask and with alpha 0 the loop copies samples as they are; otherwise
                // each pixel's alpha is rescaled.
                final boolean blend = maskPixels != null || alphaScale != 255;
                int lastSrcRow = -1;

                for(int i = 0; i < drawHeight; ++i) {
                    // Every target pixel in the row is overwritten, with no keying, so repeating
                    // the row above gives exactly what sampling again would.
                    if(lastSrcRow != srcRow) {
                        int srcPos = srcRow << 10;
                        int dstIndex = dstRow;
                        if(blend) {
                            for(int j = 0; j < drawWidth; ++j) {
                                final int pixel = srcPixels[srcPos >> 10];
                                int pixelAlpha;
                                if(maskPixels != null) {
                                    // The mask's value, through ColorUtil.toAlpha, replaces the
                                    // pixel's own alpha.
                                    pixelAlpha = ColorUtil.toAlpha(maskPixels[srcPos >> 10]);
                                } else if((pixelAlpha = pixel >> 24) < 0) {
                                    pixelAlpha += 256;
                                }

                                // Example: alpha 128 gives alphaScale 127, and a pixel alpha of
                                // 255 becomes 255 * 127 >> 8 = 126; with a mask and alpha 0, an
                                // opaque pixel still becomes 255 * 255 >> 8 = 254.
                                trgPixels[dstIndex++] = (pixelAlpha * alphaScale >> 8) << 24 | pixel & 16777215;
                                srcPos += stepX;
                            }
                        } else {
                            for(int j = 0; j < drawWidth; ++j) {
                                trgPixels[dstIndex++] = srcPixels[srcPos >> 10];
                                srcPos += stepX;
                            }
                        }

                        lastSrcRow = srcRow;
                    } else {
                        // same source row again: repeat the previous target row
                        System.arraycopy(trgPixels, dstRow - trgWidth, trgPixels, dstRow, drawWidth);
                    }

                    for(yFraction += stepY; yFraction >= 1024; yFraction -= 1024) {
                        srcRow += srcWidth;
                    }

                    dstRow += trgWidth;
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Paints an opaque rectangle, since the colour's alpha byte is forced to 0xFF first; a
     * rectangle covering the whole buffer goes to fill.
     */
    public final void fillRect(int color, int x, int y, int width, int height) {
        if(width > 0 && height > 0) {
            color |= -16777216;
            if(x == 0 && y == 0 && width == this.width && height == this.height) {
                this.fill(color);
            } else {
                final int right = x + width;
                final int bottom = y + height;
                // right and bottom are taken before clipping, so each edge cut uses the original
                // extent: x = -5, width = 20 in a 10-wide buffer gives x = 0, width 15, then 15 -
                // (15 - 10) = 10.
                if(x < this.width && right > 0 && y < this.height && bottom > 0) {
                    if(x < 0) {
                        width -= -x;
                        x = 0;
                    }

                    if(y < 0) {
                        height -= -y;
                        y = 0;
                    }

                    if(right > this.width) {
                        width -= right - this.width;
                    }

                    if(bottom > this.height) {
                        height -= bottom - this.height;
                    }

                    if(this.pixels != null) {
                        int rowStart = this.offset + y * this.width + x;
                        int index = rowStart;

                        // The first row is written pixel by pixel and then copied into each
                        // further row.
                        for(int i = 0; i < width; ++i) {
                            this.pixels[index++] = color;
                        }

                        index = rowStart + this.width;

                        for(int j = 1; j < height; ++j) {
                            System.arraycopy(this.pixels, rowStart, this.pixels, index, width);
                            index += this.width;
                        }
                    } else {
                        // setColor takes the low 24 bits, so the forced alpha has no effect on
                        // this branch.
                        this.graphics.setColor(color);
                        this.graphics.fillRect(x, y, width, height);
                    }
                }
            }
        }

    }
}
