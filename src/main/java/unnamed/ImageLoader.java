/*
 * Two static helpers for images. loadImage lets the platform decode a whole stream and returns
 * null after printing the trace if that fails. readChunks decodes no pixels: it scans the
 * length-type chunks after an 8-byte signature to learn the color type and, for palette images,
 * which palette color is transparent. It records that on the ImageBuffer as hasAlpha, forceAlpha
 * and transparentColor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
  /**
   * One palette buffer shared by every call, grown to the palette size and released after parsing.
   */
  private static IntBuffer paletteBuffer = new IntBuffer(2);

  public static Image loadImage(InputStream input)
  {
    try
    {
      return Image.createImage(input);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public static void readChunks(ImageBuffer image, DataInputStream input)
  {
    int colorType = 3;
    boolean hasTransparency = false;
    int transparencyColor = 0;
    int palette[] = null;
    try
    {
      long signature = input.readLong();
      // A wrong signature returns at once; the finally block still closes the stream, but the
      // image flags below are left untouched.
      if (signature != -8552249625308161526L)
        return;
      while (true)
      {
        int chunkLength = input.readInt();
        int chunkType   = input.readInt();
        if (chunkType == 1229472850)
        {
          // The 13 data bytes of this chunk are consumed exactly: 9 skipped, the color type byte
          // read, 3 skipped.
          input.skip(9L);
          colorType = input.readByte();
          input.skip(3L);
        }
        else if (chunkType == 1229278788)
          break;
        else if (chunkType == 1347179589)
        {
          // Three bytes per color, so a 48-byte chunk gives 16 entries, written from
          // paletteBuffer.offset onward.
          int colorCount = chunkLength / 3;
          paletteBuffer.ensureCapacity(colorCount);
          palette = (int[]) paletteBuffer.array;
          for (int i = paletteBuffer.offset; i < paletteBuffer.offset + colorCount; i++)
            palette[i] = ColorUtil.toRgb(input.readUnsignedByte(), input.readUnsignedByte(), input.readUnsignedByte());
        }
        else if (chunkType == 1951551059)
        {
          if (colorType == 3)
          {
            hasTransparency = true;
            // The chunk length picks the palette entry, counted from the start of this call's
            // palette: a 4-byte chunk selects entry 3.
            transparencyColor = palette[(paletteBuffer.offset + (chunkLength - 1))];
          }
          else
          {
            input.skip(chunkLength);
          }
        }
        else
          input.skip(chunkLength);
        // Reads past the 4-byte trailer that follows the data of each chunk.
        input.readInt();
        // Parsing stops once a transparent color is known and either a palette was seen or the
        // image is not palette-based; otherwise it runs until the break chunk type or a read
        // error.
        if (hasTransparency == true)
        {
          if ((palette != null) || (colorType != 3))
            break;
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        input.close();
      }
      catch (IOException e) {}
    }
    // Reached after a normal end or an IOException; the flags come from whatever was read, with
    // color type 3 assumed when no header chunk was seen.
    paletteBuffer.release();
    image.hasAlpha = false;
    image.forceAlpha = false;
    // Type 2 and any unlisted type leave both flags false, 6 forces alpha, and 3 copies the
    // transparency result.
    switch (colorType)
    {
      case 2:
        break;
      case 6:
        image.forceAlpha = true;
        return;
      case 3:
        image.hasAlpha = hasTransparency;
        image.transparentColor = transparencyColor;
    }
  }
}
