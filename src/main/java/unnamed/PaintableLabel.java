/*
 * Draws one scene item in layers: an optional background fill, then an image frame from anchorA or
 * anchorB chosen by state and optionally masked by anchorC, then an optional border and optional
 * text. layoutAnchors decides which region of the anchor's frame is drawn, and clampAnchors
 * resizes the anchors to the label's size. setText and setRichText turn escape sequences into
 * characters. draw renders the text with a bitmap font when one applies and otherwise with one of
 * eight shared system fonts. copy clones the settings, and dispose releases the text, the user
 * data and the anchors.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Desktop;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PaintableLabel extends SceneItem
{
  // Indexed by the font style bits: bold (1), italic (2), underlined (4)
  public static final Font fonts[] = new Font[8];

  /**
   * Fills all eight slots with small proportional fonts; i sets the underline bit, j italic and k
   * bold, so i=1, j=0, k=1 gives style 5.
   */
  static
  {
    for (int i = 0; i < 2; i++)
    {
      for (int j = 0; j < 2; j++)
      {
        for (int k = 0; k < 2; k++)
        {
          int style = (i << 2) | (j << 1) | (k << 0);
          fonts[style] = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
        }
      }
    }
  }

  /**
   * anchorA supplies the frame when state is 0 and anchorB for any other state; anchorC, if kept,
   * is the mask.
   */
  public Anchor anchorA;
  public Anchor anchorB;
  private Anchor anchorC;

  /**
   * mode is handed to drawWithMask, and only mode 0 lets an unmasked frame without forced alpha
   * use drawAlphaRegion.
   */
  public int mode;
  /**
   * When set, drawing goes to frame.tileRegion ahead of every other path.
   */
  public boolean fixedSize;

  /**
   * Source region inside the anchor's frame, set by layoutAnchors; draw skips the image and
   * everything after it when this region is larger than the frame.
   */
  private int offsetX;
  private int offsetY;
  public int clipWidth;
  public int clipHeight;

  /**
   * A color of -1 switches off that fill, border or shadow; the Alt values apply when state is not
   * 0.
   */
  public int bgColor = -1;
  public int bgColorAlt = -1;
  public int borderColor = -1;
  public int borderColorAlt = -1;
  /**
   * Style 0 is a plain rectangle; any other style draws borderWidth rings with lighter top and
   * left edges, and style 2 swaps the two colors.
   */
  public int borderStyle = 0;
  public int borderStyleAlt = 0;
  public int borderWidth = 1;

  private int  textLimit   = 64;
  public int fontIndex = 0;
  /**
   * Already in physical units and passed only to the bitmap font calls.
   */
  public int padding   = Desktop.toPhysical(16);

  public int textColor      = 16777215;
  public int altTextColor   = 16777215;
  public int shadowColor    = -1;
  /**
   * When set, the text area is inset by outlineOffset on each side and the text is drawn wrapped,
   * with outlineWidth passed on.
   */
  public boolean outlined      = false;
  public int outlineWidth   = 0;
  public int textOffsetX;
  public int textOffsetY;
  public int outlineOffset;
  public int align = 0;

  /**
   * Bitmap fonts for state 0 and for other states; when the matching one is null or cannot render
   * the text, the system fonts are used.
   */
  public BitmapFont normalImage;
  public BitmapFont selectedImage;

  private TextBuffer text  = TextBuffer.create();
  public  int          tag = 0;
  public  int          index = -1;
  public  Object       userData;
  public  boolean      visible;

  public PaintableLabel()
  {
    this(0, 0, -1, -1);
  }

  /**
   * A negative width or height makes layoutAnchors adopt the reference anchor's frame size; the
   * source region starts as the whole label.
   */
  public PaintableLabel(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width  = width;
    this.height = height;
    offsetX = 0;
    offsetY = 0;
    clipWidth  = this.width;
    clipHeight = this.height;
  }

  private static String newline = "\n";

  /**
   * Escapes are replaced in this order: backslash-n to newline, ^c to a colon, ^q to a double
   * quote; for example A^cB becomes A:B.
   */
  public final void setText(String str)
  {
    text.setText(str);
    text.replace("\\n", newline);
    text.replace("^c", ":");
    text.replace("^q", "\"");
  }

  /**
   * Copies source into this label's buffer, then applies the same escapes as setText.
   */
  public final void setRichText(TextBuffer source)
  {
    text.copyFrom(source);
    text.replace("\\n", newline);
    text.replace("^c", ":");
    text.replace("^q", "\"");
  }

  /**
   * Returns the label's own buffer, so edits by the caller change what draw shows and skip the
   * escape handling.
   */
  public final TextBuffer getText()
  {
    return text;
  }

  /**
   * Anchors and bitmap fonts are shared by reference, while text and a TextBuffer userData get new
   * buffers; because dispose disposes the anchors, disposing either label affects the anchors of
   * the other.
   */
  public final PaintableLabel copy()
  {
    PaintableLabel label = new PaintableLabel();
    label.name.copyFrom(name);
    label.offsetX = offsetX;
    label.offsetY = offsetY;
    label.clipWidth  = clipWidth;
    label.clipHeight = clipHeight;
    label.state = state;
    label.anchorA = anchorA;
    label.anchorB = anchorB;
    label.anchorC = anchorC;
    label.mode = mode;
    label.fixedSize = fixedSize;
    label.bgColor = bgColor;
    label.bgColorAlt = bgColorAlt;
    label.borderColor = borderColor;
    label.borderColorAlt = borderColorAlt;
    label.borderStyle = borderStyle;
    label.borderStyleAlt = borderStyleAlt;
    label.borderWidth = borderWidth;
    label.textLimit = textLimit;
    label.padding = padding;
    label.fontIndex = fontIndex;
    label.textColor = textColor;
    label.altTextColor = altTextColor;
    label.shadowColor = shadowColor;
    label.outlineWidth = outlineWidth;
    label.textOffsetX = textOffsetX;
    label.textOffsetY = textOffsetY;
    label.outlineOffset = outlineOffset;
    label.align = align;
    label.outlined = outlined;
    label.normalImage = normalImage;
    label.selectedImage = selectedImage;
    label.text.copyFrom(text);
    if (userData instanceof TextBuffer)
      label.userData = TextBuffer.create(((TextBuffer)userData));
    else
      label.userData = userData;
    label.type = type;
    label.x = x;
    label.y = y;
    label.zOrder = zOrder;
    label.width = width;
    label.height = height;
    label.layer = layer;
    label.state = state;
    label.visible = visible;
    label.enabled = enabled;
    return label;
  }

  /**
   * Each reference is nulled after release, so a second call does nothing here beyond
   * super.dispose; userData is released only when it is a TextBuffer.
   */
  public final void dispose()
  {
    super.dispose();
    if (text != null)
    {
      text.release();
      text = null;
    }
    if (userData != null)
    {
      if (userData instanceof TextBuffer)
        ((TextBuffer)userData).release();
      userData = null;
    }
    if (anchorA != null)
    {
      anchorA.dispose();
      anchorA = null;
    }
    if (anchorB != null)
    {
      anchorB.dispose();
      anchorB = null;
    }
    if (anchorC != null)
    {
      anchorC.dispose();
      anchorC = null;
    }
  }

  /**
   * Only the size changes; the source region and anchor sizes stay until layoutAnchors or
   * clampAnchors runs.
   */
  public final void setSize(int width, int height)
  {
    this.width = width;
    this.height = height;
  }

  public final void setPosition(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  /**
   * The source region becomes the reference anchor's full width and height, not its frame size.
   */
  public final void anchorTo(Anchor anchorA, Anchor anchorB, Anchor anchorC)
  {
    layoutAnchors(anchorA, anchorB, anchorC, -1, -1, -1, -1, false);
  }

  /**
   * The given region is used only when all four values are zero or more.
   */
  public final void anchorToOffset(Anchor anchorA, Anchor anchorB, Anchor anchorC, int offsetX, int offsetY, int offsetWidth, int offsetHeight)
  {
    layoutAnchors(anchorA, anchorB, anchorC, offsetX, offsetY, offsetWidth, offsetHeight, false);
  }

  /**
   * anchorA is the reference, or anchorB when anchorA is null; with neither, only the anchors are
   * stored. A negative label size is replaced by the reference's frame size, and the mask anchor
   * is dropped when its size differs from that frame. A region with any negative value falls back
   * to offset 0,0 and the reference's frame size when toFrame is set, else its width and height;
   * for example x 0, y 0, width -1 takes the fallback.
   */
  public final void layoutAnchors(Anchor anchorA, Anchor anchorB, Anchor anchorC, int x, int y, int width, int height, boolean toFrame)
  {
    this.anchorA = anchorA;
    this.anchorB = anchorB;
    this.anchorC = anchorC;
    Anchor ref = null;
    if (this.anchorA != null)
      ref = this.anchorA;
    else if (this.anchorB != null)
      ref = this.anchorB;
    if (ref == null)
      return;
    if (this.width < 0 || this.height < 0)
    {
      this.width  = ref.frameWidth;
      this.height = ref.frameHeight;
    }
    if (this.anchorC != null)
    {
      if (this.anchorC.width != ref.frameWidth ||
        this.anchorC.height != ref.frameHeight)
        this.anchorC = null;
    }
    if (x >= 0 && y >= 0 &&
      width >= 0 && height >= 0)
    {
      offsetX = x;
      offsetY = y;
      clipWidth = width;
      clipHeight = height;
    }
    else
    {
      offsetX = 0;
      offsetY = 0;
      clipWidth = (toFrame ? ref.frameWidth : ref.width);
      clipHeight = (toFrame ? ref.frameHeight : ref.height);
    }
  }

  /**
   * Each anchor whose size differs from the label is resized to the label's size. With enabled
   * false this always happens; with enabled true only when the anchor is no larger in either
   * direction, so a 40x20 label grows a 30x20 anchor but leaves a 50x20 one. Returns true when at
   * least one anchor was resized.
   */
  public final boolean clampAnchors(boolean enabled)
  {
    boolean modified = false;
    int width  = this.width;
    int height = this.height;
    if (anchorA != null)
    {
      if ((anchorA.width != width) || (anchorA.height != height))
      {
        if ((!enabled) || ((anchorA.width <= width) && (anchorA.height <= height)))
        {
          anchorA.setSize(width, height);
          modified = true;
        }
      }
    }
    if (anchorB != null)
    {
      if ((anchorB.width != width) || (anchorB.height != height))
      {
        if ((!enabled) || ((anchorB.width <= width) && (anchorB.height <= height)))
        {
          anchorB.setSize(width, height);
          modified = true;
        }
      }
    }
    if (anchorC != null)
    {
      if ((anchorC.width != width) || (anchorC.height != height))
      {
        if ((!enabled) || ((anchorC.width <= width) && (anchorC.height <= height)))
        {
          anchorC.setSize(width, height);
          modified = true;
        }
      }
    }
    return modified;
  }

  /**
   * g is an ImageBuffer, whose graphics is used, when drawToImage is set, and a Graphics
   * otherwise. The offsetX and offsetY arguments place the label on the target, while this.offsetX
   * and this.offsetY select the source region.
   */
  public final void draw(Object g, boolean drawToImage, int offsetX, int offsetY, float elapsed, boolean isCurrentTime)
  {
    Anchor active;
    Anchor maskAnchor = null;
    ImageBuffer buffer = null;
    Graphics graphics;
    if (drawToImage)
    {
      buffer = (ImageBuffer)g;
      graphics = buffer.graphics;
    }
    else
    {
      graphics = (Graphics)g;
    }

    int width  = this.width;
    int height = this.height;
    int bgColor;
    int borderColor;
    int borderStyle;
    if (state == 0)
    {
      bgColor = this.bgColor;
      borderColor = this.borderColor;
      borderStyle = this.borderStyle;
      active      = this.anchorA;
    }
    else
    {
      bgColor = this.bgColorAlt;
      borderColor = this.borderColorAlt;
      borderStyle = this.borderStyleAlt;
      active      = this.anchorB;
    }
    maskAnchor = this.anchorC;
    // The fill comes first so the image, border and text paint over it.
    if (bgColor != -1)
    {
      graphics.setColor(bgColor);
      graphics.fillRect(offsetX, offsetY, width, height);
    }
    if (active != null)
    {
      ImageBuffer frame = active.getFrame();
      // nothing more is drawn when the clip region exceeds the frame
      if ((clipWidth > frame.width) ||
          (clipHeight > frame.height))
        return;
      // fixedSize tiles; an exact size match without a mask uses drawRegion; mode 0 without a mask
      // or forced alpha uses drawAlphaRegion; every other case goes through drawWithMask.
      if (this.fixedSize)
        frame.tileRegion(graphics, offsetX, offsetY, width, height, this.offsetX, this.offsetY, clipWidth, clipHeight);
      else if ((width == frame.width) && (height == frame.height) && (maskAnchor == null))
        frame.drawRegion(graphics, offsetX, offsetY, this.offsetX, this.offsetY, clipWidth, clipHeight);
      else if ((mode == 0) && (!frame.forceAlpha) && (maskAnchor == null))
        frame.drawAlphaRegion(graphics, offsetX, offsetY, width, height, this.offsetX, this.offsetY, clipWidth, clipHeight);
      else
      {
        ImageBuffer image = null;
        // A multi-frame mask uses the frame at the active anchor's index, so the mask needs at
        // least as many frames; a null image means no mask.
        if (maskAnchor != null)
        {
          int frameIdx = active.frameIndex();
          if (maskAnchor.frameCount > 1)
            image = maskAnchor.frames[frameIdx];
          else
            image = maskAnchor.singleFrame;
        }
        frame.drawWithMask(
            graphics,
            image,
            mode,
            offsetX,
            offsetY,
            width,
            height,
            this.offsetX,
            this.offsetY,
            clipWidth,
            clipHeight);
      }
      // updated holds the isCurrentTime of the last advance, so an anchor shared by several labels
      // or drawn twice advances once per change of that value; a caller that flips isCurrentTime
      // each pass gets one advance per pass.
      if ((active.animated) && (active.updated != isCurrentTime))
      {
        active.advance(elapsed);
        active.updated = isCurrentTime;
      }
    }
    if (borderColor != -1)
    {
      // The border sits one pixel outside the label: drawRect with width+1 spans width+2 pixels
      // starting at offsetX-1.
      int x = (offsetX - 1);
      int y = (offsetY - 1);
      int w = width + 1;
      int h = height + 1;
      if (borderStyle == 0)
      {
        // A second, inset rectangle thickens the border when Desktop.scale is at least 131072.
        boolean doubleStrokeEnabled = Desktop.scale >= 131072;
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, w, h);
        if (doubleStrokeEnabled)
          graphics.drawRect(x + 1, y + 1, w - 1, h - 1);
      }
      else
      {
        // Pass i draws one ring inset by i, with top and left edges in brightColor and bottom and
        // right edges in darkColor; the zero-size drawRect calls draw single lines, and borderW
        // rings are drawn in all.
        w--;
        h--;
        int borderW = Desktop.toPhysical(borderWidth);
        int brightColor = ColorUtil.lighten(borderColor, 0x404040);
        int darkColor   = ColorUtil.darken(borderColor, 0x404040);
        if (borderStyle == 2)
        {
          int tmp = brightColor;
          brightColor = darkColor;
          darkColor   = tmp;
        }
        for (int i = 0; i < borderW; i++)
        {
          graphics.setColor(brightColor);
          graphics.drawRect(x + i, y + i, w - (i << 1), 0);
          graphics.drawRect(x + i, y + i, 0, h - (i << 1));
          graphics.setColor(darkColor);
          graphics.drawRect(x + i + 1, y + h - i, w - (i << 1) - 1, 0);
          graphics.drawRect(x + w - i, y + i + 1, 0, h - (i << 1) - 1);
        }
      }
    }
    if (text.length() != 0)
    {
      // Text starts at the label offset plus textOffsetX and textOffsetY; the outline inset
      // applies on all four sides, then one more pixel on the left and on the right.
      int x = (offsetX + textOffsetX);
      int y = (offsetY + textOffsetY);
      int w = width;
      int h = height;
      if (outlined)
      {
        x += outlineOffset;
        y += outlineOffset;
        w -= outlineOffset << 1;
        h -= outlineOffset << 1;
      }
      x += 1;
      w -= 2;
      boolean renderedGlyphs = false;
      BitmapFont image;
      image = state == 0 ? this.normalImage : this.selectedImage;
      if (image != null)
      {
        // Bitmap glyphs need debug mode off and text that KeyFactory accepts; otherwise the system
        // font path below runs.
        if (SceneCanvas.debugMode == false)
        {
          if (KeyFactory.isRenderable(text))
          {
            if (outlined)
              image.drawTextWrapped(graphics, x, y, w, h, text, padding, outlineWidth);
            else
              image.drawText(graphics, x, y, text, padding);
            renderedGlyphs = true;
          }
        }
      }
      if (renderedGlyphs == false)
      {
        // fontIndex selects one of the eight fonts, so it must stay between 0 and 7.
        graphics.setFont(fonts[fontIndex]);
        if (outlined)
        {
          // The shadow goes first, one pixel right and down, so the text lands on top of it.
          if (shadowColor != -1)
          {
            graphics.setColor(shadowColor);
            TextRenderer.drawTextWrapped(graphics, x + 1, y + 1, w, h, text, outlineWidth);
          }
          graphics.setColor(state == 0 ? textColor : altTextColor);
          TextRenderer.drawTextWrapped(graphics, x, y, w, h, text, outlineWidth);
        }
        else
        {
          if (shadowColor != -1)
          {
            graphics.setColor(shadowColor);
            TextRenderer.drawText(graphics, x + 1, y + 1, text);
          }
          graphics.setColor(state == 0 ? textColor : altTextColor);
          TextRenderer.drawText(graphics, x, y, text);
        }
      }
    }
  }
}
