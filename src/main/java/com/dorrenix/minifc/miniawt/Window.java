/*
 * Base class for windows managed by Desktop. Subclasses override the empty hooks that Desktop
 * calls: onUpdate or onRender on each frame, depending on running and pause state, plus onKey and
 * onPointer for focused input, onEvent and onVisibilityChanged. Windows cover the whole scaled
 * area once shown.
 */
package com.dorrenix.minifc.miniawt;

import unnamed.Animator2;
import unnamed.TextBuffer;

public class Window {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean enabled = true;
    public boolean visible = true;
    public TextBuffer title = TextBuffer.create();
    public PointerListener listener;
    public Animator2 animator = new Animator2();
    protected boolean running;

    public void onAdded() {
    }

    public void onUpdate() {
    }

    /**
     * The animator is started here but left running by stop.
     */
    public final void start() {
        this.running = true;
        this.animator.start();
    }

    public final void stop() {
        this.running = false;
    }

    public final boolean isRunning() {
        return this.running;
    }

    /**
     * Does nothing until the desktop is ready. Bounds are reset to the full scaled area even if
     * the window was already added.
     */
    public final void show(String title) {
        int width = Desktop.scaledWidth;
        int height = Desktop.scaledHeight;
        Desktop d = Application.desktop;
        if (d.ready) {
            this.x = 0;
            this.y = 0;
            this.width = width;
            this.height = height;
            d.addWindow(this, title);
        }
    }

    public static void repaintDesktop() {
        Desktop desktop = Application.desktop;
        if (desktop != null) {
            // Passing true makes that frame call onRender rather than onUpdate.
            desktop.requestRepaint(true);
        }
    }

    public void onRender() {
    }

    public final void close() {
        // Removal is deferred by queuing a type 3 event that carries the window's list index; a
        // window that was never added queues nothing.
        int index = Application.desktop.indexOfWindow(this);
        if (index != -1) {
            Application.eventQueue.enqueue(EventQueue.packEvent(3, 0, index));
        }
    }

    public void onKey(int action, int keyCode) {
    }

    public void onPointer(int action, int x, int y) {
    }

    public void onEvent(int action) {
    }

    public void onVisibilityChanged(boolean visible) {
    }
}
