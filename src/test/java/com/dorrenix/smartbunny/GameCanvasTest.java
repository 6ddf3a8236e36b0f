/*
 * Drives the game canvas of a MIDlet on the default device with keys and taps, and reads its state
 * back through static probes run in the MIDlet's class loader. Probes that change state go through
 * pump, which runs a task on the event pump and waits for it, so game calls happen on the pump's
 * thread. where() first pumps an empty task so that earlier input is handled. Pixel checks sample
 * the screen at sprite positions given by at(). Tests restore shared state, such as the quit text,
 * the transition mode or the language table, in finally blocks.
 */
package com.dorrenix.smartbunny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.smartbunny._gamebase.GameCanvas;
import com.dorrenix.smartbunny._gamebase.GenericApp;
import com.dorrenix.smartbunny._gamebase.MoveAnimator;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.AudioClip;
import unnamed.CommandListener;
import unnamed.Layout;
import unnamed.PaintableLabel;
import unnamed.PropertyStore;
import unnamed.Scene;
import unnamed.SceneCanvas;
import unnamed.SoundController;

/**
 * The game canvas: starting the game, the quit dialog, help, sound, the game-over messages,
 * moves and page transitions. Game code's own calls (showMessage, playSound, runMoves, gotoPage)
 * are made on the event pump, as the game would make them.
 */
