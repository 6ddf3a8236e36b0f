package unnamed;

/**
 * 0xRRGGBB colour helpers.
 */
public final class ColorUtil {
    private ColorUtil() {
    }

    public static int toRgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    public static int toAlpha(int argb) {
        return argb >>> 24;
    }

    /**
     * Adds each channel of delta to the colour's, capped at 0xFF.
     */
    public static int lighten(int color, int delta) {
        int c = 0;
        for (int s = 0; s <= 16; s += 8) {
            c |= Math.min(0xFF, ((color >> s) & 0xFF) + ((delta >> s) & 0xFF)) << s;
        }
        return c;
    }

    /**
     * Subtracts each channel of delta from the colour's, floored at 0.
     */
    public static int darken(int color, int delta) {
        int c = 0;
        for (int s = 0; s <= 16; s += 8) {
            c |= Math.max(0, ((color >> s) & 0xFF) - ((delta >> s) & 0xFF)) << s;
        }
        return c;
    }
}
