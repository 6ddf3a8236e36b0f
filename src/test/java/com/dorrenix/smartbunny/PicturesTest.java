/*
 * Makes palette and ARGB PNGs, animated and interlaced GIFs, JPEGs, hand-built MNGs and two page
 * descriptions, and writes them under target/test-classes/pictest. It then starts the MIDlet on a
 * 480x640 device. Each test calls a static method of this class through inside(), so the program
 * decodes or renders the picture. Those methods return either flat int arrays (size, flags,
 * transparent colour, pixels) or Object arrays, and the JUnit side compares them with the source
 * BufferedImages using assertPixels. printed captures what the program prints during such calls.
 * The inflater tests deflate the PNG rows again at a chosen level and chunk size, which fixes the
 * type of the first deflate block.
 */
package com.dorrenix.smartbunny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrenix.smartbunny._gamebase.GenericApp;
import com.dorrenix.smartbunny._gamebase.MenuPage;
import com.dorrenix.minifc.miniawt.Application;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Anchor;
import unnamed.ImageBuffer;
import unnamed.MngDecoder;
import unnamed.PaintableLabel;
import unnamed.ResourceCache;
import unnamed.Scene;

/**
 * Pictures made here with ImageIO (PNG, GIF, JPEG; MNG as chunks around PNG data) are written
 * beside the test classes, where the MIDlet's loader finds them, and decoded by the program.
 * The device is 480x640, so the desktop scale is 2.
 */
public class PicturesTest extends MidletTest {
    /**
     * Serves both as the resource path the program loads from and as the folder under
     * target/test-classes that file() writes to.
     */
    static final String DIR = "/pictest/";
    /**
     * These are set only in the JUnit-side copy of this class; none of the methods run through
     * inside() reads them.
     */
    static BufferedImage pal, sub, argb, photo;

