/*
 * Starts the MIDlet on the emulator's default device. Each public static method below is a probe
 * that a test calls by name through inside(...). The probe runs in the MIDlet's class loader and
 * returns text or numbers that the test compares with fixed values. The probes cover block-pool
 * placement, the event ring and how it packs events, coordinate round trips, real sizes and tasks
 * that chain on the pump.
 */
package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import unnamed.BlockPool;
import unnamed.IntBuffer;

/**
 * The default 176x220 device, a platform without pools: the pages scaled by 0.6875 between two
 * bars; the rules of the pools, the event ring, the scale and the real size; and last (the
 * methods run in name order) the error screen, after which the MIDlet is gone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DefaultScreenTest extends ScreenTest {
    /**
     * The MIDlet's class name; the last test compares the current MIDlet's class with it to tell
     * whether the MIDlet still runs.
     */
    static final String MAIN = "com.dorrenix.smartbunny.Main";

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("");
    }

    int[] expectedLayout() {
        // Scale 45056 / 65536 = 0.6875 in 16.16 fixed point, so 240 and 320 scale to 165 and 220,
        // the full screen height, and (176 - 165) >> 1 = 5 centres the page horizontally.
        return new int[] {240, 320, 0, 0, 45056, 165, 220, 5, 0};
    }

    // ---- inside the MIDlet's class loader ----

    static String at(IntBuffer b, BlockPool pool) {
        // Reports a buffer as @offset:length when it sits in the pool's shared storage and as
        // own:length otherwise; the trailing space lets the results be concatenated.
        return (b.array == pool.storage ? "@" + b.offset : "own") + ":" + b.getLength() + " ";
    }

    public static String pool() {
        BlockPool pool = new BlockPool(null, 2, 10);
        IntBuffer a = new IntBuffer(0), b = new IntBuffer(0), c = new IntBuffer(0), d = new IntBuffer(0);
        pool.resize(a, 4, false);
        pool.resize(b, 3, false);
        pool.resize(c, 4, false); // 3 left: an array of its own
        String s = at(a, pool) + at(b, pool) + at(c, pool);
        pool.release(a);
        pool.resize(d, 2, false); // the first free run
        // Marks d's second slot, which shows up again as array[1] once d has moved to an array of
        // its own.
        d.array[d.offset + 1] = 9;
        s += at(d, pool);
        pool.resize(d, 4, true); // no run of 4 beside the others: its own array, content kept
        s += at(d, pool) + d.array[1] + " ";
        pool.resize(a, 4, false); // the run d left
        s += at(a, pool);
        // After clear the whole storage is free again, so c, until now in its own array, gets all
        // 10 ints at offset 0.
        pool.clear();
        pool.resize(c, 10, false);
        return s + at(c, pool);
    }

    /**
     * The queue holds 8 events, so 9 and 10 are dropped. Three dequeues leave 4-8, and of 11-14
     * only 11-13 fit, giving 4 5 6 7 8 11 12 13.
     */
    public static String ring() {
        EventQueue q = new EventQueue(2);
        for (int i = 1; i <= 10; i++) {
            q.enqueue(i);
        }
        String s = q.dequeue() + " " + q.dequeue() + " " + q.dequeue() + " |";
        for (int i = 11; i <= 14; i++) {
            q.enqueue(i);
        }
        for (long e; (e = q.dequeue()) != 0; ) {
            s += " " + e;
        }
        q.enqueue(5);
        q.clear();
        // unpacked as the event pump does
        long key = EventQueue.packEvent(1, 0, -5), pointer = EventQueue.packEvent(2, 1, 170 << 16 | 300);
        // The low int holds the first two values in its high and low halves and the high int holds
        // the third. So key unpacks to 1 0 -5, and the pointer's third value splits back into 170
        // and 300.
        return s + " | " + q.dequeue() + " " + ((int) key >> 16) + " " + ((int) key & 0xFFFF) + " " + (int) (key >> 32)
                + " " + ((int) pointer >> 16) + " " + ((int) pointer & 0xFFFF) + " " + ((int) (pointer >> 32) >> 16)
                + " " + ((int) (pointer >> 32) & 0xFFFF);
    }

    public static int[] roundTrips() {
        // The first four slots start at 9 and -9 so that the first n sets both the minimum and the
        // maximum; the last four round-trip the page size 240x320 and the scaled size 165x220.
        int[] r = {9, -9, 9, -9, Desktop.toLogical(Desktop.toPhysical(240)), Desktop.toLogical(Desktop.toPhysical(320)),
                Desktop.toPhysical(Desktop.toLogical(165)), Desktop.toPhysical(Desktop.toLogical(220))};
        for (int n = 0; n <= 400; n++) {
            int a = n - Desktop.toLogical(Desktop.toPhysical(n)), b = n - Desktop.toPhysical(Desktop.toLogical(n));
            r[0] = Math.min(r[0], a);
            r[1] = Math.max(r[1], a);
            r[2] = Math.min(r[2], b);
            r[3] = Math.max(r[3], b);
        }
        return r;
    }

    public static String realSizes() {
        int w = Application.realWidth, h = Application.realHeight;
        String s = "";
        // Width and height pairs on either side of each raise: a height of 293 or 319 becomes 320
        // and 213 becomes 240, while 292 and 212 are kept; realHeight keeps the given height in
        // every case.
        int[] sizes = {240, 293, 240, 292, 240, 319, 320, 213, 320, 212, 176, 300};
        for (int i = 0; i < sizes.length; i += 2) {
            Desktop.setRealSize(sizes[i], sizes[i + 1]);
            s += Application.width + "x" + Application.height + "(" + Application.realHeight + "," + DeviceInfo.screenHeight + ") ";
        }
        Desktop.setRealSize(w, h);
        return s;
    }

    /**
     * Filled by the chained tasks and read back through ran(), because the test's own copy of this
     * class is not the one the MIDlet's loader runs.
     */
    static String ran = "";

    public static String ran() {
        return ran;
    }

    /** A one-shot task that schedules another as it runs. */
    public static void chainedTasks() {
        Application.callSerially(new Runnable() {
            public void run() {
                ran += "first ";
                Application.callSerially(new Runnable() {
                    public void run() {
                        ran += "second";
                    }
                }, "second");
            }
        }, "first");
    }

    public static void failingHandler() {
        // Every pointer event on the page now throws; the last test presses the screen to trigger
        // it.
        app().pPage.listener = new PointerListener() {
            public void onPointerEvent(Window window, int action, int x, int y) {
                throw new IllegalStateException("the handler failed");
            }
        };
    }

    public static String error() {
        return String.valueOf(Desktop.startupError);
    }

    // ---- the tests ----

    @Test
    public void pagesFitTheScreenBetweenBarsAndTapsLandOnTheirSprites() throws Throwable {
        fitsThePagesAndTapsLandOnTheirSprites();
    }

    @Test
    public void rulesBlockPoolGivesFreeRunsReusesThemAndOwnArraysWhenFull() throws Throwable {
        assertEquals("@0:4 @4:3 own:4 @0:2 own:4 9 @0:4 @0:10 ", inside("pool"));
    }

    @Test
    public void rulesEventQueueIsARingOfEightThatDropsWhenFull() throws Throwable {
        assertEquals("1 2 3 | 4 5 6 7 8 11 12 13 | 0 1 0 -5 2 1 170 300", inside("ring"));
    }

    @Test
    public void rulesATaskScheduledByARunningTaskRunsToo() throws Throwable {
        inside("chainedTasks");
        settle();
        assertEquals("first second", inside("ran"));
    }

    @Test
    public void rulesRealSizeRaisesNearlyFullHeights() throws Throwable {
        assertEquals("240x320(293,320) 240x292(292,292) 240x320(319,320) 320x240(213,240) 320x212(212,212) 176x300(300,300) ",
                inside("realSizes"));
    }

    @Test
    public void rulesToLogicalUndoesToPhysicalUpToItsTruncation() throws Throwable {
        assertArrayEquals(new int[] {0, 1, 0, 1, 240, 320, 165, 220}, (int[]) inside("roundTrips"));
    }

    /** Named to run last. */
    @Test
    public void zLastAHandlerErrorStaysOnScreenForFourSecondsThenTheMidletEnds() throws Throwable {
        // The press at (88, 100), mid-width on the 176-px screen, reaches the failing handler. A
        // second later the error is recorded and drawn as red text on white near the top.
        inside("failingHandler");
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(88, 100);
        Thread.sleep(1000);
        assertEquals("java.lang.IllegalStateException: the handler failed", inside("error"));
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                .getDisplayImage()).getImage();
        assertEquals("white screen", 0xFFFFFF, screen.getRGB(170, 200) & 0xFFFFFF);
        int red = 0;
        for (int x = 0; x < 176; x++) {
            red += (screen.getRGB(x, 10) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
        }
        assertTrue("red text " + red, red > 5);
        assertEquals(MAIN, MIDletBridge.getCurrentMIDlet().getClass().getName());
        // Another 4.5 s outlasts the four seconds the error stays on screen, after which a
        // different MIDlet is current.
        Thread.sleep(4500);
        assertNotEquals("ended", MAIN, MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
