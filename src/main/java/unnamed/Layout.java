package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Window;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scene with a background and a focus. In INDEX_MODE (0) its sprites answer their hot keys,
 * which it draws beside them; in DVD_MODE (1) the arrow keys move its focus.
 */
public class Layout extends Scene
{
    private int bkgColor;
    private Anchor bkgTexture;
    private int indexTextColor;
    private Font indexFont;
    private int indexOffsetX;
    private int indexOffsetY;

    public int navigationMode;

    public PaintableLabel focus;
    public SelectionListener focusHandler;
    public CommandListener actionHandler;

    // Weight of the off-axis distance when the arrow keys look for the next focus (0..100)
    public int focusWeight = 2;

    // Starting focus of the scene, under the null key; stays null unless a page sets it up
    public ObjectMap focusTable;

    public Layout(int x, int y, int width, int height, int bkgColor, Anchor bkgTexture,
                  int indexTextColor, int indexTextSize, int indexOffsetX, int indexOffsetY,
                  int navigationMode)
    {
        super(x, y, width, height);
        this.bkgColor = bkgColor;
        this.bkgTexture = bkgTexture;
        this.indexTextColor = indexTextColor;
        this.indexOffsetX = indexOffsetX;
        this.indexOffsetY = indexOffsetY;
        this.navigationMode = navigationMode;

        // The largest system font no taller than indexTextSize, else the small one
        indexFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int[] sizes = {Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        for (int i = 0; i < sizes.length; i++)
        {
            Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, sizes[i]);
            if (f.getHeight() <= indexTextSize)
            {
                indexFont = f;
            }
        }
    }

    /**
     * Moves the focus and tells focusHandler. refresh is true where nothing else redraws after the
     * move (the arrow keys): the buffer is then marked out of date and the desktop repainted.
     */
    public final void setFocus(PaintableLabel sprite, boolean refresh)
    {
        PaintableLabel lost = focus;
        if (lost == sprite)
        {
            return;
        }
        focus = sprite;
        if (focusHandler != null)
        {
            focusHandler.onFocusChanged(lost, sprite);
        }
        if (refresh)
        {
            invalidate(true);
            Window.repaintDesktop();
        }
    }

    protected void paint(Graphics g, int baseX, int baseY, float dt)
    {
        if (bkgColor != -1)
        {
            g.setColor(bkgColor);
            g.fillRect(baseX, baseY, width, height);
        }
        if (bkgTexture != null)
        {
            bkgTexture.getFrame().drawAlpha(g, baseX, baseY, width, height);
        }

        super.paint(g, baseX, baseY, dt);

        if (navigationMode == 0)
        {
            g.setFont(indexFont);
            g.setColor(indexTextColor);
            for (int i = 0; i < items.size; i++)
            {
                PaintableLabel spt = (PaintableLabel)items.elementAt(i);
                int key = spt.hotKey;
                if (!spt.visible || spt.type == 0 || key == 0)
                {
                    continue;
                }
                // Characters are drawn as they are, game actions by the device's key name.
                String label = key > ' ' ? String.valueOf((char)key)
                        : Application.desktop.getKeyName(Application.desktop.getKeyCode(key));
                g.drawString(label,
                        baseX + spt.x + indexOffsetX + (spt.indexOffset >> 16) - 10000,
                        baseY + spt.y + indexOffsetY + (spt.indexOffset & 0xffff) - 10000,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        // The handler may draw its own mark; without one, or when it declines, a frame is drawn.
        PaintableLabel spt = focus;
        if (spt != null && spt.visible
                && (actionHandler == null || !actionHandler.canFocus(this, spt, dt)))
        {
            g.setColor(indexTextColor);
            g.drawRect(baseX + spt.x - 2, baseY + spt.y - 2, spt.width + 3, spt.height + 3);
        }
    }
}
