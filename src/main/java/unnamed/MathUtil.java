package unnamed;

/**
 * Integer helpers.
 */
public final class MathUtil {
    private MathUtil() {
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static int sign(int v) {
        return v > 0 ? 1 : (v < 0 ? -1 : 0);
    }

    public static void fill(int[] a, int offset, int count, int value) {
        for (int i = offset + count - 1; i >= offset; i--) {
            a[i] = value;
        }
    }

    /**
     * Nearest-neighbour scaling of src into dst. With centred set each destination pixel takes the
     * source pixel under its centre, otherwise the one under its top-left corner.
     */
    public static void scale(int[] dst, int dstOffset, int dstW, int dstH,
                             int[] src, int srcOffset, int srcW, int srcH, boolean centred) {
        int half = centred ? 1 : 0;
        for (int y = 0; y < dstH; y++) {
            int row = srcOffset + ((2 * y + half) * srcH / (2 * dstH)) * srcW;
            int d = dstOffset + y * dstW;
            for (int x = 0; x < dstW; x++) {
                dst[d + x] = src[row + (2 * x + half) * srcW / (2 * dstW)];
            }
        }
    }
}
