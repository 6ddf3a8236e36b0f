/*
 * Runs as the MIDlet and keeps the process-wide state that the rest of the runtime reads through
 * static fields. The constructor creates the desktop, shows it full screen, records the screen
 * size and maps the platform name to a vendor code. The first startApp call builds the console,
 * event queue, sound controller and, for some vendors, block pools. It also derives orientation
 * and a logical layout size, then runs onCreate at once or through StartupThread when graphics are
 * not ready yet. Later calls start or resume the EventPumpThread, which drains events and between
 * them calls idleWait and runScheduledTask; _allocBlock and _freeBlock share the block pools.
 */
package com.dorrenix.minifc.miniawt;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppInfo;
import unnamed.Accelerometer;
import unnamed.BlockPool;
import unnamed.Block;
import unnamed.ChangeListener;
import unnamed.ImageBuffer;
import unnamed.KeyFactory;
import unnamed.MathUtil;
import unnamed.PropertyStore;
import unnamed.SoundController;
import unnamed.TextBuffer;

/**
 * Represents an application.
 */
public class Application extends MIDlet {
    public static boolean restartable;

    /**
     * Set by the constructor; static helpers such as exit and getCommandLineArguments dereference
     * it, so they need an Application to exist.
     */
    public static Application instance;
    public static boolean initialized;

    /**
     * Enables or disables user's input.
     */
    public static boolean userInputEnabled = true;

    /**
     * The virtual width and height of the application.
     * <p> For the real screen size see {@link Application#realWidth} and {@link Application#realHeight}.
     */
    public static int width, height;

    /**
     * The real size of the screen.(unit:pixel)
     * @see Application#width
     * @see Application#height
     */
    public static int realWidth, realHeight;

    public static Desktop desktop;

    /**
     * idleWait clamps this to 0..10 and sleeps level*10+1 ms per idle pass, e.g. level 3 gives 31
     * ms and level 15 gives 101 ms.
     */
    public static int powerSavingLevel;

    public static SoundController speaker;

    /**
     * Stays null until setLanguageTable finds its resource; while null every lookup returns the
     * caller's default.
     */
    public static PropertyStore languageTable;
    public static Console console;

    public static Accelerometer accelerometer;

    public static String _TEXT(String text) {
        return text;
    }

    public static char _TEXT(char text) {
        return text;
    }

    public static String LT_TEXT(String lt_key, String default_context) {
        return getTextFromLT(lt_key, default_context);
    }

    /**
     * Set by pauseApp and cleared by resumeApp; while set, idleWait skips repainting and sleeps 50
     * ms.
     */
    public static boolean _pausedInBackground;
    public static String _executionContext;

    static boolean busy;
    static int savedWidth;
    static int savedHeight;
    /**
     * Created in the first startApp pass, so clearAllEvents must not run before it.
     */
    static EventQueue eventQueue;
    /**
     * Indexed by block type; only slots 0 to 4 are ever filled or cleared, and a null slot makes
     * _allocBlock create a fresh array.
     */
    static BlockPool[] blockPools;

    /**
     * One slot only: each callSerially replaces whatever task was pending.
     */
    private static Runnable scheduledTask = null;
    private static boolean scheduledTaskOnce = true;
    private static String scheduledTaskContext;

    private static int[] tempInts = new int[3];
    /**
     * Null until the first startApp call that finds the desktop ready; startApp uses this to tell
     * a first start from a resume.
     */
    private static EventPumpThread eventThread;

    /**
     * Negative values become 400; it scales the type 2 pool, and 0 makes ImageBuffer blocks bypass
     * the pools.
     */
    private static int screenClass;

    ///////////////////////////////////////////////////////////////////////////
    //----------- lifecycle methods
    ///////////////////////////////////////////////////////////////////////////

    public Application() {
        // Any negative value selects the default screen class.
        this(-1);
    }

