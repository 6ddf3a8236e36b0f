/*
 * A Canvas that fits a fixed logical application area onto the physical screen, turns device input
 * into queued events, and paints each frame. updateLayout must run first: it computes a 16.16
 * fixed-point scale and centring offsets, sizes the offscreen buffer and sets ready. Until then
 * paint shows an error or splash screen and all input is dropped. The key and pointer callbacks
 * only pack events into Application.eventQueue, and dispatchKey and dispatchPointer later route
 * them to the focused window. requestRepaint and paint share the painting and repaintPending flags
 * under this object's monitor, so a caller off the event thread blocks until its frame is drawn.
 */
package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.ChangeListener;
import unnamed.ImageBuffer;
import unnamed.TextRenderer;

public final class Desktop
extends Canvas {
    private static int frameCounter = 0;
    /**
     * Copied from Canvas.isDoubleBuffered() each time updateLayout runs.
     */
    public static boolean doubleBuffered = false;
    /**
     * Carries only the scaled area's size, with no pixels; paintFrame stores the live Graphics in
     * it for each frame.
     */
    public ImageBuffer offscreen;
    /**
     * Holds Window objects in insertion order, which is also the order they are drawn and notified
     * in.
     */
    private ChangeListener windows = new ChangeListener(4, 50, "Desktop.windows");
    private Window focusedWindow = null;
    /**
     * The value -1 means no background fill.
     */
    private int backgroundColor = -1;
    public ImageBuffer background;
    /**
     * 0 stretches the background image over the scaled area with drawAlpha; any other value tiles
     * it.
     */
    public int backgroundMode = 0;
    /**
     * Top-left corner of the centred scaled area, used to translate drawing and to shift pointer
     * coordinates.
     */
    private static int offsetX;
    private static int offsetY;
    public static int scaledWidth;
    public static int scaledHeight;
    /**
     * Fixed-point 16.16 factor, where 65536 means 1.0; it stays 0 until updateLayout runs.
     */
    public static int scale;
    public static Font font = Font.getFont(64, 0, 8);
    boolean ready;
    /**
     * Shown as red text by paintFrame while ready is still false.
     */
    static Throwable startupError;
    private static ImageBuffer logo;
    /**
     * The constructing thread; requestRepaint never blocks when called from it.
     */
    private Thread eventThread;
    private boolean painting;
    private boolean repaintPending;
    /**
     * Set by requestRepaint; while true, paintFrame calls onRender instead of onUpdate for every
     * window.
     */
    private boolean paused;
    private ChangeListener filters;
    private DeviceInfo activeDialog;

    public Desktop() {
        this.filters = new ChangeListener(4, 50, "Desktop.filters");
        this.eventThread = Thread.currentThread();
        this.activeDialog = null;
    }

    /**
     * Precondition: sh and Application.height must be nonzero, or the ratio division throws.
     */
    final void updateLayout() {
        int sw = ScreenMetrics.width;
        int sh = ScreenMetrics.height;
        if (sw == Application.width && sh == Application.height) {
            scale = 65536;
            scaledWidth = Application.width;
            scaledHeight = Application.height;
            offsetX = 0;
            offsetY = 0;
        } else {
            // aspect ratios in 16.16 fixed point
            int scrRatio = (sw << 16) / sh;
            int appRatio = (Application.width << 16) / Application.height;
            if (appRatio == scrRatio) {
                // Equal aspect ratios mean no bars are needed, so only the scale differs from 1.0;
                // for example, a 480x640 screen and a 240x320 area give 32768.
                scale = (Application.width << 16) / sw;
                scaledWidth = Application.width;
                scaledHeight = Application.height;
                offsetX = 0;
                offsetY = 0;
            } else {
                // For example, a 320x240 screen (ratio 87381) and a 240x320 area (ratio 49152)
                // take the else branch: scale = (240<<16)/320 = 49152, scaledHeight =
                // toPhysical(240) = 180, and offsetY = (320-180)>>1 = 70.
                boolean fitHorizontal = appRatio > scrRatio;
                if (fitHorizontal) {
                    scale = (Application.height << 16) / sh;
                    scaledWidth = Desktop.toPhysical(sw);
                    scaledHeight = Application.height;
                    offsetX = Application.width - scaledWidth >> 1;
                    offsetY = 0;
                } else {
                    scale = (Application.width << 16) / sw;
                    scaledWidth = Application.width;
                    scaledHeight = Desktop.toPhysical(sh);
                    offsetX = 0;
                    offsetY = Application.height - scaledHeight >> 1;
                }
            }
        }
        doubleBuffered = this.isDoubleBuffered();
        this.offscreen = new ImageBuffer();
        // Pixels are dropped because frames are drawn straight to the Canvas Graphics; only the
        // dimensions matter here.
        this.offscreen.pixels = null;
        this.offscreen.width = scaledWidth;
        this.offscreen.height = scaledHeight;
        this.offscreen.pixelCount = scaledWidth * scaledHeight;
        // The splash logo is no longer drawn once ready is set, so it is released here.
        if (logo != null) {
            logo.dispose();
            logo = null;
        }
        this.ready = true;
    }

    public final Graphics getGraphics() {
        // Returns whatever Graphics the latest frame stored, which is translated by the offsets
        // while windows draw.
        return this.offscreen.graphics;
    }

    public final Graphics getBufferGraphics() {
        return this.offscreen.graphics;
    }

    /**
     * Adding 32768 before the shift rounds half up: 240 at scale 49152 gives (11796480+32768)>>16
     * = 180. n*scale must fit in an int.
     */
    public static int toPhysical(int n) {
        if (scale == 65536) {
            return n;
        }
        return n * scale + 32768 >> 16;
    }

    /**
     * This inverts toPhysical with truncation, so 180 at scale 49152 gives 11796480/49152 = 240.
     * It needs updateLayout to have set scale, because a scale of 0 makes the division throw
     * ArithmeticException.
     */
    public static int toLogical(int n) {
        if (scale == 65536) {
            return n;
        }
        return (n << 16) / scale;
    }

    /**
     * The raw size is kept in realWidth and realHeight, while the logical height is snapped. A
     * width of 240 with height 293..319 becomes 240x320, and a width of 320 with height 213..239
     * becomes 320x240, so 240x300 is treated as 240x320.
     */
    static void setRealSize(int w, int h) {
        Application.realWidth = w;
        Application.realHeight = h;
        if (w == 240 && h < 320 && h > 292) {
            h = 320;
        } else if (w == 320 && h < 240 && h > 212) {
            h = 240;
        }
        Application.width = w;
        Application.height = h;
        DeviceInfo.screenWidth = w;
        DeviceInfo.screenHeight = h;
    }

    protected final void sizeChanged(int w, int h) {
        Desktop.setRealSize(w, h);
        if (this.ready) {
            // the screen was rotated away from the initial orientation: pause until it is rotated back
            if (Application.busy = Application.initialized && w != h && Application.savedWidth == h && Application.savedHeight == w) {
                Application.speaker.pause();
                this.setWindowsVisible(false);
                return;
            }
            // Reached on every non-rotated resize after layout, not only when a rotation is
            // undone.
            this.setWindowsVisible(true);
            Application.speaker.resume();
        }
    }

    public final void onReady() {
    }

    public final void addWindow(Window w, String title) {
        // Duplicates are ignored, so the title is set only on the first add. onAdded runs after
        // insertion, so the window is already in the list.
        if (this.windows.contains(w)) {
            return;
        }
        w.title.setText(title);
        this.windows.add(w);
        w.onAdded();
    }

    final Window getWindow(int index) {
        return (Window)this.windows.elementAt(index);
    }

    final int indexOfWindow(Window w) {
        return this.windows.indexOf(w);
    }

    public final void setFocus(Window w) {
        // Only added windows can take focus, and nothing here clears focus back to null.
        if (!this.windows.contains(w)) {
            return;
        }
        this.focusedWindow = w;
    }

    protected final void keyPressed(int key) {
        if (this.ready && !Application.busy) {
            // Type 1 events carry the key code, with action 1 for press and 0 for release.
            Application.eventQueue.enqueue(EventQueue.packEvent(1, 1, key));
        }
    }

    protected final void keyReleased(int key) {
        if (this.ready && !Application.busy) {
            Application.eventQueue.enqueue(EventQueue.packEvent(1, 0, key));
        }
    }

    protected final void pointerPressed(int x, int y) {
        if (this.ready && !Application.busy) {
            // Coordinates are packed as x<<16|y, so y must lie in 0..65535 or it bleeds into x's
            // bits. Actions are 1 for press, 0 for release and 3 for drag.
            Application.eventQueue.enqueue(EventQueue.packEvent(2, 1, x << 16 | y));
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (this.ready && !Application.busy) {
            Application.eventQueue.enqueue(EventQueue.packEvent(2, 0, x << 16 | y));
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (this.ready && !Application.busy) {
            Application.eventQueue.enqueue(EventQueue.packEvent(2, 3, x << 16 | y));
        }
    }

    final void dispatchKey(int action, int keyCode) {
        if (this.focusedWindow != null && this.focusedWindow.enabled && this.focusedWindow.visible) {
            this.focusedWindow.onKey(action, keyCode);
        }
    }

    final void dispatchPointer(int action, int x, int y) {
        int padX = x - offsetX;
        int padY = y - offsetY;
        // The bounds are inclusive of scaledWidth and scaledHeight; for example, a raw y of 100
        // with offsetY 70 gives padY 30.
        if (padX >= 0 && padX <= scaledWidth && padY >= 0 && padY <= scaledHeight) {
            if (this.focusedWindow != null && this.focusedWindow.enabled && this.focusedWindow.visible) {
                int localX = padX - this.focusedWindow.x;
                int localY = padY - this.focusedWindow.y;
                if (localX >= 0 && localX < this.focusedWindow.width && localY >= 0 && localY < this.focusedWindow.height) {
                    // The window gets coordinates relative to itself, while the listener below
                    // gets scaled-area coordinates. focusedWindow is re-read after each callback,
                    // so a callback that calls setFocus redirects the later calls.
                    this.focusedWindow.onPointer(action, localX, localY);
                    if (this.focusedWindow != null && this.focusedWindow.listener != null) {
                        this.focusedWindow.listener.onPointerEvent(this.focusedWindow, action, padX, padY);
                    }
                    if (this.focusedWindow != null) {
                        this.focusedWindow.onEvent(action);
                    }
                }
            }
        }
    }

    final void setWindowsVisible(boolean visible) {
        int n = this.windows.size;
        for (int i = 0; i < n; ++i) {
            Window window = (Window)this.windows.elementAt(i);
            window.onVisibilityChanged(visible);
        }
    }

    public final void hideNotify() {
        if (DeviceInfo.platformVendor == 0 && this.ready) {
            Application.speaker.pause();
        }
    }

    public final void showNotify() {
        if (DeviceInfo.platformVendor == 0 && this.ready) {
            Application.speaker.resume();
        }
    }

    final boolean hasActiveWindows() {
        int n = this.windows.size;
        for (int i = 0; i < n; ++i) {
            Window window = (Window)this.windows.elementAt(i);
            // A window counts as active only if it is non-null, enabled and running.
            if (window == null || !window.enabled || !window.isRunning()) continue;
            return true;
        }
        return false;
    }

    public final void requestRepaint(boolean paused) {
        this.paused = paused;
        // A request made during a paint only marks a pending frame and returns without waiting;
        // paint draws that extra frame.
        if (this.painting) {
            this.repaintPending = true;
            return;
        }
        this.painting = true;
        Thread thread = Thread.currentThread();
        // repaint() only schedules paint. painting is checked again inside the lock, so if paint
        // has already finished there is nothing to wait for. An interrupt ends the wait early.
        this.repaint();
        synchronized (this) {
            // wait for paint() unless called from the event thread, which would deadlock
            if (thread != this.eventThread && this.painting) {
                try {
                    this.wait();
                }
                catch (InterruptedException interruptedException) {
                }
            }
        }
    }

    protected final void paint(Graphics g) {
        synchronized (this) {
            this.paintFrame(g);
            // painting is cleared before the pending frame is drawn, because the whole sequence is
            // inside the lock that requestRepaint's check and wait also use.
            this.painting = false;
            if (this.repaintPending) {
                this.repaintPending = false;
                // The pending frame is drawn inside the same lock, then every thread waiting in
                // requestRepaint is woken.
                this.paintFrame(g);
            }
            this.notifyAll();
        }
    }

    /**
     * Picks one of three screens: the startup screen (error or splash) while not ready, the paused
     * message while Application.busy is set, and otherwise the normal frame.
     */
    private void paintFrame(Graphics g) {
        int w;
        int h;
        block31 : {
            block32 : {
                if (this.ready) break block31;
                w = this.getWidth();
                h = this.getHeight();
                g.setFont(font);
                if (startupError == null) break block32;
                String text = startupError.toString();
                // For out-of-memory errors, memory statistics in kilobytes are appended. The text
                // is wrapped inside a 5-pixel margin on a white background.
                if (startupError instanceof OutOfMemoryError) {
                    int usedMem = Application.getUsedMemory();
                    int totalMem = Application.getTotalMemory();
                    text = text + "\nMemory Used:" + usedMem + "k, Total:" + totalMem + "k";
                }
                if (Application._executionContext != null) {
                    text = text + "\n" + Application._executionContext;
                }
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, w, h);
                g.setColor(0xFF0000);
                int pad = 5;
                TextRenderer.drawText(g, pad, pad, w - pad * 2, h - pad * 2, text, 0);
                return;
            }
            // The logo is loaded lazily on the first splash frame; if the resource is missing, the
            // existence check repeats on each frame.
            if (logo == null) {
                String resourcePath = "/dorrenix.gif";
                if (Application.checkResourceExistence("/dorrenix.gif")) {
                    logo = ImageBuffer.loadPath(resourcePath);
                } else {
                    logo = null;
                }
            }
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
            String text = "Northwind Games";
            text = text + String.valueOf('\u00ae');
            int twidth = font.stringWidth(text);
            int theight = font.getHeight();
            if (logo != null) {
                logo.draw(g, w - logo.width >> 1, (h >> 1) - logo.height - theight - 16);
            }
            int x = w - twidth >> 1;
            int y = h - theight >> 1;
            g.setColor(0);
            // Anchor 20 is Graphics.TOP|Graphics.LEFT, and the text sits 20 pixels above the
            // vertical centre.
            g.drawString(text, x, y - 20, 20);
            g.setColor(8421504);
            String label = "Java: ";
            label = label + (DeviceInfo.platformName != null ? DeviceInfo.platformName : "generic");
            g.drawString(label, offsetX + 2, offsetY + h - 25, 20);
            return;
        }
        if (Application.busy) {
            int screenW = scaledWidth;
            int screenH = scaledHeight;
            int short_side = Math.min(screenW, screenH);
            int long_side = Math.max(screenW, screenH);
            g.setColor(0);
            // Filling a square of the long side covers the whole screen in either orientation. The
            // text wraps to the short side minus 8 pixels on each edge, in a box 150 pixels tall.
            g.fillRect(0, 0, long_side, long_side);
            int pad = 8;
            int lineWidth = short_side - pad * 2;
            String message = "APPLICATION PAUSED\n\nThis application does not support dynamic screen orientation switching. Please switch the screen orientation back to continue the application.";
            int msgHeight = 150;
            g.setColor(0xFFFFFF);
            g.setFont(font);
            TextRenderer.drawText(g, pad, pad, lineWidth, msgHeight, message, 0);
            return;
        }
        boolean pause = this.paused;
        // Windows that draw through getGraphics draw directly on this Canvas Graphics, translated
        // so that 0,0 is the scaled area's corner.
        this.offscreen.graphics = g;
        g.translate(offsetX, offsetY);
        if (this.background != null) {
            if (this.backgroundMode == 0) {
                this.background.drawAlpha(g, 0, 0, scaledWidth, scaledHeight);
            } else {
                if (DeviceInfo.platformVendor == 9) {
                    g.drawRect(0, 0, scaledWidth, scaledHeight);
                }
                this.background.tile(g, 0, 0, scaledWidth, scaledHeight);
            }
        } else if (this.backgroundColor != -1) {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, scaledWidth, scaledHeight);
        }
        int n = this.windows.size;
        for (int i = 0; i < n; ++i) {
            Window window = (Window)this.windows.elementAt(i);
            if (!window.enabled) continue;
            // Windows that are paused, backgrounded or stopped are only re-rendered; running
            // windows get onUpdate. Disabled windows are skipped entirely.
            if (pause || Application._pausedInBackground || !window.running) {
                window.onRender();
                continue;
            }
            window.onUpdate();
        }
        g.translate(-offsetX, -offsetY);
        // black out the letterbox bars around the scaled area
        g.setColor(0);
        int ox = offsetX;
        int oy = offsetY;
        int cw = scaledWidth;
        int ch = scaledHeight;
        int fw = Application.width;
        int fh = Application.height;
        // Only one pair of bars is drawn, top and bottom or else left and right. The far bar
        // starts one pixel inside the area: with oy 70, ch 180 and fh 320 it fills rows 249 to
        // 319.
        if (ch < fh) {
            g.fillRect(0, 0, fw, oy);
            g.fillRect(0, oy + ch - 1, fw, fh - (oy + ch) + 1);
            return;
        }
        if (cw < fw) {
            g.fillRect(0, 0, ox, fh);
            g.fillRect(ox + cw - 1, 0, fw - (ox + cw) + 1, fh);
            return;
        }
    }
}
