/*
 * Starts the MIDlet on a resizable 240x320 device and drives the host directly. It pauses with a
 * key pressed in between, turns the display to 320x240 and back, and walks the pages with and
 * without pools. The probes run in the MIDlet's class loader, and watchFrames samples the menu
 * animator's frame time from its own thread across a pause.
 */
package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * A resizable 240x320 phone of vendor 1 (Sony Ericsson): the portrait metrics at scale 1, pausing
 * and resuming, turning the screen to 320x240 and back, and pools that leave pictures out.
 */
public class PortraitTest extends ScreenTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("", "--resizableDevice", "240", "320", "--device", DEVICE + "ericsson.xml");
    }

    int[] expectedLayout() {
        // 65536 is 1.0 in 16.16 fixed point, so the pages fill the screen with no offset.
        return new int[] {240, 320, 0, 0, 65536, 240, 320, 0, 0};
    }

    // ---- inside the MIDlet's class loader ----

    public static boolean paused() {
        return Application._pausedInBackground;
    }

    static float longest;

    /** For three seconds keeps the longest frame time of the menu, drawn each 0.1 s meanwhile. */
    public static void watchFrames() {
        // Level 10 while sampling, set back to 0 when the three seconds end; longest is only ever
        // raised, so it keeps the maximum across calls.
        Application.powerSavingLevel = 10;
        new Thread() {
            public void run() {
                for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
                    longest = Math.max(longest, app().pPage.animator.deltaTime);
                    Application.sleep(5);
                }
                Application.powerSavingLevel = 0;
            }
        }.start();
    }

    public static float longestFrame() {
        return longest;
    }

    // ---- the tests ----

    @Test
    public void portraitPagesAndTaps() throws Throwable {
        fitsThePagesAndTapsLandOnTheirSprites();
    }

    @Test
    public void pauseHoldsTheEventPumpAndResumeGoesOnWithoutThePausedTime() throws Throwable {
        // The key pressed during the pause waits: focus stays on the first button for 600 ms and
        // moves only once startApp resumes. The test requires the longest frame to stay under 0.5
        // s, so the paused time must not count toward one frame.
        inside("onPump", "main");
        inside("watchFrames");
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        assertEquals(true, inside("paused"));
        host.getDisplayAccess().keyPressed(DOWN);
        host.getDisplayAccess().keyReleased(DOWN);
        Thread.sleep(600);
        assertEquals("the key waits", "btnStartGame", inside("focus"));
        host.startApp();
        settle();
        assertEquals(false, inside("paused"));
        assertEquals("the key is handled", "btnGameSetting", inside("focus"));
        float longest = (Float) inside("longestFrame");
        assertTrue("longest frame " + longest + " s", longest > 0.05f && longest < 0.5f);
    }

    @Test
    public void turningToTheSwappedSizePausesUntilTurnedBack() throws Throwable {
        inside("onPump", "main");
        resize(320, 240);
        int[] f = frame();
        int white = 0, page = 0;
        // Index 0 of a frame holds its width, so the pixels start at 1; on the turned screen the
        // test wants a white message on black and no menu background.
        for (int i = 1; i < f.length; i++) {
            white += (f[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            page += (f[i] & 0xFFFFFF) == PAGE ? 1 : 0;
        }
        assertEquals(320, f[0]);
        assertEquals("black behind the message", 0, px(f, 319, 239));
        assertTrue("the message in white", white > 100);
        assertEquals("no page", 0, page);
        key(DOWN);
        // Keys are ignored while the screen is turned; turning back brings back the page and its
        // input.
        assertEquals("input ignored", "btnStartGame", inside("focus"));
        resize(240, 320);
        assertEquals(PAGE, px(frame(), 0, 0));
        key(DOWN);
        assertEquals("btnGameSetting", inside("focus"));
    }

    @Test
    public void poolsOfScreenClass0LeavePicturesOut() throws Throwable {
        // Pool sizes for types 0-4 come first. On the menu the background is in its own array (-1)
        // and there is no help picture (-2); in the game the two are swapped.
        walkWithAndWithoutPools(new int[] {16384, 0, 16384, 0, 16384, -1, -2}, new int[] {16384, 0, 16384, 0, 16384, -2, -1});
    }

    /** What the emulator does when its window is resized. */
    static void resize(int w, int h) throws InterruptedException {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
        // sizeChanged follows the new rectangle so that the MIDlet reads the new size; the repaint
        // and settle then let it redraw.
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        DeviceFactory.getDevice().getDeviceDisplay().repaint(0, 0, w, h);
        settle();
    }
}