    public Application(int screenClass) {
        // Assigned before anything else so static helpers and subclass hooks run from createApp
        // can reach the instance.
        instance = this;

        blockPools = new BlockPool[6];

        if ((Application.screenClass = screenClass) < 0) {
            Application.screenClass = 400;
        }

        // Must exist before createApp, which makes it the current displayable.
        desktop = new Desktop();

        // Runs preCreate and requests full-screen mode, so the width and height read next are
        // taken after that request.
        createApp();

        int screenWidth = desktop.getWidth();
        int screenHeight = desktop.getHeight();
        DeviceInfo.screenWidth = screenWidth;
        DeviceInfo.screenHeight = screenHeight;

        // The property can be null; the vendor block is then skipped and platformType and
        // platformVendor keep their default 0.
        DeviceInfo.platformName = System.getProperty("microedition.platform");

        if (DeviceInfo.platformName != null) {
            // Lower-casing makes the substring tests below case-insensitive.
            DeviceInfo.platformName = DeviceInfo.platformName.toLowerCase();
        }

        if (DeviceInfo.platformName != null) {
            DeviceInfo.platformType = 0;

            String platformID = DeviceInfo.platformName;

            // Tests run in order and the first hit wins, so a name matching two tests takes the
            // earlier code; a name matching none gets 7.
            if (platformID.indexOf("nokia") != -1) {
                DeviceInfo.platformVendor = 0; // Nokia
            } else if (platformID.indexOf("ericsson") != -1) {
                DeviceInfo.platformVendor = 1; // Sony Ericsson
            } else if (platformID.indexOf("intent") != -1) {
    			DeviceInfo.platformVendor = 4; // Intent
            } else if (platformID.indexOf("rim") != -1 ||
                       DeviceInfo.platformName.indexOf("blackberry") != -1) {
                DeviceInfo.platformVendor = 3; // BlackBerry
            } else if (platformID.indexOf("lg-") != -1) {
                DeviceInfo.platformVendor = 9; // LG
            } else if (platformID.indexOf("gt-") != -1 ||
                       platformID.indexOf("sgh-") != -1 ||
                       platformID.indexOf("sph-") != -1 ||
    			       platformID.indexOf("sch-") != -1 ||
                       platformID.indexOf("samsung") != -1) {
                DeviceInfo.platformVendor = 10; // Samsung
    		} else if (platformID.indexOf("sunmicrosystems") != -1) {
    			DeviceInfo.platformVendor = 6; // Sun
            } else {
                DeviceInfo.platformVendor = 7; // unknown vendor
            }
        }

        // Only probes for the class; the outcome is not recorded.
        try {
            Class.forName("com.nokia.mid.ui.DirectGraphics");
        } catch (java.lang.ClassNotFoundException e) {
            // Nokia UI API not available
        }
    }

    public void update() {
        desktop.requestRepaint(true);
    }

    public static void clearAllEvents() {
        eventQueue.clear();
    }

    public static void callSerially(Runnable target, String context) {
        callSerially(target, context, true);
    }

    /**
     * Locks the class, the same lock runScheduledTask takes, so task, flag and context change
     * together.
     */
    public static synchronized void callSerially(Runnable target, String context,
                                    boolean once) {
        scheduledTask = target;
        scheduledTaskOnce = once;
        scheduledTaskContext = context;
    }

    public static synchronized void cancelScheduledTask() {
        // Clears only the task; getScheduledTaskContext still returns the last context.
        scheduledTask = null;
    }

    public static String getScheduledTaskContext() {
        return scheduledTaskContext;
    }

    ///////////////////////////////////////////////////////////////////////////
    //----------- platform specified methods
    ///////////////////////////////////////////////////////////////////////////

    public final void createApp() {
        // The preCreate hook runs before the desktop is shown.
        preCreate();

        Display current = Display.getDisplay(this);
        current.setCurrent(desktop);

        desktop.setFullScreenMode(true);
    }

