package unnamed;

/**
 * Receives a decoded JPEG image into an ImageBuffer of opaque ARGB pixels.
 */
public final class JpegImageTarget {
    private final ImageBuffer buffer;

    public JpegImageTarget(final ImageBuffer buffer) {
        this.buffer = buffer;
    }

    final void setSize(final int width, final int height) {
        this.buffer.create(width, height, true);
        this.buffer.hasAlpha = false;
    }

    final void setRow(final int y, final int[] argb) {
        System.arraycopy(argb, 0, this.buffer.pixels, this.buffer.offset + y * this.buffer.width, this.buffer.width);
    }
}
