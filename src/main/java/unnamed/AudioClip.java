/*
 * Wraps a Mobile Media API player that plays one sound resource, named by the path kept in text. A
 * preloaded clip builds its player in the constructor and keeps it. Any other clip builds it on
 * its first play and drops it again when playback ends, or when it stops without being paused.
 * play, stop, pause and resume move playState between stopped, paused and playing, and
 * playerUpdate, called back by the player, sets a clip that is not looping back to stopped at end
 * of media. The static enabled flag turns those four methods into no-ops.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class AudioClip implements PlayerListener
{
  private TextBuffer text = TextBuffer.create();
  private Player     player;
  /**
   * 0 after stop or end of media, 1 after pause, 2 after a successful start; play skips at 2 and
   * pause acts only at 2.
   */
  private int        playState;
  private int        loopFlag;
  /**
   * Shared by every clip; when false, play, stop, pause and resume return without touching the
   * player.
   */
  static boolean     enabled = true;
  private boolean    preloaded;

  private static String wavMime  = "audio/x-wav";
  private static String midiMime = "audio/midi";
  private static String mp3Mime  = "audio/mp3";

  public AudioClip(String resourcePath, boolean preloaded)
  {
    this.preloaded = preloaded;
    text.setText(resourcePath);
    if (this.preloaded)
      loadPlayer();
  }

  /**
   * A missing resource is reported and nothing more happens; if no player came out of create, the
   * input stream is closed here.
   */
  private void loadPlayer()
  {
    InputStream input = Application.getResourceAsStream(text.toString());
    if (input == null)
    {
      Application.resourceNotFoundException(text.toString());
      return;
    }
    String mime = null;
    // These are substring tests checked in this order, so a path containing .midi also matches
    // .mid.
    if (text.indexOf(".wav") != -1)
      mime = wavMime;
    else if (text.indexOf(".mid") != -1)
      mime = midiMime;
    else if (text.indexOf(".mp3") != -1)
      mime = mp3Mime;
    if (mime != null) try
    {
      player = Manager.createPlayer(input, mime);
      if (player != null)
      {
        player.realize();
        player.prefetch();
        player.addPlayerListener(this);
      }
    }
    catch (Exception ex) {}
    if (player == null)
      try
      {
        input.close();
      }
      catch (Exception ex) {}
  }

  /**
   * Removes the listener before closing so this clip stops receiving the player's events, and
   * nulls player so a non-preloaded clip reloads it on the next play.
   */
  private void releasePlayer()
  {
    if (player != null)
    {
      player.removePlayerListener(this);
      player.close();
      player = null;
    }
  }

  public final void dispose()
  {
    releasePlayer();
    if (text != null)
    {
      text.release();
      text = null;
    }
  }

  /**
   * Resets the loop count to one pass and clears loopFlag, so playerUpdate returns the state to 0
   * at end of media.
   */
  public final void play()
  {
    if (!preloaded && player == null)
      loadPlayer();
    if ((!enabled) || (player == null) || (playState == 2))
      return;
    player.setLoopCount(1);
    try
    {
      player.start();
      playState = 2;
      loopFlag = 0;
    }
    catch (Exception ex) {}
  }

  public final void stop()
  {
    if ((!enabled) || (player == null) || (playState == 0))
      return;
    try
    {
      player.stop();
      playState = 0;
    }
    catch (Exception ex) {}
  }

  /**
   * MMAPI stop keeps the media time, and state 1 lets resume start again from there.
   */
  public final void pause()
  {
    if ((!enabled) || (playState != 2) || (player == null))
      return;
    try
    {
      player.stop();
      playState = 1;
    }
    catch (Exception ex) {}
  }

  /**
   * Acts only on a paused clip: with loopFlag 1 it restarts with endless looping (loop count -1),
   * otherwise it calls play for a single pass.
   */
  public final void resume()
  {
    if ((!enabled) || (playState != 1))
      return;
    if (loopFlag == 1)
    {
      if (!preloaded && player == null)
        loadPlayer();
      if ((!enabled) || (player == null) || (playState == 2))
        return;
      player.setLoopCount(-1);
      try
      {
        player.start();
        playState = 2;
        loopFlag = 1;
      }
      catch (Exception ex) {}
    }
    else
    {
      play();
    }
  }

  /**
   * At end of media a non-preloaded clip drops its player, so the next play reloads the resource.
   */
  public final void playerUpdate(Player player, String event, Object data)
  {
    if (event.equals("endOfMedia"))
    {
      if (loopFlag == 0)
        playState = 0;
      if (!preloaded)
        releasePlayer();
    }
    // a paused clip keeps its player, so resume goes on where it stopped
    else if ((event.equals("stopped")) && (!preloaded) && (playState != 1))
      releasePlayer();
  }
}
