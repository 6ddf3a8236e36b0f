package unnamed;

/**
 * A texture: one image, or the frames of an animated GIF or MNG. Made and cached by ResourceCache.
 */
public final class Anchor
{
  // Animated frames are shown for a fixed time each, in seconds.
  private static final float FRAME_TIME = 0.1f;

  public ImageBuffer[] frames;
  public ImageBuffer   singleFrame;
  public int     frameCount;
  public int     frameWidth;
  public int     frameHeight;
  public int     width;
  public int     height;
  public int     originalWidth;
  public int     originalHeight;
  public boolean animated;
  public boolean updated;
  private int    current;
  private float  time;

  /**
   * GIF and MNG files give all their frames unless firstFrameOnly is set. With powerOf2 the frames
   * are scaled up to the next power of two in each direction.
   */
  public Anchor(String path, boolean powerOf2, boolean firstFrameOnly)
  {
    if (!firstFrameOnly)
      frames = ImageBuffer.loadFrames(path);
    if ((frames == null) || (frames.length == 0))
      frames = new ImageBuffer[] { ImageBuffer.loadPath(path) };
    frameCount = frames.length;
    singleFrame = frames[0];
    animated = frameCount > 1;
    originalWidth  = frameWidth  = width  = singleFrame.width;
    originalHeight = frameHeight = height = singleFrame.height;
    if (powerOf2)
    {
      int w = 1;
      int h = 1;
      while (w < width)
        w <<= 1;
      while (h < height)
        h <<= 1;
      if ((w != width) || (h != height))
        setSize(w, h);
    }
  }

  public final ImageBuffer getFrame()
  {
    return frames[current];
  }

  public final int frameIndex()
  {
    return current;
  }

  public final void advance(float seconds)
  {
    if (frameCount < 2)
      return;
    time += seconds;
    while (time >= FRAME_TIME)
    {
      time -= FRAME_TIME;
      current = (current + 1) % frameCount;
    }
  }

  /**
   * Every frame is rescaled from its present pixels; the old frames are freed.
   */
  public final void setSize(int w, int h)
  {
    // A texture that failed to load has nothing to scale; its sprite stays without a picture.
    if (singleFrame.pixels == null && singleFrame.image == null)
      return;
    for (int i = 0; i < frameCount; i++)
    {
      ImageBuffer old = frames[i];
      frames[i] = new ImageBuffer(old, w, h);
      old.dispose();
    }
    singleFrame = frames[0];
    frameWidth  = width  = w;
    frameHeight = height = h;
  }

  /**
   * Frees the frames. frames becomes null, so ResourceCache loads the texture again when asked.
   */
  public final void close()
  {
    if (frames == null)
      return;
    for (int i = 0; i < frameCount; i++)
      frames[i].dispose();
    frames = null;
    singleFrame = null;
  }

  public final void dispose()
  {
    close();
  }
}
