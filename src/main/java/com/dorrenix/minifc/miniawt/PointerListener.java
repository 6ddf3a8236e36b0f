/*
 * Receives pointer events in scaled-area coordinates from Desktop.dispatchPointer, after the
 * window's own onPointer.
 */
package com.dorrenix.minifc.miniawt;

public interface PointerListener {
    public void onPointerEvent(Window window, int action, int x, int y);
}
