package com.dorrenix.minifc.miniawt;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A 320x240 phone of vendor 4 (Intent): the landscape metrics at scale 1, and pooled pictures.
 */
public class LandscapeTest extends ScreenTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("", "--resizableDevice", "320", "240", "--device", DEVICE + "intent.xml");
    }

    int[] expectedLayout() {
        return new int[] {320, 240, 2, 0, 65536, 320, 240, 0, 0};
    }

    @Test
    public void landscapePagesAndTaps() throws Throwable {
        fitsThePagesAndTapsLandOnTheirSprites();
    }

    @Test
    public void poolsOfScreenClass400HoldThePictures() throws Throwable {
        // the int pool holds 64 KB + 400 * 320 / 176 KB; the game page's pictures are packed from its start,
        // the help after the two 8x8 focus pictures
        walkWithAndWithoutPools(new int[] {16384, 0, 202496, 0, 16384, 0, -2}, new int[] {16384, 0, 202496, 0, 16384, -2, 128});
    }
}