    /**
     * Every picture is written before start(), so each file already exists when the MIDlet's
     * loader looks it up.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        pal = indexed(6, 5, 1);
        // sub is the second GIF frame, 3x2, and gif() places it at (2, 1) over pal.
        sub = indexed(3, 2, 2);
        argb = argb(6, 5);
        photo = new BufferedImage(21, 13, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 21 * 13; i++) {
            // Red rises by 8 per column from 40, green by 10 per row from 60, and blue falls by 4
            // per column and 3 per row from 200. At (20, 12) this gives 200, 180 and 84, so every
            // channel stays between 0 and 255.
            photo.setRGB(i % 21, i / 21, (40 + 8 * (i % 21)) << 16 | (60 + 10 * (i / 21)) << 8 | (200 - 4 * (i % 21) - 3 * (i / 21)));
        }
        write("pal.png", png(pal));
        write("argb.png", png(argb));
        byte[] anim = gif(false, pal, sub);
        write("anim.gif", anim);
        // The same bytes appear under a second name, which Page.txt loads with firstFrameOnly.
        write("first.gif", anim);
        write("inter.gif", gif(true, indexed(7, 11, 3)));
        // With a 65536-byte chunk limit, each frame's small deflated data fits in one IDAT.
        write("anim.mng", mng(6, 1 << 16, argb, pal));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(0.95f);
        ImageOutputStream out = ImageIO.createImageOutputStream(jpeg);
        w.setOutput(out);
        w.write(null, new IIOImage(photo, null, null), p);
        out.close();
        write("photo.jpg", jpeg.toByteArray());
        // Only the first half of the JPEG's bytes is kept.
        write("cut.jpg", Arrays.copyOf(jpeg.toByteArray(), jpeg.size() / 2));
        write("cut.gif", Arrays.copyOf(anim, indexOf(anim, ",") + 14)); // in the first frame's data
        byte[] bad = mng(6, 1 << 16, argb);
        // Four bytes past "IDAT" the data starts with the 2-byte zlib header, so +6 is the first
        // deflate byte. For the value 7, 7 >> 1 & 3 gives block type 3.
        bad[indexOf(bad, "IDAT") + 6] = 7; // a last block of the reserved type 3
        write("bad.mng", bad);
        write("pick1.png", png(argb(4, 4)));
        // Page.txt lists both pictures; at desktop scale 2 the program is expected to pick the
        // second one.
        write("pick2.png", png(argb(8, 8)));
        // The 240x320 container matches the 480x640 device at scale 2. sptLast comes after the
        // sprite with the missing picture, so it shows whether loading goes on past that sprite.
        write("Page.txt", ("Pics=type:SceneSprite,x:0,y:0,width:240,height:320\n"
                + "sptPick=type:Sprite,container:Pics,x:0,y:0,texture:(pick1.png; pick2.png)\n"
                + "sptAnim=type:Sprite,container:Pics,x:0,y:20,texture:anim.gif\n"
                + "sptFirst=type:Sprite,container:Pics,x:0,y:40,texture:first.gif,firstFrameOnly:true\n"
                + "sptMissing=type:Sprite,container:Pics,x:0,y:60,width:10,height:10,texture:nothere.png\n"
                + "sptLast=type:Sprite,container:Pics,x:0,y:80,width:10,height:10,text:last\n").getBytes("UTF-8"));
        // Buf's transparentColor equals its own background, so its green is see-through wherever
        // the red sprite is not, and Under's blue shows there.
        write("Buf.txt", ("Under=type:SceneSprite,x:0,y:0,width:40,height:20,bkgColor:0x0000FF\n"
                + "Buf=type:SceneSprite,x:0,y:0,width:40,height:20,bkgColor:0x00FF00,buffered:true,transparentColor:0x00FF00\n"
                + "sptBuf=type:Sprite,container:Buf,x:0,y:0,width:10,height:10,color:0xFF0000\n").getBytes("UTF-8"));
        start("", "--resizableDevice", "480", "640");
    }

    // run inside the MIDlet's class loader: flat gives width, height, alpha flags, transparentColor, pixels

    static int[] flat(ImageBuffer b) {
        // A picture that is missing or failed to decode has null pixels, so load returns null for
        // it.
        if (b.pixels == null) {
            return null;
        }
        // Flags: bit 0 is hasAlpha and bit 1 is forceAlpha. A 6x5 buffer flattens to 4 + 30 = 34
        // ints.
        int[] r = {b.width, b.height, (b.hasAlpha ? 1 : 0) | (b.forceAlpha ? 2 : 0), b.transparentColor};
        r = Arrays.copyOf(r, 4 + b.width * b.height);
        // Copying starts at b.offset, because the buffer's pixels need not begin at index 0 of its
        // array.
        System.arraycopy(b.pixels, b.offset, r, 4, b.width * b.height);
        return r;
    }

    public static int[] load(String name) {
        return flat(ImageBuffer.loadPath(DIR + name));
    }

    public static int[][] frames(String name) {
        ImageBuffer[] f = ImageBuffer.loadFrames(DIR + name);
        int[][] r = new int[f.length][];
        for (int i = 0; i < f.length; i++) {
            r[i] = flat(f[i]);
        }
        return r;
    }

    public static int[] mngFirst(byte[] data) {
        // This decodes straight from bytes, with no file, and fills only the first frame.
        ImageBuffer b = new ImageBuffer();
        MngDecoder.decode(new ByteArrayInputStream(data), b);
        return flat(b);
    }

    /** Loads the test page into a page of its own, which the event pump never sees. */
    public static Object[] page() {
        // The page is never installed in pPage, so texture stepping is driven only by the two
        // draws below.
        MenuPage page = new MenuPage((GenericApp) Application.instance);
        page.loadPage(DIR, "Page.txt");
        Anchor pick = ((PaintableLabel) page.findSprite("sptPick")).anchorA;
        PaintableLabel anim = (PaintableLabel) page.findSprite("sptAnim");
        Anchor a = anim.anchorA;
        Anchor first = ((PaintableLabel) page.findSprite("sptFirst")).anchorA;
        // two page frames of 0.1 s: drawing the sprite steps its texture once a frame
        Image screen = Image.createImage(240, 320);
        // steps holds the frame count, the frame index before drawing, the index after each draw,
        // and the frame count of first.gif. The test expects {2, 0, 1, 0, 1}, so the second draw
        // wraps the two frames back to 0.
        int[] steps = {a.frameCount, a.frameIndex(), 0, 0, first.frameCount};
        anim.draw(screen.getGraphics(), false, 0, 0, 0.1f, true);
        steps[2] = a.frameIndex();
        anim.draw(screen.getGraphics(), false, 0, 0, 0.1f, false);
        steps[3] = a.frameIndex();
        PaintableLabel missing = (PaintableLabel) page.findSprite("sptMissing");
        // The array holds the chosen source of the picture list, the steps, whether first.gif's
        // only frame equals anim.gif's first, whether the missing sprite exists with no pixels,
        // and whether sptLast was loaded.
        return new Object[] {pick.singleFrame.source, steps, Arrays.equals(flat(first.frames[0]), flat(a.frames[0])),
                missing != null && missing.anchorA.singleFrame.pixels == null, page.findSprite("sptLast") != null};
    }

