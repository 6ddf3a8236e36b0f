package com.dorrenix.minifc.miniawt;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A 400x240 phone of vendor 10 (Samsung): the elongated landscape metrics at scale 1, and pooled pictures.
 */
public class ElongatedTest extends ScreenTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        start("", "--resizableDevice", "400", "240", "--device", DEVICE + "samsung.xml");
    }

    int[] expectedLayout() {
        return new int[] {400, 240, 2, 1, 65536, 400, 240, 0, 0};
    }

    @Test
    public void elongatedPagesAndTaps() throws Throwable {
        fitsThePagesAndTapsLandOnTheirSprites();
    }

    @Test
    public void poolsOfScreenClass400HoldThePictures() throws Throwable {
        // the int pool holds 64 KB + 400 * 400 / 176 KB; the game page's pictures are packed from its start,
        // the help after the two 8x8 focus pictures
        walkWithAndWithoutPools(new int[] {16384, 0, 249088, 0, 16384, 0, -2}, new int[] {16384, 0, 249088, 0, 16384, -2, 128});
    }
}
