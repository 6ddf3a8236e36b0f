/*
 * Builds each sound's path with KeyFactory.path and keeps the clip, so release can dispose every
 * clip loaded since, newest first, and empty the list.
 */
package unnamed;

import java.util.Vector;

/**
 * The sounds of one page, disposed together by release.
 */
public final class SoundManager
{
  private Vector clips = new Vector(4);

  public final AudioClip load(String base, String name, boolean prepared)
  {
    AudioClip clip = new AudioClip(KeyFactory.path(base, name), prepared);
    clips.addElement(clip);
    return clip;
  }

  public final void release()
  {
    for (int i = clips.size() - 1; i >= 0; i--)
      ((AudioClip)clips.elementAt(i)).dispose();
    clips.removeAllElements();
  }
}