    public final void startApp() {
        // Three entry cases: desktop not ready runs full set-up, ready with no pump thread starts
        // it, otherwise the call is a resume.
        if (!desktop.ready) { // the real start up
            // get the application's name
            AppInfo.name = instance.getAppProperty("MIDlet-Name");

            desktop.requestRepaint(true);

            console = new Console();

            eventQueue = new EventQueue(8);

            // sound controller
            speaker = new SoundController();

            // Pools are made only for vendor codes other than 3, 0, 9, 6 and 7; a null platform
            // name leaves the vendor at 0, so it gets no pools.
            if (DeviceInfo.platformVendor != 3 &&
                DeviceInfo.platformVendor != 0 &&
                DeviceInfo.platformVendor != 9 &&
                DeviceInfo.platformVendor != 6 &&
                DeviceInfo.platformVendor != 7) {
                // Sizes are in units of 1024, applied by the shift below; the loop reads only the
                // first five entries.
                int[] bufSizes = {16, 0, 64, 0, 32, 0};

                // Vendor 1 forces screenClass 0, which drops the extra type 2 size and makes
                // ImageBuffer blocks skip the pools.
                if (DeviceInfo.platformVendor == 1) {
                    screenClass = 0;
                }

                // Example: screenClass 400 and width 240 give 96000/176 = 545 in integer division,
                // so entry 2 becomes 64+545 = 609.
                bufSizes[2] += screenClass * desktop.getWidth() / 176;

                for (int i = 0; i < 5; ++i) {
                    if (bufSizes[i] > 0) {
                        // The size times 1024 is shifted right by the type's entry in
                        // BlockPool.shifts, e.g. entry 0 gives 16384 >> shifts[0].
                        blockPools[i] = new BlockPool(this, i,
                                (bufSizes[i] << 10) >> BlockPool.shifts[i]);
                    }
                }
            }

            try {
                int w = desktop.getWidth(), h = desktop.getHeight();
                // The real size is set only when no virtual size exists yet or the screen is
                // larger; orientation below reads width and height after this.
                if (width == 0 || height == 0 || w > width || h > height) {
                    Desktop.setRealSize(w, h);
                }

                if (width > height) {
                    ScreenMetrics.orientation = 2; // landscape
                } else if (width < height) {
                    ScreenMetrics.orientation = 0; // portrait
                } else {
                    ScreenMetrics.orientation = 1; // square
                }

                if (ScreenMetrics.orientation == 1) {
                    ScreenMetrics.layout = 2;
                } else {
                    int longSide = Math.max(DeviceInfo.screenWidth, DeviceInfo.screenHeight);
                    int shortSide = Math.min(DeviceInfo.screenWidth, DeviceInfo.screenHeight);
    
                    // The ratio is scaled by 10000 and uses the device size: 400x240 gives 16666,
                    // so layout 1; 320x240 gives 13333, so layout 0. A zero short side throws,
                    // which the catch below handles.
                    int ratio = (longSide*10000)/shortSide;
                    if (ratio >= 14999) {
                        ScreenMetrics.layout = 1; // elongated screen
                    } else {
                        ScreenMetrics.layout = 0;
                    }

                    // 480x320 gives exactly 15000, which would count as elongated, so it is forced
                    // back to layout 0.
                    if (longSide == 480 && shortSide == 320) {
                        ScreenMetrics.layout = 0;
                    }
                }

                // Logical size: layout 0 is 240x320 portrait or 320x240 landscape; square is
                // 320x320 when the device width exceeds 280, else 240x240; layout 1 is 240x400 or
                // 400x240.
                if (ScreenMetrics.layout != 1) {
                    if (ScreenMetrics.orientation != 1) {
                        if (ScreenMetrics.orientation == 0) {
                            ScreenMetrics.width = 240;
                            ScreenMetrics.height = 320;
                        } else {
                            ScreenMetrics.width = 320;
                            ScreenMetrics.height = 240;
                        }
                    } else if (DeviceInfo.screenWidth > 280) {
                        ScreenMetrics.width = 320;
                        ScreenMetrics.height = 320;
                    } else {
                        ScreenMetrics.width = 240;
                        ScreenMetrics.height = 240;
                    }
                } else if (ScreenMetrics.orientation == 0) {
                    ScreenMetrics.width = 240;
                    ScreenMetrics.height = 400;
                } else {
                    ScreenMetrics.width = 400;
                    ScreenMetrics.height = 240;
                }

                desktop.updateLayout();

                Console.saveSize();
                desktop.requestRepaint(true);

                // Without graphics the start-up finishes on StartupThread, which polls every 100
                // ms and then calls onCreate and startApp.
                if (desktop.offscreen.graphics == null) {
                    // wait in the background until the graphics are ready
                    StartupThread startupThread = new StartupThread(this);
                    startupThread.start();
                } else {
                    onCreate();
                    // Re-enters startApp; with the desktop ready this takes the branch that starts
                    // the event pump.
                    startApp();
                }
            } catch (Throwable e1) {
                // Catches any Throwable, errors included, and shows it as a fatal error.
                showFatalError(e1);
            }

            // Runs on both paths, so initialized can be true before StartupThread has called
            // onCreate.
            savedWidth = width;
            savedHeight = height;
            initialized = true;
        } else if (eventThread == null) {
            eventThread = new EventPumpThread();
            eventThread.start();
        } else {
            resumeApp();
        }
    }

    public final void pauseApp() {
        // Calls before the desktop is ready do nothing; once ready, eventThread must already exist
        // or this throws.
        if (desktop.ready) {
            // Set first so idleWait stops repainting before the pump is paused.
            _pausedInBackground = true;

            eventThread.pauseThread();

            Application.speaker.pause();

            desktop.setWindowsVisible(false);
        }
    }

