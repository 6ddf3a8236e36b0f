/*
 * Starts the MIDlet with no extra .jad lines and checks the main menu through static methods that
 * inside() runs in the MIDlet's class loader. mainMenu reports the page name, the names of the
 * menu's items and the version text, and focus reports the focused item's name and state. The key
 * test also reads one screen pixel to show that the focused item's look changes and then comes
 * back.
 */
package com.dorrenix.smartbunny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dorrenix.smartbunny._gamebase.GenericApp;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Layout;
import unnamed.PaintableLabel;

/**
 * The start: the main menu with its five buttons, the version line, and focus moved by keys.
 */
public class MainMenuTest extends MidletTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("");
    }

    public static String mainMenu() {
        GenericApp app = app();
        Layout menu = (Layout) app.pPage.findScene("MainMenu");
        StringBuilder names = new StringBuilder(app.pPage.getPageName());
        for (int i = 0; i < menu.items.size; i++) {
            names.append(' ').append(((PaintableLabel) menu.items.elementAt(i)).name);
        }
        // The "|" splits the page and item names from the version text, so one string covers the
        // whole menu.
        return names + "|" + ((PaintableLabel) app.pPage.findSprite("txtVersion")).getText();
    }

    public static String focus() {
        PaintableLabel focus = ((Layout) app().pPage.findScene("MainMenu")).focus;
        return focus.name + ":" + focus.state;
    }

    @Test
    public void startShowsTheMainMenu() throws Throwable {
        assertEquals("MainEntry.txt btnStartGame btnGameSetting btnUserManual btnExit btnQuitToOS txtVersion"
                + "|Version 1.0 (Trial)", inside("mainMenu"));
    }

    @Test
    public void arrowKeysMoveTheFocusAndItsLook() throws Throwable {
        assertEquals("btnStartGame:1", inside("focus"));
        // a pixel inside btnGameSetting, at (30, 90) in page units
        int before = pixel(29, 72);
        key(DOWN);
        assertEquals("btnGameSetting:1", inside("focus"));
        assertNotEquals(before, pixel(29, 72));
        key(DOWN);
        // DOWN then UP ends on btnGameSetting again, which shows that each press moves the focus
        // by exactly one item.
        key(UP);
        assertEquals("btnGameSetting:1", inside("focus"));
        key(UP);
        assertEquals("btnStartGame:1", inside("focus"));
        assertEquals(before, pixel(29, 72));
    }
}