public class GameCanvasTest extends MidletTest {
    /**
     * Colours sampled on screen: YELLOW is the mark beside a focused sprite, BUTTON a button in
     * state 0, BRIGHT a button in state 1, and DIALOG the dialog's body around its buttons.
     */
    static final int YELLOW = 0xFFFF00, BUTTON = 0x203860, BRIGHT = 0x3070C0, DIALOG = 0x202020;

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("");
    }

    static GameCanvas canvas() {
        return app().pCanvas;
    }

    static SceneCanvas page() {
        // The game canvas while it is active and the page otherwise, so sprite lookups follow
        // whichever one is shown.
        return canvas().active ? canvas() : app().pPage;
    }

    static PaintableLabel sprite(String name) {
        return (PaintableLabel) page().findSprite(name);
    }

    /** The page shown, with the help and the dialog when they are open, once the pump is idle. */
    public static String where() throws Exception {
        pump(null);
        GameCanvas c = canvas();
        boolean in = c.active && c.helpLayout != null;
        return page().getPageName() + (in && c.helpLayout.visible ? "+help" : "")
                + (in && c.dialogLayout.visible ? "+dialog" : "");
    }

    /** A sprite's canvas point and size. */
    public static int[] at(String name) {
        PaintableLabel s = sprite(name);
        // Only x gets the centring offset (Application.width - scaledWidth) >> 1. The result is x,
        // y, width and height, so tapOn can hit the centre and look can sample relative to the
        // top-left corner.
        return new int[] {((Application.width - Desktop.scaledWidth) >> 1) + s.owner.x + s.x, s.owner.y + s.y,
            s.width, s.height};
    }

    /**
     * Posts r to the event pump and waits up to 20 s for it, failing the test on timeout. An
     * exception thrown by r is caught on the pump, so the pump goes on, and is rethrown here
     * wrapped. With null it only waits for the tasks queued before it.
     */
    static void pump(final Runnable r) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] error = {null};
        Application.callSerially(new Runnable() {
            public void run() {
                // the pump leaves a repeated task in place, so the next one can't be lost
                Application.cancelScheduledTask();
                try {
                    if (r != null) {
                        r.run();
                    }
                } catch (Throwable t) {
                    error[0] = t;
                }
                done.countDown();
            }
        }, "test", false);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        if (error[0] != null) {
            throw new RuntimeException(error[0]);
        }
    }

    /**
     * Holds the language table while a test runs without it: the n = 0 branch saves it before
     * clearing it, and n = 1 puts it back.
     */
    static PropertyStore table;

    /** What the game would do on the pump: change page (setting the score), show a message, play a sound. */
    public static void act(final String what, final String arg, final int n) throws Exception {
        pump(new Runnable() {
            public void run() {
                if (what.equals("page")) {
                    app().score = n;
                    app().gotoPage(arg);
                } else if (what.equals("msg")) {
                    canvas().showMessage("Over " + n, arg, n);
                } else if (what.equals("play")) {
                    canvas().playSound(arg);
                } else if (what.equals("table")) {
                    // n: 1 with the language table (debugMode as onCreate sets it), 0 without
                    table = n == 0 ? Application.languageTable : table;
                    Application.languageTable = n == 0 ? null : table;
                    SceneCanvas.debugMode = n != 0;
                    app().gotoPage(arg);
                    // one whole frame stays on screen: a running page is redrawn without pause
                    // from its tiled background up
                    app().pPage.stop();
                    // Draws the stopped page once so that a whole frame can be sampled.
                    Window.repaintDesktop();
                }
            }
        });
    }

    /**
     * On the menu, FIRE presses the first focused button, Start Game, which must open the game
     * canvas.
     */
    void enterGame() throws Throwable {
        inside("act", "page", "MainEntry.txt", 0);
        key(FIRE);
        assertEquals("GameCanvas.txt", inside("where"));
    }

    void tapOn(String name) throws Throwable {
        int[] r = (int[]) inside("at", name);
        tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    /**
     * Screen colour at (dx, dy) from the sprite's top-left corner.
     */
    int look(String name, int dx, int dy) throws Throwable {
        int[] r = (int[]) inside("at", name);
        return pixel(r[0] + dx, r[1] + dy);
    }

    public static String wiring() {
        GameCanvas c = canvas();
        // Gives the score and whether the three images loaded. Then comes each layout's name, with
        // whether the canvas is both its focus handler and its action handler.
        String s = app().score + " " + (c.normalImage != null) + (c.selectedImage != null) + (c.helpImage != null);
        for (Layout l : new Layout[] {c.messageLayout, c.helpLayout, c.dialogLayout}) {
            s += " " + l.name + (l.focusHandler == c && l.actionHandler == c);
        }
        return s;
    }

    @Test
    public void startGameResetsTheScoreAndShowsTheCanvas() throws Throwable {
        String wired = "0 truetruetrue MessageLayouttrue HelpLayouttrue DialogLayouttrue";
        for (int way = 0; way < 2; way++) {
            // The score is set to 42 before starting while the wiring text expects 0, so starting
            // the game resets it, whether by key or by tap.
            inside("act", "page", "MainEntry.txt", 42);
            if (way == 0) {
                key(FIRE);
            } else {
                tapOn("btnStartGame");
            }
            assertEquals("GameCanvas.txt", inside("where"));
            assertEquals(wired, inside("wiring"));
            assertEquals(BUTTON, look("btnExit", 3, 3));
            // the board covers where the menu's first button was
            assertEquals(0x101830, pixel(30, 40));
        }
    }

    /** The dialog's text and context, and its shown buttons with their state (* = focus). */
    public static String dialog() {
        Layout d = canvas().dialogLayout;
        String s = d.findItem("sptMessage").getText() + "|" + d.findItem("sptMessageContext").getText() + "|";
        for (String b : new String[] {"btnOk", "btnYes", "btnNo"}) {
            PaintableLabel p = d.findItem(b);
            s += p.visible ? b + p.state + (d.focus == p ? "* " : " ") : "";
        }
        return s.trim();
    }

    public static void quitText(String text) {
        // Replaces the quit question's text in the shared language table; the test puts the
        // default back in finally.
        Application.languageTable.getEntry("QUIT_GAME").setText(text);
    }

    @Test
    public void exitAsksToQuitAndYesReturnsToTheMenuWhileNoPlaysOn() throws Throwable {
        enterGame();
        inside("quitText", "Leave now?");
        try {
            // From Help, the game bar's first focus, two RIGHTs reach Exit, and FIRE opens the
            // dialog with Yes focused (state 1, BRIGHT). Moving to No and pressing it closes the
            // dialog and keeps the game going.
            key(RIGHT);
            key(RIGHT);
            key(FIRE);
            assertEquals("GameCanvas.txt+dialog", inside("where"));
            assertEquals("Leave now?|MSG_QUIT_GAME|btnYes1* btnNo0", inside("dialog"));
            assertEquals(DIALOG, look("btnYes", 3, -4));
            assertEquals(BRIGHT, look("btnYes", 3, 3));
            assertEquals(BUTTON, look("btnNo", 3, 3));
            key(RIGHT);
            key(FIRE);
            assertEquals("GameCanvas.txt", inside("where"));
            assertNotEquals(DIALOG, look("btnYes", 3, -4));
            tapOn("btnExit");
            assertEquals("GameCanvas.txt+dialog", inside("where"));
            // Focus is back on Yes when the dialog reopens, so FIRE answers Yes and returns to the
            // menu.
            key(FIRE);
            assertEquals("MainEntry.txt", inside("where"));
        } finally {
            inside("quitText", "Quit Game Now?");
        }
        enterGame();
        tapOn("btnExit");
        tapOn("btnNo");
        assertEquals("GameCanvas.txt", inside("where"));
        tapOn("btnExit");
        tapOn("btnYes");
        assertEquals("MainEntry.txt", inside("where"));
    }

    @Test
    public void helpShowsItsImageAtTheFocusAndCloseHidesIt() throws Throwable {
        enterGame();
        for (int way = 0; way < 2; way++) {
            if (way == 0) {
                key(FIRE);
            } else {
                tapOn("btnHelp");
            }
            assertEquals("GameCanvas.txt+help", inside("where"));
            int[] b = (int[]) inside("at", "btnHelpClose");
            // Yellow just below the close button marks its focus while help is shown, and the grey
            // above it belongs to the help panel; a key and a tap both close it.
            assertEquals(YELLOW, pixel(b[0] + b[2] / 2, b[1] + b[3] + 1));
            assertEquals(0x303030, pixel(b[0] + b[2] / 2, b[1] - 4));
            if (way == 0) {
                key(FIRE);
            } else {
                tapOn("btnHelpClose");
            }
            assertEquals("GameCanvas.txt", inside("where"));
            assertNotEquals(YELLOW, pixel(b[0] + b[2] / 2, b[1] + b[3] + 1));
        }
    }

    /**
     * Names of the logged Player calls; sound() reads the log and then empties it.
     */
    static StringBuilder calls = new StringBuilder();

    /**
     * Reads a declared field by reflection, setting it first when value is non-null; passing null
     * for o reaches a static field.
     */
    static Object field(Object o, Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) {
            f.set(o, value);
        }
        return f.get(o);
    }

    /** Gives the click clip a player that logs start and stop, then plays it as the game would. */
    public static void wire() throws Exception {
        // The proxy stands in for a Player. Every call returns null, and calls whose names start
        // with st, such as start and stop, are appended to calls.
        field(canvas().getSound("click"), AudioClip.class, "player", Proxy.newProxyInstance(
                GameCanvasTest.class.getClassLoader(), new Class[] {Player.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        if (m.getName().startsWith("st")) {
                            calls.append(m.getName()).append(' ');
                        }
                        return null;
                    }
                }));
        act("play", "click", 0);
    }

    /** The sound mark in the state store, the sound switch, the mark's look, and the player's log. */
    public static String sound() throws Exception {
        // Pumps first so that the key or tap just sent is handled before the state is read.
        pump(null);
        String s = canvas().hasStatus("btnSound") + " " + field(null, AudioClip.class, "enabled", null) + " "
                + sprite("btnSound").state + " " + calls;
        calls.setLength(0);
        return s.trim();
    }

    @Test
    public void soundMarkTurnsSoundOffStopsTheClipAndIsKept() throws Throwable {
        enterGame();
        inside("wire");
        key(RIGHT);
        key(FIRE);
        // Turning sound off sets the mark, clears AudioClip.enabled, shows state 1 and stops the
        // clip that wire started. Re-entering the game keeps the mark, and a tap turns sound back
        // on.
        assertEquals("true false 1 start stop", inside("sound"));
        assertEquals(0x803030, look("btnSound", 3, 3));
        enterGame();
        assertEquals("true false 1", inside("sound"));
        assertEquals(0x803030, look("btnSound", 3, 3));
        tapOn("btnSound");
        assertEquals("false true 0", inside("sound"));
        assertEquals(BUTTON, look("btnSound", 3, 3));
    }

    /** Whether the speaker holds the page's click clip, and whether that clip has a player. */
    public static String speaker() throws Exception {
        // Reads the speaker channel's current clip and that clip's player by reflection.
        Object clip = field(Application.speaker.player, SoundController.Channel.class, "clip", null);
        return (clip == canvas().getSound("click")) + " " + field(clip, AudioClip.class, "player", null);
    }

    @Test
    public void playSoundHandsThePageClipToTheSpeakerAndPauseReachesIt() throws Throwable {
        enterGame();
        inside("act", "play", "click", 0);
        // no sound device: the host refuses the player, and nothing plays
        assertEquals("true null", inside("speaker"));
        // An unknown sound name leaves the speaker holding the click clip.
        inside("act", "play", "nosuch", 0);
        assertEquals("true null", inside("speaker"));
        // Empties the log before wire plays the clip through the logging player.
        inside("sound");
        inside("wire");
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        settle();
        // Pausing stops the playing clip and resuming starts it again, which logs start stop
        // start. The sound switch stays on and the canvas is still shown.
        assertEquals("false true 0 start stop start", inside("sound"));
        assertEquals("GameCanvas.txt", inside("where"));
    }

    @Test
    public void gameOverMessagesReturnToTheMenuOnAPress() throws Throwable {
        // The second message is answered by tapping OK, the others by FIRE on the focused OK.
        String[] contexts = {"GAME_OVER_WON", "GAME_OVER_LOST", "GAME_OVER_TIE", "TRIAL_OVER", "OTHER", "MSG_QUIT_GAME"};
        for (int i = 0; i < contexts.length; i++) {
            enterGame();
            inside("act", "msg", contexts[i], 0);
            assertEquals("Over 0|" + contexts[i] + "|btnOk1*", inside("dialog"));
            if (i == 1) {
                tapOn("btnOk");
            } else {
                key(FIRE);
            }
            // the base GenericApp returns to the menu whatever the reason; other contexts and a
            // quit answered other than Yes go on playing
            assertEquals(i < 4 ? "MainEntry.txt" : "GameCanvas.txt", inside("where"));
        }
    }

    @Test
    public void showMessageFlagsPickTheButtons() throws Throwable {
        enterGame();
        inside("act", "msg", "X", 0);
        // n selects the buttons. With 0 only OK shows, focused, and the dialog colour near No's
        // right edge shows No hidden. With 1, Yes is focused beside No. With 2 none show, and FIRE
        // leaves the dialog open.
        assertEquals(BRIGHT, look("btnOk", 3, 3));
        assertEquals(DIALOG, look("btnNo", -3 + ((int[]) inside("at", "btnNo"))[2], 3));
        inside("act", "msg", "X", 1);
        assertEquals("Over 1|X|btnYes1* btnNo0", inside("dialog"));
        assertEquals(BUTTON, look("btnNo", 3, 3));
        inside("act", "msg", "X", 2);
        assertEquals("Over 2|X|", inside("dialog"));
        assertEquals(DIALOG, look("btnOk", 3, 3));
        key(FIRE);
        assertEquals("GameCanvas.txt+dialog", inside("where"));
    }

    /**
     * canFocus answers collected on the pump for mark() to return.
     */
    static String focusMarks;

    /**
     * Gives the message layout a focus with this tag (none when negative), with or without
     * normalImage; answers canFocus for the game bar, the dialog, and help without its image.
     */
    public static String mark(final int tag, final boolean image) throws Exception {
        pump(new Runnable() {
            public void run() {
                GameCanvas c = canvas();
                PaintableLabel s = sprite("sptStatus");
                // A negative tag leaves the message layout without focus; otherwise sptStatus gets
                // the focus with its tag clamped to zero or more.
                c.messageLayout.focus = tag < 0 ? null : s;
                s.tag = Math.max(tag, 0);
                c.normalImage = image ? c.getTexture("normalImage") : null;
                // helpImage is removed only for the three canFocus calls, so help answers without
                // its image, and it is put back before the repaint.
                c.helpImage = null;
                focusMarks = c.canFocus((Layout) c.findScene("GameBar"), sprite("btnHelp"), 0) + " "
                        + c.canFocus(c.dialogLayout, sprite("btnOk"), 0) + " "
                        + c.canFocus(c.helpLayout, sprite("btnHelpClose"), 0);
                c.helpImage = c.getTexture("helpImage");
                Window.repaintDesktop();
            }
        });
        return focusMarks;
    }

    @Test
    public void canFocusDrawsTheImageOfEachLayoutOrLetsTheLayoutFrameIt() throws Throwable {
        enterGame();
        int[] s = (int[]) inside("at", "sptStatus");
        // the 6-px image is centred on the sprite; the host draws it 5 px to the left (README)
        int x = s[0] + s[2] / 2 - 2;
        try {
            inside("mark", 0, true);
            // Tag 0 with normalImage draws grey at the sprite's middle and no yellow above it; tag
            // 1000 draws yellow there instead.
            assertEquals(0x808080, pixel(x, s[1] + s[3] / 2));
            assertNotEquals(YELLOW, pixel(x, s[1] - 2));
            inside("mark", 1000, true);
            assertEquals(YELLOW, pixel(x, s[1] + s[3] / 2));
            // the game bar has no handler and the layout frames its focus; the dialog needs no
            // image; help without its image declines
            assertEquals("false true false", inside("mark", 0, false));
            assertNotEquals(0x808080, pixel(x, s[1] + s[3] / 2));
            assertEquals(YELLOW, pixel(x, s[1] - 2));
            assertEquals(YELLOW, look("btnHelp", 10, -2));
        } finally {
            // Removes the focus and restores normalImage for later tests.
            inside("mark", -1, true);
        }
    }

    static String places(Layout bar) {
        String s = "";
        for (int i = 0; i < bar.items.size; i++) {
            PaintableLabel p = (PaintableLabel) bar.items.elementAt(i);
            s += p.x + "," + p.y + " ";
        }
        return s;
    }

    /**
     * Moves the game bar's buttons (help, sound, exit) by {dx, dy} each on the pump, noting the
     * places and the input switch at every frame drawn; tells how the moves went.
     */
    public static String moves(final int[] by) throws Exception {
        final StringBuilder log = new StringBuilder(), out = new StringBuilder();
        pump(new Runnable() {
            public void run() {
                Layout bar = (Layout) canvas().findScene("GameBar");
                // Adds moves only for buttons with a non-zero offset, but computes the target
                // places of all three, so the last logged frame matches end only if each move
                // lands exactly on its target.
                MoveAnimator m = new MoveAnimator(canvas());
                String start = places(bar), end = "";
                for (int i = 0; i < 3; i++) {
                    PaintableLabel p = (PaintableLabel) bar.items.elementAt(i);
                    end += (p.x + by[2 * i]) + "," + (p.y + by[2 * i + 1]) + " ";
                    if (by[2 * i] != 0 || by[2 * i + 1] != 0) {
                        m.addMove(p, p.x + by[2 * i], p.y + by[2 * i + 1]);
                    }
                }
                // This temporary handler's canFocus runs as frames are drawn during runMoves,
                // logging the places and the input switch each time.
                bar.actionHandler = new CommandListener() {
                    public boolean canFocus(Layout layout, PaintableLabel widget, float dt) {
                        log.append(places(layout)).append(Application.userInputEnabled).append('\n');
                        return false;
                    }
                };
                m.runMoves(0, false);
                bar.actionHandler = null;
                String[] frames = log.toString().split("\n");
                // The verdict reads as follows. It says steps when more than two distinct frames
                // were logged, and off when input was disabled in every frame. It says end when
                // the last frame shows the targets with input off, and otherwise gives the log and
                // the targets. It says back when the buttons are at their start places afterwards,
                // and it ends with the final input switch.
                out.append(new HashSet<String>(Arrays.asList(frames)).size() > 2 ? "steps" : "jumps")
                        .append(log.indexOf("true") < 0 ? " off " : " on ")
                        .append(frames[frames.length - 1].equals(end + "false") ? "end " : log + "!= " + end)
                        .append(places(bar).equals(start) ? "back " : "moved ").append(Application.userInputEnabled);
            }
        });
        return out.toString();
    }

    @Test
    public void runMovesStepsToTheTargetWithInputOffThenPutsBack() throws Throwable {
        enterGame();
        int[] b = (int[]) inside("at", "btnHelp");
        // Help moves 60 right and 120 up; afterwards the button colour is back at its first place.
        assertEquals("steps off end back true", inside("moves", new int[] {60, -120, 0, 0, 0, 0}));
        assertEquals(BUTTON, pixel(b[0] + 3, b[1] + 3));
    }

    @Test
    public void runMovesEndsEveryMoveOnItsTarget() throws Throwable {
        enterGame();
        // a long diagonal, a short move left, and one straight up, all at once
        String r = (String) inside("moves", new int[] {90, -150, -2, 0, 0, -70});
        assertTrue(r, r.endsWith(" off end back true"));
    }

    static Scene menu;

    /** Sets the transition mode; gives the settings layout's x and the slide's step. */
    public static int[] slide(int mode) {
        app().transitionMode = mode;
        menu = page().findScene("SettingMenu");
        // The step is an eighth of the scaled width, so eight steps move a layout by one whole
        // page width.
        return new int[] {menu == null ? 0 : menu.x, Desktop.scaledWidth >> 3};
    }

    public static int lastX() {
        return menu.x;
    }

    @Test
    public void transitionModesSlideThePageOutBeforeTheChange() throws Throwable {
        // Modes 0 and 9 slide the settings layout out by eight steps before the page changes, and
        // -1 leaves it in place. Mode 9 reaches Back with six DOWNs and FIRE, while the others tap
        // it.
        int[] modes = {0, 9, -1};
        try {
            for (int mode : modes) {
                inside("act", "page", "MainEntry.txt", 0);
                key(DOWN);
                key(FIRE);
                assertEquals("Setting.txt", inside("where"));
                int[] before = (int[]) inside("slide", mode);
                if (mode == 9) {
                    for (int i = 0; i < 6; i++) {
                        key(DOWN);
                    }
                    key(FIRE);
                } else {
                    tapOn("lnkBack");
                }
                assertEquals("MainEntry.txt", inside("where"));
                // the left page's layout keeps the place the transition left it at
                assertEquals("mode " + mode, mode == 0 || mode == 9 ? before[0] - 8 * before[1] : before[0],
                        inside("lastX"));
            }
        } finally {
            // Leaves transition mode -1 for the tests that follow.
            inside("slide", -1);
        }
    }

    @Test
    public void bitmapFontDrawsGlyphsOnlyWithoutTheLanguageTable() throws Throwable {
        // debugMode starts true; the table action then sets it to match whether the language table
        // is present.
        assertEquals(true, inside("debugMode"));
        try {
            inside("act", "table", "GlyphPage.txt", 0);
            // Without the table, the glyph page shows magenta at (12, 11) in sptGlyph; with the
            // table it does not. The finally block restores the table and the menu.
            assertEquals(0xFF00FF, look("sptGlyph", 12, 11));
            inside("act", "table", "GlyphPage.txt", 1);
            assertNotEquals(0xFF00FF, look("sptGlyph", 12, 11));
        } finally {
            inside("act", "table", "MainEntry.txt", 1);
        }
    }

    public static boolean debugMode() {
        return SceneCanvas.debugMode;
    }
}
