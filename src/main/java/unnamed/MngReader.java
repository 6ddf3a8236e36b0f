/*
 * Parses chunk streams that begin with the eight-byte signature given to ChainedStream, keeping
 * frame and header settings in one MngState. decode handles one chunk: MEND, IHDR and JHDR are
 * reported by its return value, and other chunks have their body read and their frame, header or
 * termination data folded into the state. readSignature and nextImage step through chunks with
 * readNext until an IHDR header is reached, then hand the stream on as a linked ImageFrame.
 * getResult turns the accumulated state into an MngResult.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MngReader extends ChainedStream
{
  private static byte mngSignature[] =
  {
    (byte)138,
    (byte)77,
    (byte)78,
    (byte)71,
    (byte)13,
    (byte)10,
    (byte)26,
    (byte)10
  };

  private MngState state = new MngState();
  private boolean  simpleMode = false;
  private boolean  frameOpen  = false;

  public MngReader(InputStream input)
  {
    super(input, mngSignature);
  }

  public final int decode()
      throws IOException
  {
    // Returns 1 for MEND and 2 for IHDR or JHDR, tested before any body is read so those bodies
    // stay unread here; otherwise returns 0, including when the length is negative or the body is
    // short.
    int dataLength = getChunkLength();
    byte chunk[] = getHeader();
    if (matchesMagic("MEND", chunk, 0))
      return 1;
    if (matchesMagic("IHDR", chunk, 0))
      return 2;
    if (matchesMagic("JHDR", chunk, 0))
      return 2;
    if (dataLength < 0)
      return 0;
    byte data[] = new byte[dataLength];
    int length  = read(data, 0, dataLength);
    if (length < dataLength)
      return 0;
    // The state persists across frames: a field changes only when this chunk carries it, so an
    // interval from an earlier frame stays when hasInterval is 0.
    if (matchesMagic("FRAM", chunk, 0))
    {
      frameOpen = true;
      MngState s = state;
      int offset = 0;
      byte buffer[] = data;
      int bufferLength = dataLength;
      // A zero mode byte keeps the current frameMode; a nonzero one also saves the old mode in
      // previousFrameMode.
      if ((bufferLength > 0) && (buffer[offset] != 0))
      {
        s.previousFrameMode = s.frameMode;
        s.frameMode = buffer[offset];
      }
      int i = 0;
      // A chunk of at most one byte clears the name and sets nothing else.
      if (bufferLength <= 1)
        s.frameName = null;
      else
      {
        // frame name runs up to a zero separator or the end of the chunk
        while ((i + 1 < bufferLength) && (buffer[(offset + 1 + i)] != 0))
          i++;
        // A name longer than 80 bytes leaves the name and all later fields unchanged.
        if (i <= 80)
        {
          if (i > 0)
          {
            s.frameName = new byte[i];
            System.arraycopy(buffer, offset + 1, s.frameName, 0, i);
          }
          else
          {
            s.frameName = null;
          }
          if (bufferLength > i + 1)
          {
            // Skips the mode byte, the i name bytes and the zero separator: for mode, 'a', 'b', 0
            // the flags start at offset 4.
            offset += i + 2;
            // Each optional field checks for its bytes first; a short chunk returns 0 and keeps
            // the fields already read.
            if (bufferLength < offset + 4)
              return 0;
            s.hasInterval = buffer[offset];
            s.hasTimeout = buffer[(offset + 1)];
            s.hasClipping = buffer[(offset + 2)];
            s.hasSyncIds = buffer[(offset + 3)];
            offset += 4;
            if (s.hasInterval != 0)
            {
              if (bufferLength < offset + 4)
                return 0;
              s.interval = readInt(buffer, offset);
              offset += 4;
            }
            if (s.hasTimeout != 0)
            {
              if (bufferLength < offset + 4)
                return 0;
              s.timeout = readInt(buffer, offset);
              offset += 4;
            }
            if (s.hasClipping != 0)
            {
              // a change type (0 sets, else adds to the old bounds), then left, right, top, bottom
              if (bufferLength < offset + 17)
                return 0;
              int left = readInt(buffer, offset + 1);
              int right = readInt(buffer, offset + 5);
              int top = readInt(buffer, offset + 9);
              int bottom = readInt(buffer, offset + 13);
              // With a nonzero change type the values are deltas on the old edges: old left 10 and
              // width 100 with data left 5 and right 0 give left 15, right 110 and width 95.
              if (buffer[offset] != 0)
              {
                left += s.clipLeft;
                right += s.clipLeft + s.clipWidth;
                top += s.clipTop;
                bottom += s.clipTop + s.clipHeight;
              }
              s.clipLeft = left;
              s.clipWidth = right - left;
              s.clipTop = top;
              s.clipHeight = bottom - top;
              offset += 17;
            }
            if (s.hasSyncIds != 0)
            {
              // Sync ids fill whatever bytes remain, four per id; fewer than four remaining bytes
              // clears the list.
              int numSyncIds = (bufferLength - offset) / 4;
              if (numSyncIds == 0)
              {
                s.syncIds = null;
              }
              else
              {
                s.syncIds = new int[numSyncIds];
                for (i = 0; i < numSyncIds; i++)
                {
                  s.syncIds[i] = readInt(buffer, offset);
                  offset += 4;
                }
              }
            }
          }
        }
      }
    }
    else
    {
      // In simple mode only FRAM chunks are interpreted; other bodies are read and ignored.
      if (simpleMode)
        return 0;
      if (matchesMagic("MHDR", chunk, 0))
      {
        // Seven 4-byte fields, hence the 28-byte minimum.
        if (dataLength < 28)
          return 0;
        MngState s = state;
        int offset = 0;
        byte buffer[] = data;
        s.width = readInt(buffer, offset);
        offset += 4;
        s.height = readInt(buffer, offset);
        offset += 4;
        s.ticksPerSecond = readInt(buffer, offset);
        offset += 4;
        s.layerCount = readInt(buffer, offset);
        offset += 4;
        s.frameCount = readInt(buffer, offset);
        offset += 4;
        s.playTime = readInt(buffer, offset);
        offset += 4;
        s.simplicity = readInt(buffer, offset);
        offset += 4;
      }
      else if (matchesMagic("TERM", chunk, 0))
      {
        if (dataLength < 1)
          return 0;
        MngState s = state;
        int offset = 0;
        byte buffer[] = data;
        s.termAction = buffer[offset];
        offset++;
        // Only action 3 carries mode, delay and timeout, and only when the chunk holds all 10
        // bytes; otherwise the old values stay.
        if ((buffer[(offset - 1)] == 3) && (dataLength >= 10))
        {
          s.termMode = buffer[offset];
          offset++;
          s.termDelay = readInt(buffer, offset);
          offset += 4;
          s.termTimeout = readInt(buffer, offset);
          offset += 4;
        }
      }
    }
    return 0;
  }

  /**
   * Builds the result from the state that decode has accumulated so far.
   */
  public final MngResult getResult()
  {
    return state.toResult();
  }

  /**
   * Drops any linked image, clears frameOpen and asks readNext whether simple mode applies. In
   * that mode, if no FRAM chunk has set frameOpen since the reset, the frame state gets defaults:
   * mode 1, interval 1, a clip covering the MHDR width and height, and a timeout of
   * Integer.MAX_VALUE.
   */
  public final boolean readSignature()
      throws IOException
  {
    unlink();
    frameOpen = false;
    simpleMode = readNext();
    if (simpleMode)
    {
      if (!frameOpen)
      {
        MngState s = state;
        s.frameMode = 1;
        s.frameName = null;
        s.interval = 1;
        s.clipLeft = 0;
        s.clipWidth = s.width;
        s.clipTop = 0;
        s.clipHeight = s.height;
        s.hasTimeout = 1;
        s.timeout = Integer.MAX_VALUE;
        s.syncIds = null;
      }
    }
    return simpleMode;
  }

  /**
   * Unless simple mode is already on, readSignature runs first. The loop then advances chunk by
   * chunk until the current header is IHDR, clearing frameOpen for each skipped chunk. It returns
   * null once the stream is finished, readNext fails or readSignature returns false; otherwise a
   * new ImageFrame is linked to this reader and returned.
   */
  public final ChainedStream nextImage()
      throws IOException
  {
    unlink();
    if ((simpleMode) || (readSignature()))
    {
      while (true)
      {
        if (isFinished()) {
          return null;
        }
        byte chunk[] = getHeader();
        if (matchesMagic("IHDR", chunk, 0))
          break;
        frameOpen = false;
        if ((!readNext()) || (isFinished()))
          return null;
      }
      ImageFrame image = new ImageFrame(this);
      link(image);
      return image;
    }
    return null;
  }
}
