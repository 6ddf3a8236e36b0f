/*
 * Starts the MIDlet with App-Arguments asking for startGame. A probe in its loader checks that the
 * game canvas is the active page and the menu page is not.
 */
package com.dorrenix.smartbunny;

import static org.junit.Assert.assertEquals;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.smartbunny._gamebase.GenericApp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * App-Arguments "Action:startGame" starts on the game canvas instead of the main menu.
 */
public class ActionStartGameTest extends MidletTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("App-Arguments: Action:startGame\n");
    }

    public static String pages() {
        GenericApp app = (GenericApp) Application.instance;
        // Gives the canvas's page name, whether the canvas is active and whether the page is
        // active, separated by spaces.
        return app.pCanvas.getPageName() + " " + app.pCanvas.active + " " + app.pPage.active;
    }

    @Test
    public void startsOnTheGameCanvas() throws Throwable {
        assertEquals("GameCanvas.txt true false", inside("pages"));
    }
}
