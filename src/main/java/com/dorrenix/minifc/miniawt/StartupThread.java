package com.dorrenix.minifc.miniawt;

/**
 * Finishes the start up once the graphics are ready.
 */
final class StartupThread extends Thread {

    private final Application app;

    /**
     * Create a StartupThread.
     */
    StartupThread(Application app) {
        this.app = app;
    }

    /**
     * Wait for the desktop graphics to be ready.
     */
    public final void run() {
        // This polls every 100 ms until the graphics exist, then finishes start up on this thread.
        while (Application.desktop.offscreen.graphics == null) {
            Application.sleep(100);
        }

        app.onCreate();
        app.startApp();
    }
}
