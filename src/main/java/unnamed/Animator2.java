package unnamed;

/**
 * Frame timer: deltaTime holds the seconds between the last two ticks.
 */
public final class Animator2
{
  public float deltaTime;
  private long last = System.currentTimeMillis();

  public final void start()
  {
    last = System.currentTimeMillis();
    deltaTime = 0f;
  }

  public final void tick()
  {
    long now = System.currentTimeMillis();
    deltaTime = (now - last) / 1000f;
    last = now;
  }

  /**
   * The time spent paused is not counted: the next tick measures from now.
   */
  public final void resume()
  {
    last = System.currentTimeMillis();
  }
}
