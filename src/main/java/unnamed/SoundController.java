package unnamed;

/**
 * The application's speaker. The clip handed to player.load is the one that pause, resume and
 * stopAll reach.
 */
public final class SoundController
{
  public final Channel player = new Channel();

  public static final class Channel
  {
    AudioClip clip;

    public final void load(AudioClip clip)
    {
      this.clip = clip;
    }
  }

  public static void setEnabled(boolean enabled)
  {
    AudioClip.enabled = enabled;
  }

  public final void pause()
  {
    if (player.clip != null)
      player.clip.pause();
  }

  public final void resume()
  {
    if (player.clip != null)
      player.clip.resume();
  }

  public final void stopAll()
  {
    if (player.clip != null)
      player.clip.stop();
  }

  public final void close()
  {
    stopAll();
    player.clip = null;
  }
}
