/*
 * Starts the MIDlet with App-Arguments that name a level and a gotoPage action. A probe in its
 * loader then checks that the settings page is active and the game canvas is not.
 */
package com.dorrenix.smartbunny;

import static org.junit.Assert.assertEquals;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.smartbunny._gamebase.GenericApp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * App-Arguments "Action:gotoPage(Setting.txt)", among other pairs, starts on the named page.
 */
public class ActionGotoPageTest extends MidletTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("App-Arguments: Level:2,Action:gotoPage(Setting.txt)\n");
    }

    public static String page() {
        GenericApp app = (GenericApp) Application.instance;
        // Gives the page name, then whether the page and the canvas are active, on one line.
        return app.pPage.getPageName() + " " + app.pPage.active + " " + app.pCanvas.active;
    }

    @Test
    public void startsOnTheNamedPage() throws Throwable {
        assertEquals("Setting.txt true false", inside("page"));
    }
}