    public final void resumeApp() {
        if (desktop.ready) {
            // Undoes pauseApp in reverse order, clearing the background flag last.
            desktop.setWindowsVisible(true);

            Application.speaker.resume();

            eventThread.resumeThread();

            _pausedInBackground = false;
        }
    }

    public final void destroyApp(boolean unconditional) {
        // Pausing first halts event dispatch and sound before the speaker is closed.
        pauseApp();

        speaker.close();

        onTerminate();

        instance.notifyDestroyed();
    }

    /**
     * Subclass hook called from the constructor before the desktop is shown.
     */
    public void preCreate() {
    }

    /**
     * Subclass hook called once graphics are ready, just before startApp re-enters.
     */
    public void onCreate() {
    }

    /**
     * Subclass hook called from destroyApp after sound is closed and before notifyDestroyed.
     */
    public void onTerminate() {
    }

    public static void exit() {
        instance.destroyApp(true);
    }

    ///////////////////////////////////////////////////////////////////////////
    //----------- static utilities
    ///////////////////////////////////////////////////////////////////////////

    public static final String getApplicationName() {
        return AppInfo.name;
    }

    /**
     * Returns the default resource path, which is the resource root '/'.
     */
    public static final String getResourcePath() {
        return "/";
    }

    public static final void resourceNotFoundException(String resourcePath) {
        // throwException only prints a stack trace, so the caller continues.
        throwException("Error: Can not find resource: '" + resourcePath +
                              "'");
    }

    public static final String getCommandLine() {
        return getCommandLineArguments();
    }

    public static final String getCommandLineArguments() {
        // Returns null when the attribute is absent.
        return instance.getAppProperty("App-Arguments");
    }

    public static final void print(String msg) {
        System.out.print(msg);
    }

    public static final void println(String msg) {
        System.out.println(msg);
    }

