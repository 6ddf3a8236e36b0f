package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A rectangle of the page holding sprites, drawn in zOrder. A buffered scene draws its sprites
 * into its own image only when invalidated, and draws that image every frame.
 */
public class Scene
{
    public TextBuffer name = TextBuffer.create();
    public SceneCanvas owner;

    // The desktop's ImageBuffer; its graphics is the one of the paint in progress
    public ImageBuffer surface;

    // PaintableLabels, kept in zOrder
    public ChangeListener items = new ChangeListener(16, "Scene.items");

    public boolean visible = true;
    public boolean buffered;
    public int x;
    public int y;
    public int width;
    public int height;

    // Pixels of this colour are left out when a buffered scene draws its buffer
    public int transparentColor;

    // True while the scene draws into its own buffer, whose origin is the scene's corner
    public boolean fixedOrigin;

    private ImageBuffer buffer;
    private int[] pixels;
    // The buffer's content with the transparent colour left out
    private Image image;
    private boolean invalid = true;

    // Flips once a frame, so that an anchor shared by several sprites advances once a frame
    private static boolean frameFlag;

    public Scene(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void createBuffer()
    {
        buffer = new ImageBuffer(width, height, false);
        pixels = new int[width * height];
        invalid = true;
    }

    /**
     * Sets the sprite's name and owner and adds it after the items of the same or a lower zOrder.
     */
    public final void addItem(String name, PaintableLabel sprite)
    {
        sprite.name.setText(name);
        sprite.owner = this;
        items.add(sprite);
        Object[] array = (Object[])items.getArray();
        int first = items.getOffset();
        int i = first + items.size - 1;
        for (; i > first && ((PaintableLabel)array[i - 1]).zOrder > sprite.zOrder; i--)
        {
            array[i] = array[i - 1];
        }
        array[i] = sprite;
    }

    public final PaintableLabel findItem(String id)
    {
        for (int i = 0; i < items.size; i++)
        {
            PaintableLabel o = (PaintableLabel)items.elementAt(i);
            if (o.name.equalsString(id))
            {
                return o;
            }
        }
        return null;
    }

    /**
     * true marks the buffer out of date, so the next renderBuffer redraws it; false marks it
     * current.
     */
    public final void invalidate(boolean flag)
    {
        invalid = flag;
    }

    // The Graphics the scene draws on: its own buffer's while fixedOrigin, else the desktop's
    public final Graphics getSurface()
    {
        return fixedOrigin ? buffer.graphics : surface.graphics;
    }

    public void release()
    {
        for (int i = 0; i < items.size; i++)
        {
            ((PaintableLabel)items.elementAt(i)).dispose();
        }
        items.dispose();
        if (buffer != null)
        {
            buffer.dispose();
            buffer = null;
            pixels = null;
            image = null;
        }
        name.release();
    }

    public final void render(float dt)
    {
        nextFrame();
        paint(surface.graphics, x, y, dt);
    }

    public final void renderBuffer()
    {
        nextFrame();
        if (invalid)
        {
            Graphics g = buffer.graphics;
            g.setColor(transparentColor);
            g.fillRect(0, 0, width, height);
            // The colour is read back as the image stores it, which may differ on a device with
            // fewer colour bits.
            buffer.image.getRGB(pixels, 0, 1, 0, 0, 1, 1);
            final int key = pixels[0] & 0xffffff;

            fixedOrigin = true;
            paint(g, 0, 0, 0f);
            fixedOrigin = false;

            buffer.image.getRGB(pixels, 0, width, 0, 0, width, height);
            for (int i = pixels.length - 1; i >= 0; i--)
            {
                int c = pixels[i] & 0xffffff;
                pixels[i] = c == key ? c : c | 0xff000000;
            }
            image = Image.createRGBImage(pixels, width, height, true);
            invalid = false;
        }
        surface.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the scene with its corner at (baseX, baseY). A Scene draws its visible items.
     */
    protected void paint(Graphics g, int baseX, int baseY, float dt)
    {
        for (int i = 0; i < items.size; i++)
        {
            PaintableLabel spt = (PaintableLabel)items.elementAt(i);
            if (spt.visible)
            {
                spt.draw(g, false, baseX + spt.x, baseY + spt.y, dt, frameFlag);
            }
        }
    }

    // A frame starts with the first visible scene of the canvas.
    private void nextFrame()
    {
        ChangeListener scenes = owner.scenes;
        for (int i = 0; i < scenes.size; i++)
        {
            Scene s = (Scene)scenes.elementAt(i);
            if (s.visible)
            {
                if (s == this)
                {
                    frameFlag = !frameFlag;
                }
                return;
            }
        }
    }
}