    /** Pixels cleared by an area half above and left of a 4x3 buffer, then by one wholly left; a cached 6x5 texture's width. */
    public static int[] clearedAndCached() {
        ImageBuffer b = new ImageBuffer(4, 3, true);
        // Every pixel is set to 1, so 12 minus the sum counts the pixels that clearRect changed.
        Arrays.fill(b.pixels, b.offset, b.offset + 12, 1);
        // The area spans x from -1 to 0 and y from -1 to 0, so only pixel (0, 0) lies in the
        // buffer; the test expects 1.
        b.clearRect(0, -1, -1, 2, 2);
        int[] r = {12 - Arrays.stream(b.pixels, b.offset, b.offset + 12).sum(), 0, 0};
        // Columns -5 to -3 lie wholly outside the buffer, so the count stays at the 1 from before.
        b.clearRect(0, -5, 0, 3, 3);
        r[1] = 12 - Arrays.stream(b.pixels, b.offset, b.offset + 12).sum();
        // pal.png is 6 wide; with the flag true the test expects 8, the next power of two.
        r[2] = new ResourceCache().open(DIR, "pal.png", true).width;
        return r;
    }

    /** A label's mask and offsets as anchorTo and anchorToOffset leave them; a copy's user data. */
    public static String anchored() throws Exception {
        // Both anchors load the same file but are separate objects, so the identity checks below
        // can tell the mask from a.
        Anchor a = new Anchor(DIR + "pal.png", false, true), mask = new Anchor(DIR + "pal.png", false, true);
        PaintableLabel label = new PaintableLabel();
        label.anchorTo(a, null, mask);
        String s = field(label, "anchorC") == mask ? "mask " : "no mask ";
        // The test expects offsets 2,1 and a 3x4 clip from the arguments 2, 1, 3, 4.
        label.anchorToOffset(a, null, mask, 2, 1, 3, 4);
        s += (field(label, "anchorC") == mask ? "mask " : "no mask ") + field(label, "offsetX") + "," + field(label, "offsetY")
                + " " + label.clipWidth + "x" + label.clipHeight;
        label.userData = a;
        // == checks that the copy holds the very same object, not an equal one.
        return s + (label.copy().userData == a ? " same data" : " other data");
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so fields declared in a
        // superclass are not found.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Renders the page's scenes into an image of the test's own; gives the sprite's pixel and the
     * buffered layout's see-through pixel, then the sprite's pixel after a recolouring alone and
     * after the layout is also invalidated.
     */
    public static int[] buffered() {
        MenuPage page = new MenuPage((GenericApp) Application.instance);
        page.loadPage(DIR, "Buf.txt");
        ImageBuffer im = new ImageBuffer(100, 50, false);
        Scene buf = null;
        // Every scene draws into the test's image, and buf ends as the last scene in the list; the
        // offsets below take that scene to be Buf.
        for (int i = 0; i < page.scenes.size; i++) {
            buf = (Scene) page.scenes.elementAt(i);
            buf.surface = im;
        }
        PaintableLabel spt = (PaintableLabel) page.findSprite("sptBuf");
        int[] r = new int[4];
        // This is the centre of the 10x10 sprite on the surface. x + spt.width lies 5 pixels to
        // the right of the sprite, on Buf's see-through green.
        int x = buf.x + spt.x + 5, y = buf.y + spt.y + 5;
        page.onRender();
        im.image.getRGB(r, 0, 1, x, y, 1, 1);
        im.image.getRGB(r, 1, 1, x + spt.width, y, 1, 1);
        // Recolouring without invalidating should leave the buffered layout's old red in place.
        spt.bgColor = 0xFFFF00;
        page.onRender();
        im.image.getRGB(r, 2, 1, x, y, 1, 1);
        // Only after invalidate does the next render redraw the sprite in yellow.
        buf.invalidate(true);
        page.onRender();
        im.image.getRGB(r, 3, 1, x, y, 1, 1);
        for (int i = 0; i < 4; i++) {
            // Only RGB is compared; the alpha byte is dropped.
            r[i] &= 0xFFFFFF;
        }
        return r;
    }

    @Test
    public void bufferedLayoutRedrawnOnlyWhenInvalidatedWithoutItsTransparentColor() throws Throwable {
        assertArrayEquals("sprite, the layout beneath, kept buffer, redrawn buffer",
                new int[] {0xFF0000, 0x0000FF, 0xFF0000, 0xFFFF00}, (int[]) inside("buffered"));
    }

    @Test
    public void clearingStaysInsideTheBufferAndTheCacheScalesToAPowerOfTwoWhenAsked() throws Throwable {
        // One pixel is cleared, still one after the clear that lies wholly outside, and the cached
        // texture is 8 wide.
        assertArrayEquals(new int[] {1, 1, 8}, (int[]) inside("clearedAndCached"));
    }

    @Test
    public void labelsKeepTheirMaskAndOffsetsAndCopyAnyUserData() throws Throwable {
        assertEquals("mask mask 2,1 3x4 same data", inside("anchored"));
    }

    @Test
    public void pngWithPaletteTransparencyAndWithAlpha() throws Throwable {
        int[] p = (int[]) inside("load", "pal.png");
        assertEquals("palette PNG: alpha from tRNS, its colour kept", 1, p[2]);
        assertEquals(0xFFFF00, p[3]);
        assertPixels(pal, p);
        int[] a = (int[]) inside("load", "argb.png");
        // Flags 2 means forceAlpha is set and hasAlpha is not.
        assertEquals("RGBA PNG: drawn with its alpha", 2, a[2]);
        assertPixels(argb, a);
    }

    @Test
    public void gifFirstFrameAndEveryFrameWithTransparency() throws Throwable {
        BufferedImage second = copy(pal);
        // drawImage blends sub over the copy, so sub's transparent pixels leave pal's pixels in
        // place.
        second.getGraphics().drawImage(sub, 2, 1, null); // the second frame's place
        int[] p = (int[]) inside("load", "anim.gif");
        // Only bit 0, hasAlpha, is checked here.
        assertEquals(1, p[2] & 1);
        assertPixels(pal, p);
        int[][] f = (int[][]) inside("frames", "anim.gif");
        assertEquals(2, f.length);
        assertPixels(pal, f[0]);
        assertPixels(second, f[1]);
    }

    @Test
    public void interlacedGif() throws Throwable {
        // The file is read on the JUnit side to confirm ImageIO honoured interlaceFlag: 9 bytes
        // past the image separator is the descriptor's packed byte, and 0x40 is its interlace bit.
        byte[] gif = Files.readAllBytes(file("inter.gif").toPath());
        assertTrue("written interlaced", (gif[indexOf(gif, ",") + 9] & 0x40) != 0);
        assertPixels(indexed(7, 11, 3), (int[]) inside("load", "inter.gif"));
    }

    @Test
    public void mngFramesOfRgbaAndPaletteImages() throws Throwable {
        // load gives the first MNG frame.
        assertPixels(argb, (int[]) inside("load", "anim.mng"));
        int[][] f = (int[][]) inside("frames", "anim.mng");
        assertEquals(2, f.length);
        assertPixels(argb, f[0]);
        assertPixels(pal, f[1]);
    }

    @Test
    public void inflaterStoredBlock() throws Throwable {
        // Level 0 makes the deflater store the data, so the first block has type 0.
        inflate(0, argb, 0, 1 << 16);
    }

    @Test
    public void inflaterFixedBlock() throws Throwable {
        // At level 9 the small palette copy is expected to get a fixed-code block.
        inflate(9, copy(pal), 1, 1 << 16);
    }

    @Test
    public void inflaterDynamicBlock() throws Throwable {
        // The larger 40x30 image is expected to get a dynamic-code block.
        inflate(9, argb(40, 30), 2, 1 << 16);
    }

    @Test
    public void inflaterBlocksResumedAcrossIdatChunks() throws Throwable {
        // IDAT chunks of 5 and 7 bytes split blocks and their headers across chunk borders, so the
        // program must resume mid-block.
        inflate(9, argb(40, 30), 2, 5);
        inflate(0, argb, 0, 7);
    }

    /**
     * The tolerance of 12 applies to each channel.
     */
    @Test
    public void baselineJpegWithinTolerance() throws Throwable {
        // ImageIO's own decoder is up to 8 off the source here; this one repeats chroma samples
        assertPixels(photo, (int[]) inside("load", "photo.jpg"), 12);
    }

    @Test
    public void damagedPicturesPrintTheErrorAndGiveNoPicture() throws Throwable {
        // Each damaged file must give null, but only cut.jpg's message is checked.
        String out = printed("load", "cut.jpg", "cut.gif", "bad.mng");
        assertTrue(out, out.contains("ERROR: loading external image \"/pictest/cut.jpg\""));
    }

    @Test
    public void pageTexturesScaleListAnimationAndMissingPicture() throws Throwable {
        // Called with no arguments, printed keeps page()'s array in result.
        String out = printed("page");
        assertEquals("the list's entry for scale 2", DIR + "pick2.png", result[0]);
        assertArrayEquals("2 frames, stepped 0, 1, 0; firstFrameOnly keeps 1", new int[] {2, 0, 1, 0, 1}, (int[]) result[1]);
        assertEquals("firstFrameOnly keeps the first frame", true, result[2]);
        assertEquals("a sprite without a picture", true, result[3]);
        assertEquals("the page loads on past the missing picture", true, result[4]);
        assertTrue(out, out.contains("Can not find resource: '/pictest/nothere.png'"));
    }

    /**
     * Set only by printed when it is called with no arguments.
     */
    Object[] result;

    /** What the program prints while the method runs on each argument (on none: once). */
    String printed(String method, String... args) throws Throwable {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Output is captured through System.out and System.err, which are shared with the code run
        // in the MIDlet's loader, so the program's messages land in text.
        System.setOut(new PrintStream(text, true));
        // System.out is already the capturing stream here, so errors go into the same buffer.
        System.setErr(System.out);
        try {
            if (args.length == 0) {
                result = (Object[]) inside(method);
            }
            for (String arg : args) {
                assertNull(arg, inside(method, arg));
            }
        } finally {
            // The streams are restored in finally, so a failed assertion cannot leave output
            // captured.
            System.setOut(out);
            System.setErr(err);
        }
        return text.toString();
    }

    /** The image's rows deflated at level into IDAT chunks of at most chunk bytes. */
    void inflate(int level, BufferedImage image, int blockType, int chunk) throws Throwable {
        byte[] mng = mng(level, chunk, image);
        // The first byte after the 2-byte zlib header holds BFINAL in bit 0 and the block type in
        // bits 1 and 2.
        assertEquals("first block type", blockType, mng[indexOf(mng, "IDAT") + 6] >> 1 & 3);
        assertPixels(image, (int[]) inside("mngFirst", (Object) mng));
    }

    static void assertPixels(BufferedImage expected, int[] actual) {
        assertPixels(expected, actual, 0);
    }

    /** Each channel within tolerance; a fully transparent pixel may keep any colour. */
    static void assertPixels(BufferedImage expected, int[] actual, int tolerance) {
        int w = expected.getWidth(), h = expected.getHeight();
        assertEquals("width", w, actual[0]);
        assertEquals("height", h, actual[1]);
        int[] e = expected.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < e.length; i++) {
            // A fully transparent pixel counts as 0, so its colour is ignored; for example
            // 0x00123456 and 0x00000000 match.
            int a = e[i] >>> 24 == 0 ? 0 : e[i], b = actual[4 + i] >>> 24 == 0 ? 0 : actual[4 + i];
            // s takes the values 0, 8, 16 and 24, covering blue, green, red and alpha.
            for (int s = 0; s < 32; s += 8) {
                assertTrue("pixel " + i + ": " + Integer.toHexString(a) + " " + Integer.toHexString(b),
                        Math.abs((a >>> s & 255) - (b >>> s & 255)) <= tolerance);
            }
        }
    }

