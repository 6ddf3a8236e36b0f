/*
 * Drains Application.eventQueue on its own thread and sends each packed event to the desktop,
 * calling Application.idleWait and runScheduledTask only when the queue is empty. Pausing sets a
 * flag that the loop checks at the top, waiting on this object until resumeThread notifies it.
 * running is only set in start, so the loop ends only when something throws, and that reaches
 * Application.handleFatal.
 */
package com.dorrenix.minifc.miniawt;

/**
 * Manages Event Driven operations.
 */
final class EventPumpThread extends Thread {

    /**
     * Whether the thread keeps running.
     */
    private boolean running;

    /**
     * Whether the thread is paused.
     */
    private boolean paused;

    /**
     * starts the Thread.
     */
    public final void start() {
        // Set before super.start so run sees a running, unpaused state.
        running = true;
        paused = false;
        super.start();
    }

    /**
     * Pause the Thread.
     */
    public final synchronized void pauseThread() {
        // Only raises the flag; an event already being dispatched finishes first.
        if (!paused) {
            paused = true;
        }
    }

    /**
     * Resume the Thread.
     */
    public final synchronized void resumeThread() {
        if (paused) {
            paused = false;
            notify();
        }
    }

    /**
     * Runs the Thread.
     */
    public final void run() {
        long event;
        int data, type, id;

        try {
            while (running) {
                synchronized (this) {
                    // Re-checks the flag after each wake-up, so a spurious notify does not resume
                    // the loop.
                    while (paused) {
                        try {
                            wait();
                        }
                        catch (Exception e) {
                            // ignored
                        }
                    }
                }

                // Zero means the queue is empty, so an event packed as 0 cannot be told apart from
                // no event.
                if ((event = Application.eventQueue.dequeue()) != 0) {
                    // With input disabled, events are still dequeued and thus dropped.
                    if (Application.userInputEnabled) {
                        Desktop desktop = Application.desktop;
                        data = (int) event;

                        // type is the event type, id is the 16-bit id, and data is the upper 32-bit
                        // payload.
                        type = data >> 16;
                        id = data & 0xFFFF;
                        data = (int) (event >> 32);

                        if (type == 1) {
                            desktop.dispatchKey(id, data);
                        }
                        else if (type == 2) {
                            // The payload holds x in its high 16 bits and y in its low 16: payload
                            // (100<<16)|50 gives x 100, y 50.
                            desktop.dispatchPointer(id, data >> 16, data & 0xFFFF);
                        }
                        else if (type == 5) {
                            // no action
                        }
                        else if (type == 3) {
                            Window.repaintDesktop();
                        }
                        else if (type == 4) {
                            desktop.setFocus(desktop.getWindow(data));
                        }
                    }
                    // Skips the idle step so the queue fully drains before any sleep or scheduled
                    // task.
                    continue;
                }

                Application.idleWait();
                Application.runScheduledTask();
            }
        } catch (Throwable th) {
            Application.handleFatal(th);
        }
    }
}
