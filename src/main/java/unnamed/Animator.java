/*
 * Abstract animation base whose subclasses implement update; the constructor and release do
 * nothing here.
 */
package unnamed;

public abstract class Animator
{
  public int      progress = 0;
  public boolean  running = false;

  public Animator(int duration) {}

  public void release() {}

  public abstract void update(float elapsedTime);
}
