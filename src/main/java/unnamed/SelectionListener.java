package unnamed;

/**
 * Told by a Layout when its focus moves from one sprite to another.
 */
public interface SelectionListener
{
    public void onFocusChanged(PaintableLabel lost, PaintableLabel gained);
}
