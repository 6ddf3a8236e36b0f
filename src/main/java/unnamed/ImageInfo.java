/*
 * Plain holder with public fields for image size, bit depth, colour type and other header bytes,
 * palette, data, offset and size.
 */
package unnamed;

public class ImageInfo {
    public int width;
    public int height;
    public byte depth;
    public byte colorType;
    public byte compression;
    public byte filter;
    public byte interlace;
    public int offset;
    public byte[][] palette;
    public int size;
    public byte[] data;

    public ImageInfo() {
        this.offset = 0;
        this.size = 0;
    }
}