    public static boolean isConsoleAvailable() {
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    //----------- error handling
    ///////////////////////////////////////////////////////////////////////////

    private static void showFatalError(Throwable e) {
        // Clearing ready and storing the error on Desktop lets the repaint requested below draw
        // the failure instead of the offscreen buffer.
        desktop.ready = false;
        Desktop.startupError = e;

        desktop.offscreen.dispose();
        desktop.offscreen = null;
        desktop.requestRepaint(true);

        e.printStackTrace();
        long base = System.currentTimeMillis();
        // keep the error on screen for four seconds
        while (System.currentTimeMillis() - base < 4000) {
		}

        instance.destroyApp(true);
    }

    ///////////////////////////////////////////////////////////////////////////
    //----------- internal methods
    ///////////////////////////////////////////////////////////////////////////

    public static void _clearXBuffer() {
        // Clears pools 0 to 4 and skips null slots.
        BlockPool bp;
        for (int i = 0; i < 5; ++i) {
            if ((bp = blockPools[i]) != null) {
                bp.clear();
            }
        }
    }

    public static void _allocBlock(Block block, int count, boolean keepContent) {
        // The block type indexes blockPools, so it must be between 0 and 5.
        int type = block.getType();
        boolean reuse = (blockPools[type] != null);

        if (block instanceof ChangeListener) {
            String path = ((ChangeListener) block).path;

            // A ChangeListener whose path contains "XBufHeap." always gets its own array, even
            // when a pool exists.
            if (path != null && path.indexOf("XBufHeap.") != -1) {
                reuse = false;
            }
        } else if (block instanceof ImageBuffer && screenClass == 0) {
            reuse = false;
        }

        Object newArr;
        if (reuse) {
            // The pool handles the resize and any copy of old content.
            blockPools[type].resize(block, count, keepContent);
        } else {
            // Copies min(count, old length) from the old offset: old length 10 and count 4 keeps 4
            // elements; count 20 keeps 10 and leaves the rest at default values.
            newArr = BlockPool.newArray(type, count);

            if (keepContent) {
                System.arraycopy(block.getArray(), block.getOffset(), newArr, 0,
                                 Math.min(count, block.getLength()));
            }
            // The fresh array starts at index 0, so offset resets and length becomes the new
            // count.
            block.setOffset(0);
            block.setLength(count);
            block.setArray(newArr);
        }
    }

    public static void _freeBlock(Block block) {
        int type = block.getType();
        // Only blocks whose array is the pool's storage go back to it; blocks with their own
        // arrays are left to the garbage collector.
        if (blockPools[type] != null && block.getArray() == blockPools[type].storage) {
            blockPools[type].release(block);
        }
    }

    public static void setLanguageTable(String filename, String prefixPath) {
        // When the resource is missing, any loaded table stays unchanged.
        if (checkResourceExistence(filename, prefixPath)) {
            if (languageTable != null) {
                // An existing table is emptied and reused instead of replaced.
                languageTable.clear();
            } else {
                languageTable = new PropertyStore();
            }
            languageTable.loadResource(filename, prefixPath, (ChangeListener) null);
        }
    }

    public static String getTextFromLT(String lt_key, String default_context) {
        if (languageTable == null) {
            return default_context;
        }
        // Strings are wrapped for the lookup and converted back before both buffers are released,
        // so the returned text does not depend on them.
        TextBuffer key = TextBuffer.create(lt_key);
        TextBuffer value = TextBuffer.create(default_context);
        String text = getTextFromLT(key, value).toString();
        key.release(); value.release();
        return text;
    }

    public static TextBuffer getTextFromLT(TextBuffer lt_key, TextBuffer defaultContext) {
        if (languageTable == null) {
            return defaultContext;
        }
        TextBuffer value = (TextBuffer) languageTable.getEntry(lt_key);
        // An empty entry counts as missing and yields the default.
        return (value == null || value.length() == 0) ? defaultContext : value;
    }

    public static void openAccelerometer() {
        accelerometer = new Accelerometer();
    }

    public static void closeAccelerometer() {
        if (accelerometer != null) {
            accelerometer = null;
        }
    }

    public static void printStackTrace() {
        // Prints the current call stack without throwing.
        new Exception().printStackTrace();
    }

    public static void throwException(String message) {
        try {
            // The exception is caught and printed right away, so nothing reaches the caller.
            throw new Exception(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void gc() {
        System.gc();
    }

    public static int getTotalMemory() {
        Runtime rt = Runtime.getRuntime();
        // Both values are cast to int, then shifted right by 10 to report KiB.
        int totalMemory = (int) rt.totalMemory();
        return totalMemory >> 10;
    }

    public static int getFreeMemory() {
        Runtime rt = Runtime.getRuntime();
        int freeMemory = (int) rt.freeMemory();
        return freeMemory >> 10;
    }

    public static int getUsedMemory() {
        Runtime rt = Runtime.getRuntime();
        int totalMemory = (int) rt.totalMemory();
        int freeMemory = (int) rt.freeMemory();
        return (totalMemory - freeMemory) >> 10;
    }

    public static void sleep(long milliseconds) {
        try {
            // An interrupt is printed and swallowed, so the sleep can end early.
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static InputStream getResourceAsStream(String filename) {
        // Makes the name absolute; an empty string throws StringIndexOutOfBoundsException here.
        if (filename.charAt(0) != '/') {
            filename = '/' + filename;
        }
        return Thread.currentThread().getClass().getResourceAsStream(filename);
    }

    /**
     * Builds the resource path from the resource name and path, then checks its existence.
     */
    public static boolean checkResourceExistence(String resourceName, String resourcePath) {
        return checkResourceExistence(KeyFactory.path(resourceName, resourcePath));
    }

    public static boolean checkResourceExistence(String resourcePath) {
        InputStream is;
        // Opens the stream only to test it exists; a failed close still reports true.
        if ((is = getResourceAsStream(resourcePath)) != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    public static void restart(String extraCommand) {
    }

    public static void shellExecute(String command, String uri) {
    }

    public static void shellExecute(String command, String uri, String params) {
    }

    static void handleFatal(Throwable th) {
        showFatalError(th);
    }

    static void idleWait() {
        // Repaints and sleeps briefly only while in the foreground, not busy and with active
        // windows; otherwise sleeps 50 ms.
        if (!_pausedInBackground && !busy && desktop.hasActiveWindows()) {
            desktop.requestRepaint(false);

            // power saving
            sleep(MathUtil.clamp(powerSavingLevel, 0, 10)*10 + 1);
        } else {
            sleep(50);
        }
    }

    static void runScheduledTask() {
        Runnable task;
        // The task is read under the lock but run outside it, so other threads can schedule while
        // it runs.
        synchronized (Application.class) {
            task = scheduledTask;
            // A one-shot task leaves the slot before it runs, so a task it schedules is kept. An
            // error from run reaches handleFatal through the pump loop.
            if (scheduledTaskOnce) {
                scheduledTask = null;
            }
        }
        // A repeating task stays in the slot and runs again on each idle pass.
        if (task != null) {
            task.run();
        }
    }
}
