package com.dorrenix.smartbunny;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.smartbunny._gamebase.GenericApp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet in MicroEmulator inside this JVM (the build forks one JVM a test class)
 * and reaches the program through the MIDlet's class loader, the only one that finds its
 * resources. Keys and the pointer go in from here; a test's static methods named in inside() run
 * in that class loader, against the program's live objects.
 */
public abstract class MidletTest {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static ClassLoader loader;
    protected static String[] startOptions;

    /**
     * Starts the MIDlet with the project's .jad plus the given lines, and the emulator options.
     */
    protected static void start(String jadLines, String... options) throws Exception {
        startOptions = options;
        File jad = File.createTempFile("midlet", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("src/main/jad/GameShell.jad")), "UTF-8");
        Files.write(jad.toPath(), (text + jadLines).getBytes("UTF-8"));
        final List<String> args = new ArrayList<String>(Arrays.asList("--logCallLocation", "false"));
        args.addAll(Arrays.asList(options));
        args.addAll(Arrays.asList("com.dorrenix.smartbunny.Main", "--propertiesjad", jad.getPath()));
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(args.toArray(new String[0]));
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while (loader == null && System.currentTimeMillis() < end) {
            if (MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().midlet != null) {
                loader = MIDletBridge.getMIDletAccess().midlet.getClass().getClassLoader();
            }
            Thread.sleep(50);
        }
        waitFor("started", "com.dorrenix.minifc.miniawt.Application", "initialized");
        settle();
    }

    /**
     * Inside: the program.
     */
    protected static GenericApp app() {
        return (GenericApp) Application.instance;
    }

    /**
     * Runs the static method of this test class, loaded by the MIDlet's class loader.
     */
    protected Object inside(String method, Object... args) throws Throwable {
        return call(getClass().getName(), method, args);
    }

    /**
     * Runs a public static method of a class loaded by the MIDlet's class loader. A method handle,
     * since Method.invoke, after some calls, makes an accessor class that loader cannot load.
     */
    protected static Object call(String className, String method, Object... args) throws Throwable {
        for (Method m : loader.loadClass(className).getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return MethodHandles.publicLookup().unreflect(m).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Waits until the program's static boolean field is true.
     */
    protected static void waitFor(String what, String className, String field) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!loader.loadClass(className).getField(field).getBoolean(null)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    protected static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses and releases a key, then lets the event pump handle it.
     */
    protected static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(80);
        display().keyReleased(code);
        settle();
    }

    /**
     * Taps the canvas at (x, y).
     */
    protected static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(80);
        display().pointerReleased(x, y);
        settle();
    }

    public static boolean idle;

    /**
     * Inside: asks the event pump to say when it has nothing left to do, unless a task of the
     * program's own waits in the pump's one slot (then false: ask again).
     */
    public static boolean markIdle() throws Exception {
        Field task = Application.class.getDeclaredField("scheduledTask");
        task.setAccessible(true);
        if (task.get(null) != null) {
            return false;
        }
        idle = false;
        Application.callSerially(new Runnable() {
            public void run() {
                idle = true;
            }
        }, "test");
        return true;
    }

    /**
     * Waits until the event pump has handled what was sent, and a frame more. The pump stands
     * still while the desktop is not shown (a text box) or after the MIDlet ended: then this
     * gives up after three seconds.
     */
    protected static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        try {
            Thread.sleep(150);
            while (!(Boolean) call(MidletTest.class.getName(), "markIdle")
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            while (!loader.loadClass(MidletTest.class.getName()).getField("idle").getBoolean(null)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            throw e;
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
        Thread.sleep(100);
    }

    /**
     * Inside: the colour at (x, y) of a frame that the desktop paints now, as it paints the screen.
     * (Reading the emulator's screen could catch a frame half drawn: the pump repaints non-stop.)
     */
    public static int paintedPixel(int x, int y) throws Throwable {
        Image frame = Image.createImage(Application.desktop.getWidth(), Application.desktop.getHeight());
        Method paint = Desktop.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        MethodHandles.lookup().unreflect(paint).invoke(Application.desktop, frame.getGraphics());
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * The colour that the screen shows at (x, y).
     */
    protected static int pixel(int x, int y) throws InterruptedException {
        try {
            return (Integer) call(MidletTest.class.getName(), "paintedPixel", x, y);
        } catch (Throwable e) {
            throw new AssertionError(e);
        }
    }
}
