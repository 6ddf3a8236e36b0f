/*
 * Copies Desktop's current scaled area size into private static fields when saveSize is called.
 */
package com.dorrenix.minifc.miniawt;

public class SizeSnapshot {
    private static int savedWidth;
    private static int savedHeight;

    public static void saveSize() {
        savedWidth = Desktop.scaledWidth;
        savedHeight = Desktop.scaledHeight;
    }
}
