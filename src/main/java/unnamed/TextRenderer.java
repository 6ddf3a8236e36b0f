package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the Graphics' current font, or with a BitmapFont. '\n' breaks a line; in a box,
 * lines wrap at the last space that fits (or inside a word too long for the box) and lines that
 * start below the box are left out. Alignment: 0 left, 1 centre, 2 right.
 */
public final class TextRenderer
{
  // The width and height used when the text has no box.
  private static final int NO_BOX = 0x7fff;

  public static void drawText(Graphics g, int x, int y, int w, int h, String text, int alignment)
  {
    char[] chars = text.toCharArray();
    draw(g, null, 0, x, y, w, h, chars, 0, chars.length, alignment);
  }

  public static void drawText(Graphics g, int x, int y, TextBuffer text)
  {
    draw(g, null, 0, x, y, NO_BOX, NO_BOX, text.getChars(), text.getOffset(), text.length(), 0);
  }

  public static void drawTextWrapped(Graphics g, int x, int y, int w, int h, TextBuffer text, int alignment)
  {
    draw(g, null, 0, x, y, w, h, text.getChars(), text.getOffset(), text.length(), alignment);
  }

  static void draw(Graphics g, BitmapFont bf, int size, int x, int y, int w, int h, char[] c, int off, int len, int alignment)
  {
    Font font = g.getFont();
    int lineHeight = bf == null ? font.getHeight() : size;
    int end = off + len;
    int bottom = y + h;
    while ((off < end) && (y < bottom))
    {
      int n = 0;
      int lineWidth = 0;
      int spaceAt = -1;
      int widthAtSpace = 0;
      while ((off + n < end) && (c[off + n] != '\n'))
      {
        char ch = c[off + n];
        int cw = bf == null ? font.charWidth(ch) : bf.charWidth(ch, size);
        if ((n > 0) && (lineWidth + cw > w))
          break;
        if (ch == ' ')
        {
          spaceAt = n;
          widthAtSpace = lineWidth;
        }
        lineWidth += cw;
        n++;
      }
      int next = off + n;
      if ((next < end) && ((c[next] == '\n') || (c[next] == ' ')))
        next++;
      else if ((next < end) && (spaceAt > 0))
      {
        // wrapped: the line ends before its last space, which is dropped
        n = spaceAt;
        lineWidth = widthAtSpace;
        next = off + n + 1;
      }
      int lx = x;
      if (alignment == 1)
        lx += (w - lineWidth) >> 1;
      else if (alignment == 2)
        lx += w - lineWidth;
      if (bf == null)
        g.drawChars(c, off, n, lx, y, Graphics.TOP | Graphics.LEFT);
      else
        bf.drawChars(g, c, off, n, lx, y, size);
      y += lineHeight;
      off = next;
    }
  }
}
