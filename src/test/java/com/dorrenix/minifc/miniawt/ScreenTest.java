package com.dorrenix.minifc.miniawt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorrenix.smartbunny.MidletTest;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Assume;
import org.junit.Before;

import unnamed.Anchor;
import unnamed.BlockPool;
import unnamed.ImageBuffer;
import unnamed.Layout;
import unnamed.PaintableLabel;

/**
 * Checks of a start on one screen size and platform, which each subclass picks: the metrics,
 * scale and letterbox of the pages, a tap landing on its sprite, and on pooled platforms the pages
 * walked with and without the block pools. The MIDlet's loader defines these classes too, so they
 * reach the package's own members.
 */
public abstract class ScreenTest extends MidletTest {
    static final String DEVICE = "org/microemu/device/default/";
    /** The colour of the menu's background tile. */
    static final int PAGE = 0x101830;

    /**
     * ScreenMetrics width, height, orientation and layout, then Desktop scale, scaledWidth,
     * scaledHeight, offsetX and offsetY.
     */
    abstract int[] expectedLayout();

    /**
     * Now and then the host starts the MIDlet before its own resize to the device size is
     * applied: the checks of a start on that size only mean something when the MIDlet was given it.
     */
    @Before
    public void theHostGaveTheSizeAtStart() throws Throwable {
        List<String> options = Arrays.asList(startOptions);
        int at = options.indexOf("--resizableDevice");
        if (at != -1) {
            Assume.assumeTrue(Arrays.equals(new int[] {Integer.parseInt(options.get(at + 1)),
                Integer.parseInt(options.get(at + 2))}, (int[]) inside("startSize")));
        }
    }

    // ---- inside the MIDlet's class loader ----

    public static int[] startSize() {
        return new int[] {Application.savedWidth, Application.savedHeight};
    }

    public static int[] layout() throws Exception {
        Field x = Desktop.class.getDeclaredField("offsetX"), y = Desktop.class.getDeclaredField("offsetY");
        x.setAccessible(true);
        y.setAccessible(true);
        return new int[] {ScreenMetrics.width, ScreenMetrics.height, ScreenMetrics.orientation, ScreenMetrics.layout,
                Desktop.scale, Desktop.scaledWidth, Desktop.scaledHeight, x.getInt(null), y.getInt(null)};
    }

    public static int[] middleOfHelp() {
        Layout menu = (Layout) app().pPage.findScene("MainMenu");
        PaintableLabel help = menu.findItem("btnUserManual");
        return new int[] {menu.x + help.x + help.width / 2, menu.y + help.y + help.height / 2};
    }

    public static String focus() {
        return ((Layout) app().pPage.findScene("MainMenu")).focus.name.toString();
    }

    /**
     * Runs on the event pump, once the events before it are handled, the words of what: "main"
     * goes to the menu, "nopools" drops the block pools, "frame" paints the desktop into an image
     * of the screen's size and gives its width, then its pixels.
     */
    public static int[] onPump(final String what) throws InterruptedException {
        final int[][] out = new int[1][];
        Application.callSerially(new Runnable() {
            public void run() {
                int[] f = {};
                if (what.startsWith("nopools")) {
                    Application.blockPools = new BlockPool[6];
                }
                if (what.indexOf("main") != -1) {
                    app().gotoPage("MainEntry.txt");
                }
                if (what.endsWith("frame")) {
                    Image im = Image.createImage(Application.width, Application.height);
                    Application.desktop.paint(im.getGraphics());
                    f = new int[1 + im.getWidth() * im.getHeight()];
                    im.getRGB(f, 1, f[0] = im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
                }
                out[0] = f;
            }
        }, what);
        for (int i = 0; out[0] == null && i < 500; i++) {
            Thread.sleep(10);
        }
        return out[0];
    }

    /**
     * The sizes of the pools of types 0 to 4 (0: none), then where the menu's background picture
     * and the game page's help picture are: their offset in the pool, -1 for an array of their
     * own, -2 when not loaded.
     */
    public static int[] pools() {
        Anchor help = app().pCanvas.active ? app().pCanvas.helpImage : null;
        ImageBuffer[] images = {Application.desktop.background, help == null ? null : help.getFrame()};
        int[] r = new int[7];
        for (int i = 0; i < 5; i++) {
            r[i] = Application.blockPools[i] == null ? 0 : Array.getLength(Application.blockPools[i].storage);
        }
        BlockPool ints = Application.blockPools[2];
        for (int i = 0; i < 2; i++) {
            r[5 + i] = images[i] == null ? -2 : ints != null && images[i].pixels == ints.storage ? images[i].offset : -1;
        }
        return r;
    }

    // ---- the tests ----

    /**
     * The metrics, scale and bars of the start, seen on the menu, and a tap on "Help" focusing it.
     */
    void fitsThePagesAndTapsLandOnTheirSprites() throws Throwable {
        int[] l = (int[]) inside("layout");
        assertArrayEquals(expectedLayout(), l);
        int[] f = (int[]) inside("onPump", "main frame");
        int bar = l[7] > 0 ? 0 : PAGE;
        assertEquals("left edge", bar, px(f, 0, 100));
        assertEquals("the page from the offset", PAGE, px(f, l[7], 100));
        assertEquals("right edge", bar, px(f, f[0] - 1, 100));
        int[] help = (int[]) inside("middleOfHelp");
        tap(l[7] + help[0], l[8] + help[1]);
        assertEquals("btnUserManual", inside("focus"));
    }

    /**
     * Walks the menu and the game page with its help shown, first with the pools and then without
     * them: the same pictures on the screen.
     */
    void walkWithAndWithoutPools(int[] menuPools, int[] helpPools) throws Throwable {
        int[][] pooled = walk("main frame");
        assertArrayEquals("pools and the menu's background", menuPools, pooled[2]);
        assertArrayEquals("pools and the help picture", helpPools, pooled[3]);
        int[][] plain = walk("nopools main frame");
        assertEquals(-1, plain[2][5]);
        assertArrayEquals("the menu", plain[0], pooled[0]);
        assertArrayEquals("the game page with its help", plain[1], pooled[1]);
    }

    int[][] walk(String start) throws Throwable {
        int[] menu = (int[]) inside("onPump", start), menuPools = (int[]) inside("pools");
        key(FIRE); // Start Game, the menu's first focus
        key(FIRE); // Help, the game bar's first focus
        return new int[][] {menu, frame(), menuPools, (int[]) inside("pools")};
    }

    int[] frame() throws Throwable {
        return (int[]) inside("onPump", "frame");
    }

    static int px(int[] frame, int x, int y) {
        return frame[1 + y * frame[0] + x] & 0xFFFFFF;
    }
}
