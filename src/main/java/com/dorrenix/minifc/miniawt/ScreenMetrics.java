package com.dorrenix.minifc.miniawt;

/**
 * The screen metrics chosen by Application.startApp and read by Desktop.updateLayout.
 */
public class ScreenMetrics {
    /**
     * 0 portrait, 1 square, 2 landscape.
     */
    public static int orientation;

    /**
     * 0 regular, 1 elongated screen, 2 square.
     */
    public static int layout;

    /**
     * The virtual size the pages are laid out for.
     */
    public static int width, height;
}
