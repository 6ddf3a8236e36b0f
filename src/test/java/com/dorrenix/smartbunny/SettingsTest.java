/*
 * Drives the settings page, the main menu and the goodbye page by keys and taps, checking page
 * state, drawn pixels and the records the app stores, and tests PropertyStore and KeyValueMap
 * parsing directly. startMidlet first writes fixture text files under
 * target/test-classes/settingstest in several encodings, then starts the MIDlet. Tests run in name
 * order because each starts on the page the one before left, and the z_ test comes last since it
 * ends the MIDlet. Helpers are public statics run by name through ask, which hands this class's
 * name to call and returns the helper's value.
 */
package com.dorrenix.smartbunny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import unnamed.KeyValueMap;
import unnamed.Layout;
import unnamed.PaintableLabel;
import unnamed.PropertyStore;
import unnamed.SceneCanvas;
import unnamed.TextBuffer;

/**
 * The settings page and what it keeps, the main menu's buttons, the goodbye page with its hot
 * keys, the page text and record store rules beneath them, and quitting (last: it ends the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends MidletTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // CRLF fixture with a comment, a key given twice, {a} substitutions with one unknown name,
        // a backslash line join ending in a // comment, a value holding //, a blank line and a
        // commented key #f.
        write("rules.txt", "# a comment\r\na=1\r\nb={a}2{nope}\r\nc=x,\\\r\n  y:z  // cut\r\nd=http://host\r\n"
                + "\r\na=3\r\ne={ a }\r\n#f=1", "ISO-8859-1", "");
        // The BOM is prepended, so the UTF-8 file must be read past its EF BB BF.
        write("u8.txt", "k=v\u00e9", "UTF-8", "\ufeff");
        write("le.txt", "k=v\u4e0a\nm=w\u010d", "UTF-16LE", "\ufeff"); // low bytes 0x0A and 0x0D
        write("be.txt", "k=v\u4e0a\nm=w\u010d", "UTF-16BE", "\ufeff");
        // Baseline file for the record store test; stored records are compared against these
        // values.
        write("kept.txt", "a=type:x,v:1\nb=2", "ISO-8859-1", "");
        start("");
    }

    /**
     * The BOM is encoded with the text, giving EF BB BF in UTF-8, FF FE in UTF-16LE and FE FF in
     * UTF-16BE.
     */
    static void write(String name, String text, String charset, String bom) throws Exception {
        File f = new File("target/test-classes/settingstest/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), (bom + text).getBytes(charset));
    }

    private static Object ask(String method, Object... args) throws Throwable {
        return call(SettingsTest.class.getName(), method, args);
    }

    private static void press(int... codes) throws Throwable {
        for (int code : codes) {
            key(code);
        }
    }

    /**
     * Taps the sprite's centre as computed by at.
     */
    private static void tapOn(String sprite) throws Throwable {
        int[] p = (int[]) ask("at", sprite);
        tap(p[0], p[1]);
    }

    /** The page; on the settings page also the boxes' states, the tip, and the focus. */
    public static String page() {
        SceneCanvas page = app().pPage;
        String s = page.getPageName();
        // Only the settings page adds the four box states, tip shown or "-", and the focused name,
        // for example "Setting.txt 1 0 0 0 - chkEasy".
        if (s.equals("Setting.txt")) {
            for (String box : new String[] {"chkEasy", "chkNormal", "chkHard", "chkVibrate"}) {
                s += " " + ((PaintableLabel) page.findSprite(box)).state;
            }
            s += (((PaintableLabel) page.findSprite("sptTip")).visible ? " tip " : " - ")
                    + ((Layout) page.findScene("SettingMenu")).focus.name;
        }
        return s;
    }

    /** A sprite's place on the canvas: centre x, centre y, left, top, right, bottom. */
    public static int[] at(String name) {
        SceneCanvas page = app().pPage;
        PaintableLabel s = (PaintableLabel) page.findSprite(name);
        // Half the gap between the screen width and Desktop.scaledWidth centres the desktop, so
        // 240 against 176 adds 32; y has no such offset.
        int x = ((Application.width - Desktop.scaledWidth) >> 1) + page.x + s.owner.x + s.x;
        int y = page.y + s.owner.y + s.y;
        return new int[] {x + s.width / 2, y + s.height / 2, x, y, x + s.width, y + s.height};
    }

    /** The records of a store, sorted, each as key=status (or selected, or the value) after its header. */
    public static String records(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        String[] out = new String[rs.getNumRecords()];
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        for (int i = 0; i < out.length; i++) {
            String r = new String(rs.getRecord(e.nextRecordId()));
            // Each record must start with eight uppercase hex characters, then a key and '='; any
            // other record fails the test.
            assertTrue(r, r.matches("[0-9A-F]{8}\\w+=.*"));
            KeyValueMap kv = new KeyValueMap();
            kv.load(TextBuffer.create(r.substring(r.indexOf('=') + 1)));
            // status is preferred over selected; with neither, the whole value after '=' is shown.
            TextBuffer v = kv.get("status") != null ? kv.get("status") : kv.get("selected");
            // substring(8, ...) drops the header but keeps the '='.
            out[i] = r.substring(8, r.indexOf('=') + 1) + (v != null ? v.toString() : r.substring(r.indexOf('=') + 1));
        }
        rs.closeRecordStore();
        // Sorted because an enumeration with no comparator gives no fixed order.
        Arrays.sort(out);
        return Arrays.toString(out);
    }

    @Test
    public void a_settingsByKeysAreMarkedAndKept() throws Throwable {
        press(DOWN, FIRE);
        // The page opens with Easy checked and the focus on it.
        assertEquals("Setting.txt 1 0 0 0 - chkEasy", ask("page"));
        int[] normal = (int[]) ask("at", "chkNormal");
        int before = pixel(normal[4] - 3, normal[1]);
        press(UP, LEFT, DOWN, FIRE);
        assertEquals("Setting.txt 0 1 0 0 - chkNormal", ask("page"));
        // The checked Normal box shows 0x30A050 three pixels in from its right edge at mid height,
        // a colour that spot lacked before.
        assertEquals(0x30A050, pixel(normal[4] - 3, normal[1]));
        assertNotEquals(before, 0x30A050);
        press(DOWN, DOWN, FIRE);
        assertEquals("Setting.txt 0 1 0 1 - chkVibrate", ask("page"));
        press(FIRE);
        // A second FIRE on the vibrate box clears it.
        assertEquals("Setting.txt 0 1 0 0 - chkVibrate", ask("page"));
        press(DOWN, DOWN, FIRE);
        // FIRE on lnkTip shows the tip and the next FIRE hides it again.
        assertEquals("Setting.txt 0 1 0 0 tip lnkTip", ask("page"));
        press(FIRE);
        assertEquals("Setting.txt 0 1 0 0 - lnkTip", ask("page"));
        press(DOWN, FIRE);
        assertEquals("MainEntry.txt", ask("page"));
        // Leaving the page stores each box and the level, 1 for Normal.
        assertEquals("[chkEasy=0, chkNormal=1, chkVibrate=0, level=1]", ask("records", "GameShell:Setting"));
        press(DOWN, FIRE);
        // Reopening puts the focus back on chkEasy.
        assertEquals("Setting.txt 0 1 0 0 - chkEasy", ask("page"));
    }

    @Test
    public void b_settingsByPointerAreMarkedAndKept() throws Throwable {
        tapOn("lnkBack");
        assertEquals("MainEntry.txt", ask("page"));
        tapOn("btnGameSetting");
        tapOn("chkHard");
        tapOn("chkVibrate");
        assertEquals("Setting.txt 0 0 1 1 - chkVibrate", ask("page"));
        tapOn("lnkTip");
        assertEquals("Setting.txt 0 0 1 1 tip lnkTip", ask("page"));
        int[] tip = (int[]) ask("at", "lnkTip");
        // A tap three pixels left of the tip link, outside it, hides the tip.
        tap(tip[2] - 3, tip[1]);
        press();
        assertEquals("Setting.txt 0 0 1 1 - lnkTip", ask("page"));
        tapOn("lnkBack");
        tapOn("btnGameSetting");
        assertEquals("Setting.txt 0 0 1 1 - chkEasy", ask("page"));
        // Choosing Hard stores level 2.
        assertEquals("[chkEasy=0, chkHard=1, chkNormal=0, chkVibrate=1, level=2]",
                ask("records", "GameShell:Setting"));
        tapOn("lnkBack");
    }

    /** Whether the hot key shows, in yellow, left of the sprite (looked at for up to 3 s). */
    private static boolean hotKeyDrawn(String sprite) throws Throwable {
        int[] p = (int[]) ask("at", sprite);
        // Up to 30 looks, 100 ms apart, since the hot key may be drawn late.
        for (int i = 0; i < 30; i++, Thread.sleep(100)) {
            BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice()
                    .getDeviceDisplay().getDisplayImage()).getImage();
            // Scans a strip from 16 to 4 pixels left of the sprite's left edge, over its full
            // height.
            for (int x = p[2] - 16; x < p[2] - 3; x++) {
                for (int y = p[3]; y < p[5]; y++) {
                    // The mask drops alpha so only pure yellow matches.
                    if ((screen.getRGB(x, y) & 0xFFFFFF) == 0xFFFF00) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    public void c_helpDoesNothingExitSaysGoodbyeAndHotKeysAnswer() throws Throwable {
        // This menu choice leaves the main menu as it is.
        press(DOWN, DOWN, FIRE);
        assertEquals("MainEntry.txt", ask("page"));
        press(DOWN, FIRE);
        assertEquals("Bye.txt", ask("page"));
        assertTrue(hotKeyDrawn("lnkMenu") && hotKeyDrawn("btnQuitToOS"));
        // Key '1' on the goodbye page returns to the main menu.
        press('1');
        assertEquals("MainEntry.txt", ask("page"));
        tapOn("btnExit");
        assertEquals("Bye.txt", ask("page"));
    }

    public static String parse() {
        PropertyStore p = new PropertyStore();
        p.loadResource("settingstest/", "rules.txt");
        String s = p.getEntry("a") + "|" + p.getEntry("b") + "|" + p.getEntry("c") + "|" + p.getEntry("d") + "|"
                + p.getEntry("e") + "|" + p.getEntry("#f") + "|" + p.size();
        for (String f : new String[] {"u8.txt", "le.txt", "be.txt"}) {
            p = new PropertyStore();
            p.loadResource("settingstest/", f);
            s += "|" + p.getEntry("k") + p.getEntry("m") + p.size();
        }
        return s;
    }

    @Test
    public void d_pageTextSubstitutesJoinsCutsAndReadsByteOrderMarks() throws Throwable {
        // a keeps its later 3; b took a's 1 at its line and kept the unknown {nope}; the joined c
        // loses indent, comment and trailing spaces; // cuts d to "http:"; e trims "{ a }" to 3;
        // #f is no key, leaving 5 entries; each BOM file parses, the UTF-16 ones to both keys.
        assertEquals("3|12{nope}|x,y:z|http:|3|null|5|v\u00e9null1|v\u4e0aw\u010d2|v\u4e0aw\u010d2", ask("parse"));
    }

    public static String keep() throws Exception {
        PropertyStore p = new PropertyStore();
        p.loadResource("settingstest/", "kept.txt");
        p.setEntryValue("a", "v", "5");
        p.put(TextBuffer.create("n"), TextBuffer.create("new"));
        p.save();
        String s = records("GameShell:kept");
        p = new PropertyStore();
        p.loadResource("settingstest/", "kept.txt");
        s += p.getEntry("a") + "|" + p.getEntry("b") + "|" + p.getEntry("n");
        p.setEntryValue("a", "v", "7");
        p.save();
        s += records("GameShell:kept");
        p.setEntryValue("a", "v", "1");
        p.save();
        return s + records("GameShell:kept");
    }

    @Test
    public void e_storedRecordsWinAndSaveKeepsOnlyWhatDiffers() throws Throwable {
        // Saving writes a's changed v and the new n; a reload takes stored values over the file
        // while b keeps 2; setting v back to the file's 1 removes a's record, leaving only n.
        assertEquals("[a=type:x,v:5, n=new]type:x,v:5|2|new[a=type:x,v:7, n=new][n=new]", ask("keep"));
    }

    public static String pairs() {
        KeyValueMap kv = new KeyValueMap();
        kv.load(TextBuffer.create("t:\"a,b\",n:-12,h:0x00FF80,s:#ff0000,d:255,y:true,o:1,z:0,m:maybe,bare"));
        String s = kv.get("t") + "|" + kv.getInt("n", 0) + kv.getInt("q", 7) + "|" + kv.getColor("h", 0) + " "
                + kv.getColor("s", 0) + " " + kv.getColor("d", 0) + " " + kv.getColor("q", -1) + "|"
                + kv.getBoolean("y", false) + kv.getBoolean("o", false) + kv.getBoolean("z", true)
                + kv.getBoolean("m", true) + kv.matches("q", false) + "|[" + kv.get("bare") + "]";
        kv.set("n", "5");
        kv.set("w", "p,q");
        s += "|" + kv.result();
        // This map splits pairs on ';' and key from value on '='.
        kv = new KeyValueMap(TextBuffer.create("Level=2;Action=go"), ';', '=');
        return s + "|" + kv.get("Action") + kv.getInt("Level", 0);
    }

    @Test
    public void f_entryAttributesAreReadAndWrittenBack() throws Throwable {
        // The quoted t keeps its comma; -12 and default 7 print as "-127"; 0x00FF80 is 65408 and
        // #ff0000 16711680; 1 reads true, 0 false, maybe keeps default true; bare reads empty;
        // result rewrites n in place, writes bare as "bare:" and quotes the added w.
        assertEquals("a,b|-127|65408 16711680 255 -1|truetruefalsetruefalse|[]"
                + "|t:\"a,b\",n:5,h:0x00FF80,s:#ff0000,d:255,y:true,o:1,z:0,m:maybe,bare:,w:\"p,q\"|go2",
                ask("pairs"));
    }

    public static String quit() {
        return app().pPage.getPageName() + " " + Application._pausedInBackground;
    }

    @Test
    public void z_quitOnTheGoodbyePageEndsTheMidlet() throws Throwable {
        // Before quitting, the app is not marked as paused in the background.
        assertEquals("Bye.txt false", ask("quit"));
        Object midlet = MIDletBridge.getMIDletAccess().midlet;
        key('2');
        // Polls for up to 10 s until the bridge reports a different MIDlet object.
        for (int i = 0; i < 100 && MIDletBridge.getMIDletAccess().midlet == midlet; i++) {
            Thread.sleep(100);
        }
        assertNotEquals(midlet, MIDletBridge.getMIDletAccess().midlet);
        // After quitting the page is still Bye.txt and the app is marked as paused in the
        // background.
        assertEquals("Bye.txt true", ask("quit"));
    }
}
