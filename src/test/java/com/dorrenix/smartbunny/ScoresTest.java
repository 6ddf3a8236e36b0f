/*
 * Drives the running MIDlet through the name box, the score board, the language table and the
 * trial counter, and checks what each shows. Tests run on the JUnit thread and reach the app
 * through inside(...), naming one of this class's public static helpers; each helper reads the
 * current page's sprites or stores and returns a string or value to compare. The helpers close and
 * show post their work with Application.callSerially and set the shared done flag once it has run,
 * and the tests wait on that flag by name. startMidlet starts the MIDlet once for every test in
 * the class.
 */
package com.dorrenix.smartbunny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.smartbunny._gamebase.GenericApp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AppInfo;
import unnamed.HighScoreStore;
import unnamed.KeyValueMap;
import unnamed.PaintableLabel;
import unnamed.PropertyStore;
import unnamed.TextBuffer;

/**
 * The name box and the score board, the language table and the trial edition.
 */
public class ScoresTest extends MidletTest {
    /**
     * Set false before a task is posted and true once it has run on the event pump; tests wait on
     * it through its field name.
     */
    public static boolean done;

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("");
    }

    public static String page() {
        return app().pPage.getPageName();
    }

    public static String text(String sprite) {
        return ((PaintableLabel) app().pPage.findSprite(sprite)).getText().toString();
    }

    /**
     * Joins the texts of sprites score0 through score4 between bars, for example "|Ann  0|...|",
     * so a test can look for one whole line with contains.
     */
    public static String shownScores() {
        String lines = "|";
        for (int i = 0; i < 5; i++) {
            lines += text("score" + i) + "|";
        }
        return lines;
    }

    /**
     * Runs app.onClose(sprite, text, ok) on the event pump, as the editor does.
     */
    public static void close(final String text, final boolean ok) {
        // Reset before posting, so a wait cannot see a true left over from an earlier call.
        done = false;
        Application.callSerially(new Runnable() {
            public void run() {
                app().onClose(null, text, ok, "");
                done = true;
            }
        }, "test");
    }

    /**
     * Runs close inside the app and then waits for done, so the page check that follows sees what
     * onClose did.
     */
    private void closeWith(String text, boolean ok) throws Throwable {
        inside("close", text, ok);
        waitFor("onClose", getClass().getName(), "done");
    }

    /**
     * Presses the text box's command with this label.
     */
    private static void command(String label) throws Exception {
        Displayable box = display().getCurrent();
        // Reads the box's command list through the declared getCommands method, made accessible by
        // reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(box)) {
            // Every command whose label matches is fired, not only the first.
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, box);
            }
        }
        settle();
    }

    /**
     * Key path from the main menu to the name box; the box returned is whatever the display holds
     * after the last FIRE.
     */
    private static TextBox openNameBox() throws InterruptedException {
        key(DOWN);
        key(FIRE);
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE);
        return (TextBox) display().getCurrent();
    }

    @Test
    public void nameBoxKeepsTheNameAndRecordsTheScore() throws Throwable {
        TextBox box = openNameBox();
        assertEquals("Your name", box.getTitle());
        assertEquals("Player", box.getString());
        // A new box starts with "Player" and takes at most 10 characters.
        assertEquals(10, box.getMaxSize());
        box.setString("Ann");
        command("OK");
        assertEquals("ScoreBoard.txt", inside("page"));
        // A new entry appears as the name, two spaces and the score, here 0.
        assertTrue(((String) inside("shownScores")).contains("|Ann  0|"));

        key(FIRE); // the board's Back link
        box = openNameBox();
        // The box is filled with the name confirmed last time.
        assertEquals("Ann", box.getString());
        box.setString("");
        command("OK");
        // OK with an empty name leaves the same box on screen; only Cancel goes back to the menu.
        assertSame(box, display().getCurrent());
        command("Cancel");
        assertEquals("MainEntry.txt", inside("page"));
    }

    @Test
    public void onCloseShowsTheBoardOnlyForAConfirmedName() throws Throwable {
        // An empty name or ok false keeps the main menu; only a non-empty, confirmed name opens
        // the board.
        closeWith("", true);
        assertEquals("MainEntry.txt", inside("page"));
        closeWith("Bob", false);
        assertEquals("MainEntry.txt", inside("page"));
        closeWith("Zed", true);
        assertEquals("ScoreBoard.txt", inside("page"));
        closeWith("", false);
    }

    /**
     * Adds four scores to Scores3.txt, then reads each scoreN entry back in index order as
     * text=score.
     */
    public static String board() {
        String[][] adds = {{"A", "5"}, {"B", "9"}, {"C", "5"}, {"D", "1"}};
        for (int i = 0; i < adds.length; i++) {
            HighScoreStore.addScore(adds[i][0], Integer.parseInt(adds[i][1]), "Scores3.txt", "GUI/");
        }
        PropertyStore board = new PropertyStore();
        board.loadResource("GUI/", "Scores3.txt");
        KeyValueMap line = new KeyValueMap();
        StringBuilder lines = new StringBuilder();
        // Stops at the first missing index, so the result holds as many lines as the store kept.
        for (int i = 0; board.getEntry("score" + i) != null; i++) {
            line.load(board.getEntry("score" + i));
            lines.append(line.get("text")).append('=').append(line.getInt("score", -1)).append(';');
            line.clear();
        }
        return lines.toString();
    }

    @Test
    public void boardKeepsTheHighestFirstAndDropsTheLast() throws Throwable {
        // With A 5, B 9, C 5 and D 1 added, three lines remain: B 9 first, A before C at the equal
        // 5 because A came first, and D 1 dropped.
        assertEquals("B  9=9;A  5=5;C  5=5;", inside("board"));
    }

    public static String language() {
        PaintableLabel known = (PaintableLabel) app().pPage.findSprite("sptKnown");
        PaintableLabel unknown = (PaintableLabel) app().pPage.findSprite("sptUnknown");
        // EMPTY maps to an empty text, so LT_TEXT's fallback for an empty value can be checked.
        Application.languageTable.put(TextBuffer.create("EMPTY"), TextBuffer.create());
        String texts = known.getText() + "|" + unknown.getText() + "|" + Application.LT_TEXT("QUIT_GAME", "x")
                + "|" + Application.LT_TEXT("NO_SUCH", "d1") + "|" + Application.LT_TEXT("EMPTY", "d2")
                + "|" + app().useCJK();
        // useCJK is asked again after LANGUAGE is set, to see it follow the table.
        Application.languageTable.put(TextBuffer.create("LANGUAGE"), TextBuffer.create("SIMPLIFIED_CHINESE"));
        return texts + "|" + app().useCJK();
    }

    public static void show(final String page) {
        done = false;
        Application.callSerially(new Runnable() {
            public void run() {
                app().gotoPage(page);
                done = true;
            }
        }, "test");
    }

    @Test
    public void languageTableGivesTextsWithFallbacks() throws Throwable {
        inside("show", "LanguagePage.txt");
        waitFor("page", getClass().getName(), "done");
        // Both labels show table texts, missing and empty keys give the default argument (d1, d2),
        // and useCJK turns true only once LANGUAGE is SIMPLIFIED_CHINESE.
        assertEquals("Quit Game Now?|own text|Quit Game Now?|d1|d2|false|true", inside("language"));
        inside("show", "MainEntry.txt");
        waitFor("page", getClass().getName(), "done");
    }

    /**
     * Resets the action counter, calls updateActionCounter 31 times and records each call number
     * on which it returned true.
     */
    public static String trial() {
        GenericApp app = app();
        StringBuilder counts = new StringBuilder();
        app.resetActionCounter();
        for (int i = 1; i <= 31; i++) {
            if (app.updateActionCounter()) {
                counts.append(i).append(' ');
            }
        }
        return app.isTrialEdition + " " + AppInfo.checkWatermark("GameShell") + " "
                + AppInfo.checkWatermark(AppInfo.timestamp(0)) + " " + counts;
    }

    @Test
    public void trialEditionStaysOnAndLimitsActions() throws Throwable {
        // The app stays a trial edition, neither watermark check passes, and the counter answers
        // true from the 30th call on.
        assertEquals("true false false 30 31 ", inside("trial"));
    }
}