    /** A 2-bit palette image whose last colour is transparent. */
    static BufferedImage indexed(int w, int h, int step) {
        IndexColorModel cm = new IndexColorModel(2, 4, new byte[] {(byte) 0xD0, 0x20, 0x30, (byte) 0xFF},
                new byte[] {0x20, (byte) 0xA0, 0x50, (byte) 0xFF}, new byte[] {0x20, 0x40, (byte) 0xE0, 0}, 3);
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
        for (int i = 0; i < w * h; i++) {
            // For example, with w = 6 and step 1, pixel (4, 3) gets (4 + 3 + 1) % 4 = 0.
            im.getRaster().setSample(i % w, i / w, 0, (i % w + step * (i / w) + i / w / 3) % 4);
        }
        return im;
    }

    static BufferedImage argb(int w, int h) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x, y, i = 0; i < w * h; i++) {
            x = i % w;
            y = i / w;
            // Alpha is 0 on the diagonal and otherwise 255, 205 or 155 by x % 3. For example, (2,
            // 1) gives alpha 155, red 82, green 23 and blue 14.
            im.setRGB(x, y, (x == y ? 0 : 255 - 50 * (x % 3)) << 24 | (x * 41 & 255) << 16 | (y * 23 & 255) << 8 | (x * y * 7 & 255));
        }
        return im;
    }

    static BufferedImage copy(BufferedImage im) {
        // The result is full ARGB, so drawing onto it and writing it as PNG do not go through the
        // 2-bit palette.
        BufferedImage c = new BufferedImage(im.getWidth(), im.getHeight(), BufferedImage.TYPE_INT_ARGB);
        c.getGraphics().drawImage(im, 0, 0, null);
        return c;
    }

    static File file(String name) {
        // The path is relative, so the tests must run from the project root.
        return new File("target/test-classes" + DIR + name);
    }

    static void write(String name, byte[] data) throws IOException {
        file(name).getParentFile().mkdirs();
        Files.write(file(name).toPath(), data);
    }

    static int indexOf(byte[] data, String s) {
        byte[] t = s.getBytes();
        // The search is linear and returns the first match; with no match the loop runs until
        // copyOfRange throws once i passes data.length.
        for (int i = 0; ; i++) {
            if (Arrays.equals(t, Arrays.copyOfRange(data, i, i + t.length))) {
                return i;
            }
        }
    }

    static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    /** Frames after the first are placed at (2, 1). */
    static byte[] gif(boolean interlace, BufferedImage... frames) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        w.setOutput(out);
        // No stream metadata is given; each frame sets its own descriptor below.
        w.prepareWriteSequence(null);
        for (int i = 0; i < frames.length; i++) {
            IIOMetadata m = w.getDefaultImageMetadata(new ImageTypeSpecifier(frames[i]), null);
            String format = m.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) m.getAsTree(format);
            IIOMetadataNode d = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
            // The native metadata tree is edited and set back on each frame's metadata before that
            // frame is written.
            d.setAttribute("interlaceFlag", interlace ? "TRUE" : "FALSE");
            d.setAttribute("imageLeftPosition", i > 0 ? "2" : "0");
            d.setAttribute("imageTopPosition", i > 0 ? "1" : "0");
            m.setFromTree(format, root);
            w.writeToSequence(new IIOImage(frames[i], null, m), null);
        }
        w.endWriteSequence();
        out.close();
        return bytes.toByteArray();
    }

    /**
     * An MNG of the frames' PNG chunks (as ImageIO writes them), each frame's rows deflated again
     * at level and cut into IDAT chunks of at most chunk bytes.
     */
    static byte[] mng(int level, int chunk, BufferedImage... frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // This is the 8-byte MNG signature.
        out.write(new byte[] {(byte) 0x8A, 'M', 'N', 'G', 13, 10, 26, 10});
        byte[] mhdr = new byte[28];
        // Only the low byte of the width and of the height is written, so frames must be under 256
        // pixels on each side.
        mhdr[3] = (byte) frames[0].getWidth();
        mhdr[7] = (byte) frames[0].getHeight();
        mhdr[11] = mhdr[27] = 1;
        chunk(out, "MHDR", mhdr, 0, mhdr.length);
        for (BufferedImage frame : frames) {
            byte[] png = png(frame);
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            // Chunks are walked from byte 8, past the PNG signature. Each chunk is 4 bytes of
            // length, 4 of type, the data and 4 of CRC, hence the step of 12 + len.
            for (int i = 8; i < png.length; ) {
                int len = ByteBuffer.wrap(png, i, 4).getInt();
                String type = new String(png, i + 4, 4, "ISO-8859-1");
                if (type.equals("IDAT")) {
                    // All IDAT data is joined into one zlib stream before it is inflated.
                    idat.write(png, i + 8, len);
                } else if (type.equals("IEND")) {
                    // At IEND the rows are inflated back to their filtered bytes, deflated again
                    // at the chosen level, and only then emitted as IDATs.
                    InflaterInputStream rows = new InflaterInputStream(new ByteArrayInputStream(idat.toByteArray()));
                    ByteArrayOutputStream z = new ByteArrayOutputStream();
                    DeflaterOutputStream zout = new DeflaterOutputStream(z, new Deflater(level));
                    byte[] buffer = new byte[4096];
                    for (int n; (n = rows.read(buffer)) > 0; ) {
                        zout.write(buffer, 0, n);
                    }
                    zout.close();
                    byte[] data = z.toByteArray();
                    // For example, 20 bytes with chunk 7 give IDATs of 7, 7 and 6 bytes.
                    for (int k = 0; k < data.length; k += chunk) {
                        chunk(out, "IDAT", data, k, Math.min(chunk, data.length - k));
                    }
                    chunk(out, "IEND", png, i + 8, 0);
                } else {
                    // Every other chunk is copied unchanged with a freshly computed CRC.
                    chunk(out, type, png, i + 8, len);
                }
                i += 12 + len;
            }
        }
        // MEND, with no data, closes the stream.
        chunk(out, "MEND", mhdr, 0, 0);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data, int offset, int length) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length, as in PNG.
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data, offset, length);
        out.writeInt(length);
        // writeBytes writes the low byte of each char, which suits the ASCII chunk types.
        out.writeBytes(type);
        out.write(data, offset, length);
        out.writeInt((int) crc.getValue());
    }
}
