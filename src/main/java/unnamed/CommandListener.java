package unnamed;

/**
 * Asked by a Layout, while it renders, to mark its focused sprite. Returns false to let the layout
 * mark it itself.
 */
public interface CommandListener
{
    public boolean canFocus(Layout layout, PaintableLabel sprite, float dt);
}
