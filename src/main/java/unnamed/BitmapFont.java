package unnamed;

import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.Window;
import com.dorrenix.smartbunny._gamebase.MenuPage;

import javax.microedition.lcdui.Graphics;

/**
 * A font drawn from a bitmap holding a grid of equal cells, one glyph a cell, row by row from
 * startCode. Text is drawn size pixels high, scaling the cells when their height differs.
 */
public final class BitmapFont
{
  private ImageBuffer bitmap;
  private int columns;
  private int rows;
  // 0 none, 1 lower case drawn with the upper case glyphs, 2 upper case drawn with the lower case ones
  private int caseConversion;
  private int startCode;
  // 0 draws the glyphs at full strength, higher values fade them (as ImageBuffer.drawWithMask)
  private int transparency;
  private boolean monospace;
  private int cellWidth;
  private int cellHeight;
  // proportional glyphs: the first column holding a visible pixel and the visible width
  private int[] left;
  private int[] widths;

  public BitmapFont(ImageBuffer bitmap, int columns, int rows, int caseConversion, int startCode, int transparency, boolean monospace)
  {
    this.bitmap = bitmap;
    this.columns = columns;
    this.rows = rows;
    this.caseConversion = caseConversion;
    this.startCode = startCode;
    this.transparency = transparency;
    this.monospace = monospace;
    // glyphs drawn at their own size come from an Image, which draws their alpha as a blend
    bitmap.ensureImage();
    measure();
  }

  private void measure()
  {
    cellWidth  = bitmap.width / columns;
    cellHeight = bitmap.height / rows;
    int count = columns * rows;
    left = new int[count];
    widths = new int[count];
    int[] pixels = bitmap.pixels;
    for (int i = 0; i < count; i++)
    {
      int first = -1;
      int last = -1;
      int base = bitmap.offset + (i / columns) * cellHeight * bitmap.width + (i % columns) * cellWidth;
      for (int cx = 0; (pixels != null) && (cx < cellWidth); cx++)
      {
        for (int cy = 0; cy < cellHeight; cy++)
        {
          if ((pixels[base + cy * bitmap.width + cx] >>> 24) != 0)
          {
            if (first < 0)
              first = cx;
            last = cx;
            break;
          }
        }
      }
      // an empty cell (a space) is half a cell wide
      left[i] = first < 0 ? 0 : first;
      widths[i] = first < 0 ? cellWidth >> 1 : last - first + 1;
    }
  }

  private int glyph(char ch)
  {
    if ((caseConversion == 1) && (ch >= 'a') && (ch <= 'z'))
      ch -= 32;
    else if ((caseConversion == 2) && (ch >= 'A') && (ch <= 'Z'))
      ch += 32;
    int i = ch - startCode;
    return (i < 0) || (i >= widths.length) ? -1 : i;
  }

  /**
   * The advance of one character at the given size; proportional glyphs are followed by one
   * pixel of space, and characters without a glyph advance half a cell.
   */
  final int charWidth(char ch, int size)
  {
    int i = glyph(ch);
    int w = monospace ? cellWidth : i < 0 ? cellWidth >> 1 : widths[i] + 1;
    return w * size / cellHeight;
  }

  final void drawChars(Graphics g, char[] c, int off, int len, int x, int y, int size)
  {
    for (int k = off; k < off + len; k++)
    {
      int i = glyph(c[k]);
      if (i >= 0)
      {
        int sx = (i % columns) * cellWidth + (monospace ? 0 : left[i]);
        int sy = (i / columns) * cellHeight;
        int sw = monospace ? cellWidth : widths[i];
        int w = sw * size / cellHeight;
        if ((w == sw) && (size == cellHeight) && (transparency == 0))
          bitmap.drawRegion(g, x, y, sx, sy, sw, cellHeight);
        else
          bitmap.drawWithMask(g, null, transparency, x, y, w, size, sx, sy, sw, cellHeight);
      }
      x += charWidth(c[k], size);
    }
  }

  public final void drawText(Graphics g, int x, int y, TextBuffer text, int size)
  {
    TextRenderer.draw(g, this, size, x, y, 0x7fff, 0x7fff, text.getChars(), text.getOffset(), text.length(), 0);
  }

  public final void drawTextWrapped(Graphics g, int x, int y, int w, int h, TextBuffer text, int size, int alignment)
  {
    TextRenderer.draw(g, this, size, x, y, w, h, text.getChars(), text.getOffset(), text.length(), alignment);
  }

  /**
   * Rescales the bitmap by a 16.16 factor (as Desktop.scale), so that text drawn at the scaled
   * size needs no scaling.
   */
  public final void normalize(int scale)
  {
    int w = (cellWidth * scale + 32768) >> 16;
    int h = (cellHeight * scale + 32768) >> 16;
    ImageBuffer old = bitmap;
    bitmap = new ImageBuffer(old, w * columns, h * rows);
    old.dispose();
    measure();
  }

  public final void release()
  {
    bitmap.dispose();
    bitmap = null;
  }

  /**
   * Before the next page loads, the page's scenes slide out to the left over a few frames.
   */
  public static void startTransition(MenuPage page)
  {
    int step = Desktop.scaledWidth >> 3;
    for (int k = 0; k < 8; k++)
    {
      for (int i = 0; i < page.scenes.size; i++)
        ((Scene)page.scenes.elementAt(i)).x -= step;
      Window.repaintDesktop();
      try
      {
        Thread.sleep(30);
      }
      catch (InterruptedException e) {}
    }
  }
}
