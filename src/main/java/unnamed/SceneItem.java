package unnamed;

/**
 * The part of a sprite that its scene and the page engine work with: place, size, name, GUI type
 * and input state.
 */
public class SceneItem
{
    public int x;
    public int y;
    public int width;
    public int height;

    public TextBuffer name = TextBuffer.create();

    // GUI type: 0 none, 1 button, 2 checkbox, 3 hyperlink, 4 tip link, 5 edit box
    public int type;
    public int zOrder;
    public int layer;
    // 0 normal, anything else draws the bright look
    public int state;
    public boolean enabled = true;

    public Scene owner;

    public boolean persistent;

    // Key code or game action that activates the item in INDEX_MODE, 0 for none
    public int hotKey;

    // Offset of the drawn hot key, x in the high half and y in the low half, each biased by 10000
    public int indexOffset = (10000 << 16) | 10000;

    public void dispose()
    {
        name.release();
        owner = null;
    }
}
