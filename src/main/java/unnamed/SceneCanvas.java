/*
 * Runs a page-based user interface on a window. loadPage reads the named sections of a resource
 * through a PropertyStore and builds scenes (Layout), sprites (PaintableLabel), textures, sounds
 * and bitmap fonts, and it shows a progress bar while loading is true. After loading, onUpdate
 * ticks the animator, then calls the subclass hooks and scene rendering. onKey and onPointer turn
 * input into focus moves or sprite activations that end in onEvent, which updates sprite states,
 * writes checkbox state to the store and can navigate to another page. The scene list, the
 * resource maps and the store are shared by all of these, and each new page first releases
 * everything the previous one held.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.DeviceInfo;
import com.dorrenix.minifc.miniawt.ScreenMetrics;
import com.dorrenix.minifc.miniawt.Window;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses override the empty onEnter, onExit, onUpdate(float) and onDraw(float) hooks, while
 * the final methods keep the loading, input and resource rules. keyState holds one bit per mapped
 * key. onKey sets it, and resetKeys, every sprite activation and every loadPage clear it.
 */
public class SceneCanvas extends Window
{
    // 禁止在按键事件发生后，没有找到焦点，则继续向下执行。
    private boolean allowNullFocus = true;

    // 是否允许模拟键盘长按能力，false 为不允许
    public boolean autoRepeat = false;

    private boolean paused = false;

    // 自动缩放
    public boolean normalizeTextures = false;

    public static boolean debugMode;

    // 资源缓存
    public ResourceCache textureCache = new ResourceCache();

    // 注册表
    private ObjectNames nameRegistry = new ObjectNames();

    // 音效管理
    private SoundManager soundManager = new SoundManager();

    // 键状态保存
    private int keyState;

    // 键按下
    public int pressedKey;

    // 活动状态
    public boolean active = true;

    // 场景
    public ChangeListener scenes = new ChangeListener(8, "GameCanvas._scenes");

    // 激活的精灵
    public static PaintableLabel activeSprite;

    // 当前精灵
    PaintableLabel currentSprite;

    // 加载中
    private boolean loading;

    // 状态存储对象
    private PropertyStore stateStore;

    // 页名
    private String pageName = "";

    // 路径
    private String basePath = "";

    // 所有已加载对象
    private ObjectMap objectCache = new ObjectMap();

    // 存放所有位图字体
    private ObjectMap bitmapFonts = new ObjectMap();

    // 更新系数
    private float scale;

    // 默认前景色
    private int defaultTextColor;

    // 默认高亮前景色
    private int defaultTextColorBright;

    // 最后一次按键值
    private int lastKeyCode;

    // 状态需要保存
    private boolean needsRefresh;

    // 加载进度
    private int progress;

    // 加载进度字符串
    private TextBuffer percentFormatter = TextBuffer.create();

    // 加载完成的精灵
    private ChangeListener loadedSprites;

    // 纹理放大系数
    private int textureDivisor;

    /**
     * Clears the key bit set and the last pressed code together, the same pair that activateSprite
     * and loadPage clear, so no bits from before survive.
     */
    public final void resetKeys()
    {
        keyState = pressedKey = 0;
    }

    /**
     * Null before the first loadPage and again after unloadPage.
     */
    public final PropertyStore getStateStore()
    {
        return stateStore;
    }

    /**
     * Holds the resource id passed to the most recent loadPage; it is empty until then.
     */
    public final String getPageName()
    {
        return pageName;
    }

    /**
     * Called by loadPage after all sections are built and loading is false, so scenes and sprites
     * can already be found by name here.
     */
    public void onEnter() { }

    /**
     * Called from unloadPage only while a store exists, before persistent state is saved and
     * before any scene or resource is released.
     */
    public void onExit() { }

    /**
     * Receives the animator's delta from onUpdate() before the scenes render; onDraw gets the same
     * value after them.
     */
    public void onUpdate(float fps) { }

    public void onDraw(float fps) { }

    /**
     * Repaints only while the canvas is active; a value set while inactive is stored and is drawn
     * on the next render.
     */
    private void setProgress(int percent)
    {
        progress = percent;
        if (active)
        {
            repaintDesktop();
        }
    }

    /**
     * Draws the scenes normally. While loadPage runs and the canvas is active it draws only the
     * progress bar, and while loading on an inactive canvas it draws nothing.
     */
    public final void onRender()
    {
        if (!loading)
        {
            // Passing true makes each visible unbuffered scene render with a zero delta, so a
            // plain repaint does not advance animation; onUpdate passes false.
            refreshScenes(true);

            if (!Desktop.doubleBuffered)
            {
                return;
            }
        }
        else if (active)
        {

            // 加载进度

            {
                Font font = Desktop.font;
                Graphics g = Application.desktop.getGraphics();

                int offX = this.x;
                int offY = this.y;

                // The bar is 18 logical units high, converted to physical pixels.
                int h = Desktop.toPhysical(18);
                // The bar takes 28/32 of the width and is centered: width 240 gives w 210 and x
                // 15, and progress 40 fills readWidth 84.
                int w = (this.width * 28) >> 5;
                int x = (this.width - w) >> 1;
                int y = (this.height - h) >> 1;
                int readWidth = w * this.progress / 100;

                // margin
                g.setColor(0);
                // The unfilled part is painted black and the filled part gray, and the white
                // border is drawn last so neither fill covers it.
                g.fillRect(offX + x + readWidth, offY + y, w - readWidth, h);

                g.setColor(0x808080);
                g.fillRect(offX + x, offY + y, readWidth, h);

                // border
                g.setColor(0xffffff);
                g.drawRect(offX + x, offY + y, w, h);

                // text
                g.setFont(font);
                x = offX + x;
                y += offY;
                y += Desktop.toPhysical(1);

                // The formatter is cleared and refilled on each frame; progress 40 gives the text
                // "40%".
                this.percentFormatter.clear();
                this.percentFormatter.appendInt(this.progress);
                this.percentFormatter.append("%");

                char[] chs = this.percentFormatter.getChars();
                int start = this.percentFormatter.getOffset();
                int len = this.percentFormatter.length();
                // The text is anchored at its right edge at the bar's left plus half of (bar width
                // + text width), which centers it: w 210 and a text width of 30 put the anchor 120
                // pixels in, so the text spans 90 to 120.
                x += (w + font.charsWidth(chs, start, len)) >> 1;
                g.drawChars(chs, start, len, x, y, Graphics.RIGHT | Graphics.TOP);
            }
        }
    }

    /**
     * Runs once per frame: the animator tick sets scale, then the subclass update hook runs, then
     * scene rendering with that delta, then the subclass draw hook, so onDraw paints over the
     * scenes.
     */
    public final void onUpdate()
    {
        // 更新循环器
        animator.tick();
        // 获取系数
        scale = animator.deltaTime;
        // 更新当前页面逻辑
        // 更新所有场景

        {
            onUpdate(scale);
            refreshScenes(false);
        }

        // 绘制当前页面

        {
            onDraw(scale);
        }
    }

    /**
     * Walks the scenes in list order, so later-added scenes paint over earlier ones, and skips
     * hidden ones. Buffered scenes redraw from their buffer through renderBuffer, which takes no
     * delta.
     */
    private void refreshScenes(boolean forceRefresh)
    {
        int count = scenes.size;
        for (int i = 0; i < count; i++)
        {
            Scene o = (Scene)scenes.elementAt(i);
            if (o.visible)
            {
                float scale = forceRefresh ? 0f : this.scale;
                if (!o.buffered)
                {
                    o.render(scale);
                }
                else
                {
                    o.renderBuffer();
                }
            }
        }
    }

    // 按键事件
    public final void onKey(int type, int keyCode)
    {
        int action;
        // 取按键码
        try
        {
            // getGameAction throws IllegalArgumentException for codes with no game action. The -1
            // used then matches no case below, leaving only the digit, star or hash mask.
            action = Application.desktop.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e)
        {
            action = -1;
        }

        // 按下
        pressedKey = type == 0 ? keyCode : 0;

        // 根据不同按键映射
        int mask = 0;
        int revMask = 0;
        // Digits 0 to 9 set bits 20 to 29, '*' sets bit 31 and '#' sets bit 30 (0x40 << 24). A
        // game action found below replaces this mask, so a '2' that the device maps to UP ends up
        // as 0x01, not bit 22.
        switch (keyCode)
        {
            case '#':
                mask = 0x40 << 24;
                break;
            case '*':
                mask = 0x01 << 31;
                break;
            case '0':
                mask = 0x01 << 20;
                break;
            case '1':
                mask = 0x01 << 21;
                break;
            case '2':
                mask = 0x01 << 22;
                break;
            case '3':
                mask = 0x01 << 23;
                break;
            case '4':
                mask = 0x01 << 24;
                break;
            case '5':
                mask = 0x01 << 25;
                break;
            case '6':
                mask = 0x01 << 26;
                break;
            case '7':
                mask = 0x01 << 27;
                break;
            case '8':
                mask = 0x01 << 28;
                break;
            case '9':
                mask = 0x01 << 29;
                break;
        }

        // Opposite directions carry a revMask so that setting one clears the other: with LEFT
        // (0x04) held, a type 1 RIGHT leaves keyState at 0x08.
        switch (action)
        {
            case Canvas.UP:
                mask = 0x01;
                revMask = 0x02;
                break;
            case Canvas.FIRE:
                mask = 0x10;
                break;
            case Canvas.DOWN:
                mask = 0x02;
                revMask = 0x01;
                break;
            case Canvas.LEFT:
                mask = 0x04;
                revMask = 0x08;
                break;
            case Canvas.RIGHT:
                mask = 0x08;
                revMask = 0x04;
                break;
            case Canvas.GAME_A:
                mask = 0x20;
                break;
            case Canvas.GAME_B:
                mask = 0x40;
                break;
            case Canvas.GAME_C:
                mask = 0x80;
                break;
            case Canvas.GAME_D:
                mask = 0x100;
                break;
            default:
                break;
        }

        // Only type 1 sets bits; every other type, including 0, clears the key's mask.
        if (type == 1)
        {   // 按键按下
            keyState |= mask;
            keyState &= (~revMask);
        }
        else
        {   // 按键释放
            keyState &= (~mask);
        }

        // 默认键值处理

        boolean navigationKey = false;

        // The four directions and FIRE count as navigation keys, and only they may pass the repeat
        // filter below when autoRepeat is on.
        switch (action)
        {
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            case Canvas.UP:
            case Canvas.FIRE:
                navigationKey = true;
        }
        // An event is dropped when its code equals lastKeyCode and its type is not 0, unless it is
        // a navigation key and autoRepeat is set. lastKeyCode only stays non-zero after a hot-key
        // match with a non-zero type, so a non-zero event repeating that code is dropped until a
        // type 0 event or another code arrives.
        if (!((lastKeyCode != keyCode || type == 0)
            || (navigationKey && autoRepeat)))
        {   // 丢弃
            return;
        }

        // Scenes are tried from the last added down, skipping hidden ones. allowNullFocus is
        // private, starts true and is never changed in this class, so the first visible scene
        // always ends the method, whether or not it used the key.
        for (int i = scenes.size - 1; i >= 0; i--)
        {
            Scene item = (Scene)scenes.elementAt(i);
            if (!item.visible)
            {
                continue;
            }

            boolean indexMode = false;

            // navigationMode 0 matches keys against each sprite's hotKey. A hotKey holds either a
            // Canvas game action or a character, so both the action and the raw code are compared.
            if (((Layout)item).navigationMode == 0)
            {   // 全体精灵模式
                indexMode = true;
                // 直接匹配按键
                for (int j = 0, size = item.items.size; j < size; j++)
                {
                    PaintableLabel spt = (PaintableLabel)item.items.elementAt(j);
                    int spKey = spt.hotKey;
                    // Hidden sprites, type 0 sprites and sprites without a hotKey never match; the
                    // first match in item order wins.
                    if (spt.visible == false
                            || spt.type == 0
                            || spKey == 0 || !(keyCode == spKey || action == spKey))
                    {
                        continue;
                    }
                    // 响应键动作
                    activateSprite(spt, type == 0 ? 0 : 1);
                    // 有效
                    lastKeyCode = type == 0 ? 0 : keyCode;
                    // The lastKeyCode just set, non-zero only for non-zero types, arms the repeat
                    // filter above for this code.
                    keyState = pressedKey = 0;
                    return;
                }
            }
            else if (navigationKey)
            {   // 焦点滚动行为模式，只处理方向键
                Layout layout = (Layout)item;

                // -16 stands for having no focus. The search then measures from (-16, -16): RIGHT
                // and DOWN can reach any sprite whose center lies beyond that point, while LEFT
                // and UP find only centers to the left of it or above it.
                int keyX = -16;
                int keyY = -16;

                PaintableLabel spt = layout.focus;
                // FIRE with a focused sprite activates it for any type. Direction keys move the
                // focus only on type 1 and only while no tip sprite (activeSprite) is shown.
                if (action == Canvas.FIRE && spt != null)
                {
                    if (spt.visible)
                    {   // 按钮作为任何情况的操作手柄
                        activateSprite(spt, type == 0 ? 0 : 1);
                    }
                }
                else if (activeSprite == null && type == 1)
                {   // 无按钮动作发生，开始寻路问题
                    if (spt != null)
                    {
                        keyX = spt.x + (spt.width >> 1);
                        keyY = spt.y + (spt.height >> 1);
                    }
                    // 寻找一个最接近当前坐标的精灵点
                    int bestScore = Integer.MAX_VALUE;
                    PaintableLabel best = null;
                    // 各项参数
                    int len = layout.items.size;
                    // weight is clamped to 0..100 and multiplies the offset across the direction
                    // of the move, so larger values favor sprites lined up with the current focus.
                    int weight = MathUtil.clamp(layout.focusWeight, 0, 100);
                    ChangeListener sptItems = layout.items;

                    // The current focus, hidden sprites and type 0 sprites are never candidates.
                    for (int j = 0; j < len; j++)
                    {
                        // 有效并可选
                        spt = (PaintableLabel)sptItems.elementAt(j);
                        if (spt.visible == false
                                || spt.type == 0
                                || spt == layout.focus)
                        {
                            continue;
                        }

                        // 计算中心坐标
                        int x = spt.x + (spt.width >> 1);
                        int y = spt.y + (spt.height >> 1);

                        int dx = Math.abs(x - keyX);
                        int dy = Math.abs(y - keyY);

                        // Only sprites whose center lies strictly in the pressed direction count;
                        // a center level with the focus is skipped.
                        if (action == Canvas.LEFT || action == Canvas.RIGHT)
                        {
                            if ((action == Canvas.LEFT && x >= keyX)
                                    || (action == Canvas.RIGHT && x <= keyX))
                            {
                                continue;
                            }
                            else
                            {   // 权重比较
                                // Example for RIGHT from center (100, 50) with weight 2: a sprite
                                // at (140, 50) scores 40 + 0 = 40, and one at (120, 70) scores 20
                                // + 40 = 60, so the first is chosen. Because the test is >=, a
                                // later sprite with an equal score replaces an earlier one.
                                int score = (dx + dy * weight);
                                if (bestScore >= score)
                                {
                                    bestScore = score;
                                    best = spt;
                                }
                            }
                        }
                        else if (action == Canvas.UP || action == Canvas.DOWN)
                        {
                            if ((action == Canvas.UP && y >= keyY)
                                    || (action == Canvas.DOWN && y <= keyY))
                            {
                                continue;
                            }
                            else
                            {   // 权重比较
                                // Up and down swap the roles: the horizontal offset dx is weighted
                                // and the vertical offset dy is not.
                                int score = (dx * weight + dy);
                                if (bestScore >= score)
                                {
                                    bestScore = score;
                                    best = spt;
                                }
                            }
                        }
                    }
                    if (best != null)
                    {
                        layout.setFocus(best, true);
                    }
                }
            }
            // 只处理一次
            if (allowNullFocus || indexMode == false)
            {
                // Resets the repeat filter so the next event with this code is handled, then ends
                // after this one scene.
                lastKeyCode = 0;
                return;
            }
        }
    }

    /**
     * Makes spt the current sprite, reports it to the listener as a pointer event at its center in
     * window coordinates, then runs onEvent with the same type. The sprite's owner must be a
     * Layout, as the cast requires.
     */
    private void activateSprite(PaintableLabel spt, int type)
    {
        currentSprite = spt;
        final Layout scene = (Layout)currentSprite.owner;
        // 从左上角校正坐标
        int x = scene.x + spt.x + (spt.width >> 1);
        int y = scene.y + spt.y + (spt.height >> 1);
        // 重新 “寻址” 精灵
        if (type == 1)
        {
            // Only type 1 moves the owner's focus to the sprite; type 0 leaves the focus alone.
            scene.setFocus(currentSprite, false);
        }
        if (listener != null)
        {
            listener.onPointerEvent(this, type, this.x + x, this.y + y);
        }
        onEvent(type);
        // Clearing the key state last discards any bits set by the key that caused the activation.
        keyState = pressedKey = 0;
    }

    // 改变可视性
    public final void onVisibilityChanged(boolean visible)
    {
        // Only becoming visible is handled: close() runs first if running is false, then the
        // animator resumes. Becoming hidden changes nothing here.
        if (visible)
        {   // 显示恢复
            if (running == false)
            {
                close();
            }
            // 恢复动画
            animator.resume();
        }
    }

    // 触笔事件处理
    public final void onPointer(int type, int x, int y)
    {
        // Type 3 is ignored. This method never calls onEvent itself; it only sets currentSprite
        // and, for type 1, the focus.
        if (type == 3)
        {
            return;
        }
        // 查找点到的精灵
        PaintableLabel lastFocus = currentSprite;
        // findSpriteAt replaces currentSprite and leaves it null on a miss.
        findSpriteAt(x, y);
        if (currentSprite != null)
        {
            if (type == 1)
            {   // 聚焦
                Layout owner = (Layout)currentSprite.owner;
                // Only scenes in navigationMode 1 move their focus on a touch; index-mode scenes
                // keep theirs.
                if (owner.navigationMode == 1)
                {
                    owner.setFocus(currentSprite, false);
                }
            }
        }
        else if (type == 0 && lastFocus != null)
        {   // 释放
            // 寻找最后寻址到的中心点
            final Layout owner = (Layout)lastFocus.owner;
            // On a type 0 that hits nothing, the previous sprite is hit-tested again at its own
            // center, so currentSprite returns to it if it is still visible and topmost there.
            int x_ = owner.x + lastFocus.x + (lastFocus.width >> 1);
            int y_ = owner.y + lastFocus.y + (lastFocus.height >> 1);
            findSpriteAt(x_, y_);
        }
    }

    // 操作事件
    public final void onEvent(int type)
    {
        // Type 1 highlights or toggles a sprite, and type 0 clears the highlight and, for edit
        // boxes and hyperlinks, acts. Type 3 is ignored.
        if (type == 3)
        {
            return;
        }

        // A tip shown by a type 4 sprite is closed by the next type 1 event, and that event is
        // used up: no sprite handling follows it.
        if (activeSprite != null)
        {
            if (type == 1)
            {
                activeSprite.visible = false; activeSprite = null;
                repaintDesktop();
                return;
            }
        }

        // Only an enabled sprite reacts. Events with no current sprite are ignored.
        if (currentSprite == null || !currentSprite.enabled)
        {   // 当前无精灵激活，或当前精灵不活跃
            return;
        }

        // 处理精灵事件
        int prop = currentSprite.type;
        if (prop == 0)
        {   // 无动作不处理
            return;
        }

        // Buttons only change state here, to 1 on type 1 and to 0 on type 0.
        if (prop == 1)
        {   // 按钮
            if (type == 1)
            {   // 按钮按下时变亮
                currentSprite.state = 1;
            }
            else if (type == 0)
            {
                currentSprite.state = 0;
            }
        }

        if (prop == 5)
        {   // 编辑框
            if (type == 0)
            {
                // userData holds "length,title" as loadPage builds it for EDITBOX, where a
                // negative length means number is false.
                TextBuffer textBuffer = (TextBuffer)currentSprite.userData;

                boolean number = true;
                int comma = textBuffer.indexOf(',');
                TextBuffer charsBuffer = textBuffer.substring(0, comma);

                // "-8,Name" gives len 8, number false and fieldValue "Name"; a positive length
                // keeps number true.
                int len = charsBuffer.toInt();
                charsBuffer.release();

                if (len < 0)
                {
                    len = -len;
                    number = false;
                }

                charsBuffer = textBuffer.substring(comma + 1);

                final String fieldValue = charsBuffer.toString();
                final PaintableLabel sprite = currentSprite;
                final String title = sprite.getText().toString();
                // 打开编辑框
                AppRegistry.showEditor
                        (this, fieldValue, sprite, title, fieldValue, len, number);
                // 释放
                charsBuffer.release();

                // A persistent edit box marks the store, and unloadPage saves it when it sees the
                // mark.
                if (sprite.persistent)
                {
                    needsRefresh = true;
                }
            }
        }
        else if (prop == 2)
        {   // 复选框
            if (type == 1)
            {
                // userData is the group text copied from the CHECKBOX entry. With a non-empty
                // group, the checkboxes of that group in the same owner scene act as radio
                // buttons.
                TextBuffer group = (TextBuffer)currentSprite.userData;

                // A checkbox without a group may hold an empty buffer; it stands alone.
                if (group != null && group.length() != 0)
                {   // 按组互斥
                    String groupName = group.toString();
                    final PaintableLabel sprite = currentSprite;
                    Layout owner = (Layout)sprite.owner;

                    // sel is set when the loop reaches the clicked sprite, and count numbers group
                    // members in item order, so members both before and after it compare unequal
                    // and drop to 0. Three members with the third clicked give states 0, 0, 1 and
                    // sel 2. Only members whose state changes are written to the store.
                    int sel = -1;
                    int count = 0;

                    ChangeListener sps = owner.items;
                    for (int i = 0; i < sps.size; i++)
                    {
                        PaintableLabel spt = (PaintableLabel)sps.elementAt(i);
                        if (spt.type != 2)
                        {
                            continue;
                        }
                        TextBuffer itemGroup = (TextBuffer)spt.userData;
                        if (itemGroup != null)
                        {
                            if (itemGroup.equalsString(groupName))
                            {
                                if (spt == sprite)
                                {
                                    sel = count;
                                }
                                final int status = count == sel ? 0x1 : 0x0;
                                if (spt.state != status)
                                {
                                    spt.state = status;
                                    saveSpriteStatus(spt);
                                }
                                count++;
                                if (spt.persistent)
                                {
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                    // The selected index is written to the group's "selected" value only when the
                    // store already has an entry under the group name, such as the section of a
                    // checkboxGroup.
                    String value = String.valueOf(sel);
                    if (stateStore.getEntry(groupName) != null)
                    {
                        stateStore.setEntryValue(groupName, "selected", value);
                    }
                }
                else
                {
                    // A checkbox without a group toggles its own state between 0 and 1 and saves
                    // it under its name.
                    final int newStatus = currentSprite.state == 0 ? 0x1 : 0x0;
                    final PaintableLabel sprite = currentSprite;
                    sprite.state = newStatus;
                    saveSpriteStatus(sprite);
                    if (sprite.persistent)
                    {
                        needsRefresh = true;
                    }
                }
            }
        }
        else if (prop == 3)
        {   // 超链接
            // Type 1 highlights. Type 0 navigates only while the highlight is still set, so a type
            // 0 without an earlier type 1 on this sprite does nothing.
            if (type == 1)
            {   // 高亮显示
                currentSprite.state = 1;
            }
            else if (type == 0)
            {
                if (currentSprite.state == 1)
                {   // 重置
                    currentSprite.state = 0;

                    // 操作产生
                    TextBuffer url = (TextBuffer)currentSprite.userData;
                    if (url != null)
                    {
                        if (url.length() != 0)
                        {
                            // navigateTo replaces the whole page through loadPage, so the refresh
                            // below works on the new page's scenes.
                            navigateTo(url);
                        }
                    }
                }
            }
        }
        else if (prop == 4)
        {   // 链接提示
            // Shows the sprite named by href and makes it activeSprite. It stays visible until the
            // next type 1 event hides it, and nothing happens when no sprite has that name.
            TextBuffer url = (TextBuffer)currentSprite.userData;
            if (url != null)
            {
                PaintableLabel ref = (PaintableLabel)findSprite(url.toString());
                if (ref != null)
                {
                    if (type == 1)
                    {
                        currentSprite.state = 1;
                        ref.visible = true;
                        // 不需要重新寻址即可显示
                        activeSprite = ref;
                    }
                    else if (type == 0)
                    {
                        if (currentSprite.state == 1)
                        {   // 重置
                            currentSprite.state = 0;
                        }
                    }
                }
            }
        }

        // Buffered scenes are marked stale and the desktop is repainted after every event that
        // gets past the early returns, even when no state changed.
        refreshBuffered();
        repaintDesktop();
    }

    private void refreshBuffered()
    {
        // 标记缓冲区过期
        // Only visible buffered scenes are marked out of date.
        int count = scenes.size;
        for (int i = 0; i < count; i++)
        {
            Scene o = (Scene)scenes.elementAt(i);
            if (o.visible)
            {
                if (o.buffered)
                {
                    o.invalidate(true);
                }
            }
        }
    }

    // 查找精灵
    public final SceneItem findSprite(String id)
    {
        // Searches the scenes in list order and returns the first item with the id. Sprites added
        // with a number have their index appended to the section name, as in "btn0" and "btn1".
        int count = scenes.size;
        for (int i = 0; i < count; i++)
        {
            Scene item = (Scene)scenes.elementAt(i);
            SceneItem o = item.findItem(id);
            if (o != null)
            {
                return o;
            }
        }
        return null;
    }

    // 存在状态
    public final boolean hasStatus(final String id)
    {
        // Checks the "status" value that saveSpriteStatus writes under the sprite's name.
        return stateStore.matchesValue(id, "status");
    }

    private void saveSpriteStatus(final PaintableLabel sprite)
    {
        // The state is stored as decimal text, such as "1", under the key "status"; unloadPage
        // writes it out only if needsRefresh was set.
        stateStore.setEntryValue(sprite.name.toString(), "status", String.valueOf(sprite.state));
    }

    // 查找指定位置的精灵
    private SceneItem findSpriteAt(final int x, final int y)
    {
        // Resets currentSprite first, so a miss leaves it null. Scenes and items are tested from
        // last to first, the reverse of paint order, so the topmost item wins.
        currentSprite = null;

        for (int j = scenes.size - 1; j >= 0; j--)
        {
            final Scene scene = (Scene)scenes.elementAt(j);
            if (scene.visible == false)
            {
                continue;
            }
            // 窗口内坐标
            final int xx = x - scene.x;
            final int yy = y - scene.y;
            // 传递给所有精灵
            for (int i = scene.items.size - 1; i >= 0; i--)
            {
                final PaintableLabel spt = (PaintableLabel)scene.items.elementAt(i);
                if (spt.visible == false || spt.type == 0)
                {
                    continue;
                }
                final int x0 = spt.x;
                final int y0 = spt.y;
                final int x1 = x0 + spt.width;
                final int y1 = y0 + spt.height;
                // Edges are inclusive on both sides: a sprite at x 10 with width 20 matches xx
                // from 10 to 30.
                if (xx >= x0 && xx <= x1
                        && yy >= y0 && yy <= y1)
                {   // 找到精灵
                    currentSprite = spt;
                    break;
                }
            }
            // With allowNullFocus true this branch never continues, so only the topmost visible
            // scene is tested, and a miss there does not fall through to lower scenes.
            if (allowNullFocus == false && currentSprite == null)
            {
                continue;
            }
            break;
        }

        return currentSprite;
    }

    // 获取当前活跃精灵
    public final PaintableLabel getCurrentSprite()
    {
        return currentSprite;
    }

    // 添加场景
    public final void addScene(final String name, final Scene scene)
    {
        // The same scene object is added only once. The name is not checked, so two scenes may
        // share a name.
        if (scenes.indexOf(scene) != -1)
        {
            return;
        }
        // The scene takes the canvas as owner and draws to the desktop's offscreen surface. A
        // buffered scene gets its buffer before it joins the list.
        scene.name.setText(name);
        scene.owner = this;
        scene.surface = Application.desktop.offscreen;
        if (scene.buffered)
        {
            scene.createBuffer();
        }
        // List order is the paint order for refreshScenes and the reverse of the order used for
        // input.
        scenes.add(scene);
    }

    // 释放页面
    public final void unloadPage()
    {
        // Touches the store only when a page is loaded, but releaseAll runs in every case.
        if (stateStore != null)
        {
            // 退出当前页面
            onExit();

            // 保存状态文件

            {
                // Saves only if a persistent sprite changed since the load. The store is then
                // reset and dropped, so getStateStore returns null until the next loadPage.
                if (needsRefresh)
                {
                    stateStore.save();
                    needsRefresh = false;
                }
                stateStore.reset();
                stateStore = null;
            }
        }

        releaseAll();
    }

    /**
     * Releases every scene and empties the list, then the texture cache, the sounds (skipped when
     * DeviceInfo.platformVendor is 4), the resource map and the bitmap fonts.
     */
    private void releaseAll()
    {
        int size = scenes.size;
        for (int i = 0; i < size; i++)
        {
            Scene e = (Scene)scenes.elementAt(i);
            e.release();
        }
        scenes.removeAll();
        // 释放所有文件
        textureCache.clear();
        if (DeviceInfo.platformVendor != 4)
        {
            soundManager.release();
        }

        Object obj;

        // The keys are the TextBuffers made by TextBuffer.create in putResource, so each is
        // released before the map is cleared.
        Enumeration e = objectCache.keys();
        while (e.hasMoreElements())
        {
            obj = e.nextElement();

            if (obj instanceof TextBuffer)
            {
                ((TextBuffer)obj).release();
            }
        }
        objectCache.clear();

        BitmapFont font;

        // Font keys were created from section names in loadPage; each font and its key are
        // released before the map is cleared.
        e = bitmapFonts.keys();
        while (e.hasMoreElements())
        {
            obj = e.nextElement();

            font = (BitmapFont)bitmapFonts.get(obj);
            font.release();
            ((TextBuffer)obj).release();
        }
        bitmapFonts.clear();

        // Also drops the current sprite and the progress text, so nothing from the old page stays
        // reachable through this canvas.
        currentSprite = null;
        percentFormatter.clear();

        Application._clearXBuffer();
        Application.gc();
    }

    // 查找场景
    public final Scene findScene(final String id)
    {
        // Returns null for a null id, otherwise the result of the scene list's find. findContainer
        // uses it to resolve sprite containers.
        Scene o = null;
        if (id != null)
        {
            o = (Scene)scenes.find(id);
        }
        return o;
    }

    // 标准模板加载
    public final void loadPage(final String basePath, final String resId)
    {
        // Clears the keys and resets both default text colors to white before anything of the new
        // page is read.
        keyState = pressedKey = 0;
        defaultTextColorBright = defaultTextColor = 0xffffff;

        {
            // With no page loaded only the resources are released. Otherwise unloadPage runs
            // onExit, saves and releases, and a fresh store replaces the old one.
            if (stateStore == null)
            {
                releaseAll();
                stateStore = new PropertyStore();
            }
            else
            {   // 释放已加载内容
                // 清空全部资源
                unloadPage();
                stateStore = new PropertyStore();
            }
        }

        // basePath is kept for resolving resources and for navigateTo, so links load relative to
        // the same base.
        pageName = resId;
        this.basePath = basePath;

        int i = 0;

        // 必要准备

        Application.gc();

        // While loading is true, onRender draws only the progress bar.
        loading = true;

        // 加载各属性列表
        ChangeListener keys = new ChangeListener(128, "GameCanvas._newKeys");
        // loadedSprites records each sprite made during this load for normalizeSpriteSizes, and it
        // is disposed afterwards.
        loadedSprites = new ChangeListener(64, "GameCanvas._sptLoaded");
        // Fills keys with the section names of the resource in file order. Sections are processed
        // in that order, so scenes and bitmap fonts must come before the sprites that name them.
        stateStore.loadResource(basePath, resId, keys);

        // 开始加载各场景
        final int count = keys.size;
        final KeyValueMap kv = new KeyValueMap();
        for (i = 0; i < count; i++)
        {
            TextBuffer line = (TextBuffer)keys.elementAt(i);

            // Sections whose name starts with _COMMENT_LINE_ are skipped and do not move the
            // progress bar.
            if (line.comparePrefix("_COMMENT_LINE_") == 0)
            {
                // 注释行不处理
                continue;
            }

            // known is false only for unknown types, so unknown entries never move the progress
            // bar.
            boolean known = true;

            // kv is reused for every section and is cleared at the end of each pass, including
            // after an exception.
            TextBuffer block = stateStore.getEntry(line);
            kv.load(block);

            try
            {
                TextBuffer type;

                // 查找全局设置
                type = kv.get("type");
                // A section without a type is still counted as known, so it can advance progress.
                if (type != null)
                {
                    if (type.equalsString("PageSetting"))
                    {
                        defaultTextColor = kv.getColor("defaultTextColor", defaultTextColor);
                        defaultTextColorBright = kv.getColor("defaultTextColorBright", defaultTextColorBright);
                    }
                    else if (type.equalsString("SceneSprite"))
                    {
                        // SceneSprite creates a Layout scene. Scene3D passes type 1, for which
                        // createScene adds no scene. The Group3D to LOD types are accepted, do
                        // nothing and still count for progress.
                        createScene(line, kv, 0);
                    }
                    else if (type.equalsString("Scene3D"))
                    {
                        createScene(line, kv, 1);
                    }
                    else if (type.equalsString("Group3D"))
                    {
                    }
                    else if (type.equalsString("Chip3D"))
                    {
                    }
                    else if (type.equalsString("Fog"))
                    {
                    }
                    else if (type.equalsString("Light"))
                    {
                    }
                    else if (type.equalsString("LOD"))
                    {
                    }
                    else if (type.equalsString("Sprite"))
                    {
                        // 尺寸
                        int w = Desktop.toPhysical(kv.getInt("width", -1));
                        // A missing width or height defaults to -1 before toPhysical; when a
                        // converted value is negative, the texture's size is used below.
                        int h = Desktop.toPhysical(kv.getInt("height", -1));

                        final PaintableLabel spt = new PaintableLabel(0, 0, w, h);

                        // 组件类型
                        type = kv.get("GUIType");
                        if (type != null)
                        {
                            // GUIType sets the type: BUTTON 1, CHECKBOX 2, HYPERLINK 3, TIPLINK 4
                            // and EDITBOX 5. Any other or missing value keeps type 0, which input
                            // never selects.
                            if (type.equalsIgnoreCase("BUTTON"))
                            {
                                spt.type = 1;
                            }
                            else if (type.equalsIgnoreCase("EDITBOX"))
                            {
                                spt.type = 5;
                                spt.persistent = kv.getBoolean("persistent", false);

                                // A maxLength below 1 becomes 1, because the sign of the stored
                                // length carries the allowEmpty flag and a zero would lose it.
                                int len = kv.getInt("maxLength", 10);
                                if (len <= 0)
                                {
                                    len = 1;
                                }
                                // allowEmpty decides the sign: true stores len and false stores
                                // -len, so maxLength 8 with allowEmpty false starts the buffer
                                // with "-8,". onEvent reads the sign back as its number flag.
                                boolean number = kv.getBoolean("allowEmpty", true);

                                TextBuffer title = kv.get("title");

                                final TextBuffer buf = TextBuffer.create
                                        (((number ? len : -len) + ","));

                                if (title != null)
                                {
                                    buf.append(title);
                                }
                                else
                                {
                                    // Without a title a single space follows the comma, which
                                    // gives onEvent a non-empty field value.
                                    buf.append(" ");
                                }
                                spt.userData = buf;
                            }
                            else if (type.equalsIgnoreCase("CHECKBOX"))
                            {
                                // The group may be absent; onEvent treats a null or empty group as
                                // a standalone checkbox.
                                spt.type = 2;
                                spt.userData = TextBuffer.create(kv.get("group"));
                                spt.persistent = kv.getBoolean("persistent", false);
                            }
                            else if (type.equalsIgnoreCase("HYPERLINK") || type.equalsIgnoreCase("TIPLINK"))
                            {   // 超链接、链接提示
                                // Both link kinds keep href in userData: hyperlinks pass it to
                                // navigateTo as a page id, and tip links use it as a sprite name.
                                spt.type = (type.equalsIgnoreCase("hyperlink")) ? 3 : 4;
                                spt.userData = TextBuffer.create(kv.get("href"));
                            }
                        }

                        // 文字属性、位图字体属性
                        {
                            TextBuffer text = null;

                            boolean fromLanguageTable = false;
                            // Text comes from the language table through LTID when that yields a
                            // non-empty entry, and from the text key otherwise.
                            if (Application.languageTable != null)
                            {
                                TextBuffer ltid = kv.get("LTID");
                                if (ltid != null)
                                {
                                    TextBuffer buf = (TextBuffer)Application.languageTable.get(ltid);
                                    if (buf != null && buf.length() != 0)
                                    {
                                        text = buf;
                                        fromLanguageTable = true;
                                    }
                                }
                            }
                            if (fromLanguageTable == false)
                            {   // 顺序寻址
                                text = kv.get("text");
                            }
                            if (text != null)
                            {
                                spt.setRichText(text);
                            }

                            // textSize is stored in padding, and fontIndex gets Font style bits,
                            // with underline on by default for both link types.
                            spt.padding = Desktop.toPhysical(kv.getInt("textSize", 16));
                            spt.fontIndex = 0;
                            spt.fontIndex |= kv.getBoolean("textUnderline", (spt.type == 3 || spt.type == 4)) ? Font.STYLE_UNDERLINED : 0;
                            spt.fontIndex |= kv.getBoolean("textItalic", false) ? Font.STYLE_ITALIC : 0;
                            spt.fontIndex |= kv.getBoolean("textBold", false) ? Font.STYLE_BOLD : 0;

                            spt.textOffsetX = Desktop.toPhysical(kv.getInt("textOffsetX", 0));
                            spt.textOffsetY = Desktop.toPhysical(kv.getInt("textOffsetY", 0));
                            spt.outlineOffset = Desktop.toPhysical(kv.getInt("textPadding", 0));

                            spt.outlined = kv.getBoolean("textFormatted", false);

                            // Colors default to the PageSetting values in force when this section
                            // is read, so a PageSetting section affects only the sprites after it.
                            spt.textColor = kv.getColor("textColor", defaultTextColor);
                            spt.altTextColor = kv.getColor("textColorBright", defaultTextColorBright);
                            // -1 is the default for the shadow, background and frame colors, and
                            // the bright background and frame default to the normal values.
                            spt.shadowColor = kv.getColor("textShadow", -0x00000001);

                            type = kv.get("textAlignment");
                            if (type != null)
                            {
                                // A recognized textAlignment stores 0, 1 or 2 in outlineWidth and
                                // turns outlined on; an unknown value changes neither.
                                boolean knownAlignment = true;
                                if (type.equalsIgnoreCase("LEFT"))
                                {
                                    spt.outlineWidth = 0;
                                }
                                else if (type.equalsIgnoreCase("CENTER"))
                                {
                                    spt.outlineWidth = 1;
                                }
                                else if (type.equalsIgnoreCase("RIGHT"))
                                {
                                    spt.outlineWidth = 2;
                                }
                                else
                                {
                                    knownAlignment = false;
                                }

                                if (knownAlignment)
                                {
                                    spt.outlined = true;
                                }
                            }

                            // Bitmap fonts are looked up by section name and must be declared
                            // earlier, since an unknown name gives null. The bright font falls
                            // back to the normal one.
                            type = kv.get("bitmapFont");
                            if (type != null)
                            {
                                spt.normalImage = getBitmapFont(type);
                            }

                            type = kv.get("bitmapFontBright");
                            if (type != null)
                            {
                                spt.selectedImage = getBitmapFont(type);
                            }
                            else
                            {
                                spt.selectedImage = spt.normalImage;
                            }
                        }

                        spt.visible = kv.getBoolean("visible", true);
                        spt.bgColor = kv.getColor("color", -0x00000001);
                        spt.bgColorAlt = kv.getColor("colorBright", spt.bgColor);
                        spt.borderColor = kv.getColor("frame", -0x00000001);
                        spt.borderColorAlt = kv.getColor("frameBright", spt.borderColor);
                        spt.borderStyle = kv.getInt("frameBevel", 0);
                        spt.borderStyleAlt = kv.getInt("frameBevelBright", 0);
                        spt.borderWidth = kv.getInt("frameBevelThickness", 1);

                        // status accepts STATUS_NORMAL (0), STATUS_BRIGHT (1) or a plain number.
                        int status = 0;
                        type = kv.get("status");
                        if (type != null)
                        {
                            if (type.equalsString("STATUS_NORMAL"))
                            {
                                status = 0;
                            }
                            else if (type.equalsString("STATUS_BRIGHT"))
                            {
                                status = 1;
                            }
                            else
                            {
                                status = type.toInt();
                            }
                        }
                        spt.state = status;

                        // Each loadTexture call with a key caches its image and updates
                        // textureDivisor, so the divisor used below comes from the last non-null
                        // key among texture, textureBright and textureAlpha.
                        boolean firstFrameOnly = kv.getBoolean("firstFrameOnly", false);

                        Anchor texture = loadTexture(null, kv.get("texture"), false, firstFrameOnly);
                        Anchor textureBright = loadTexture(null, kv.get("textureBright"), false, firstFrameOnly);
                        Anchor textureAlpha = loadTexture(null, kv.get("textureAlpha"), false, firstFrameOnly);
                        spt.mode = kv.getInt("textureTransparency", 0);

                        spt.fixedSize = kv.getBoolean("textureTiling", false);
                        boolean animationEnabled = kv.getBoolean("animationEnabled", true);

                        // A sprite with only a bright texture uses it for both states, and
                        // animationEnabled is applied to each non-null one.
                        if (texture != null || textureBright != null)
                        {
                            if (textureBright == null)
                            {
                                textureBright = texture;
                            }

                            // 指定动画行为
                            Anchor[] t = new Anchor[]{texture, textureBright};
                            for (int j = 0; j < 2; j++)
                            {
                                if (t[j] != null)
                                {
                                    t[j].animated = animationEnabled;
                                }
                            }

                            // 设置装饰
                            spt.layoutAnchors(texture, textureBright, textureAlpha,
                                    kv.getInt("clipX", -1),
                                    kv.getInt("clipY", -1),
                                    kv.getInt("clipW", -1),
                                    kv.getInt("clipH", -1),
                                    true); // force

                            // 无宽高指定
                            if (w < 0 || h < 0)
                            {
                                // With no explicit size, the size left by layoutAnchors is
                                // converted to physical units and divided by the divisor of the
                                // chosen texture step: 120 physical with divisor 2 gives 60.
                                spt.width = Desktop.toPhysical(spt.width);
                                spt.height = Desktop.toPhysical(spt.height);

                                if (textureDivisor != 1)
                                {
                                    spt.width /= textureDivisor;
                                    spt.height /= textureDivisor;
                                }
                            }
                        }

                        // 宽屏自适应（属性：wideScreenAutoFit）
                        if (kv.getBoolean("wideScreenAutoFit", false) && ScreenMetrics.layout == 1)
                        {
                            // Applies only when ScreenMetrics.layout is 1. Orientation 2 widens
                            // and orientation 0 heightens by 400/320 while the logical size is
                            // below 400, so a width of 320 becomes 400.
                            if (ScreenMetrics.orientation == 2)
                            {
                                if (Desktop.toLogical(spt.width) < 400)
                                {   // 需要拉伸
                                    spt.width = (spt.width * 400 / 320);
                                }
                            }
                            else if (ScreenMetrics.orientation == 0)
                            {
                                if (Desktop.toLogical(spt.height) < 400)
                                {   // 需要拉伸
                                    spt.height = (spt.height * 400 / 320);
                                }
                            }
                        }

                        // 获取容器（窗口）

                        final Layout scene = (Layout)findContainer(line, kv);

                        // 坐标
                        type = kv.get("x");
                        // CENTER centers against the container's size, and other values are
                        // logical coordinates converted to physical ones. The container key must
                        // name a scene added earlier, since the sprite reads its size and
                        // navigationMode.
                        if (type != null)
                        {
                            if (type.equalsString("CENTER"))
                            {
                                spt.x = (scene.width - spt.width) >> 1;
                            }
                            else
                            {
                                spt.x = Desktop.toPhysical(type.toInt());
                            }
                        }
                        type = kv.get("y");
                        if (type != null)
                        {
                            if (type.equalsString("CENTER"))
                            {
                                spt.y = (scene.height - spt.height) >> 1;
                            }
                            else
                            {
                                spt.y = Desktop.toPhysical(type.toInt());
                            }
                        }

                        // Z 坐标
                        type = kv.get("z");
                        // Without z, zOrder becomes the container's item count at the time of
                        // adding.
                        final boolean hasZ = type != null;
                        final int z = hasZ ? type.toInt() : 0;

                        // 按键激活
                        if (scene.navigationMode == 0)
                        {
                            // Only containers in index mode read index and indexOffset.
                            // indexOffset packs two offsets into 16-bit halves biased by 0x2710:
                            // offsets -5 and 3 give a high half of 9995 and a low half of 10003.
                            type = kv.get("index");
                            if (type != null)
                            {
                                int id = 0;
                                if (type.compareTo("LEFT") == 0)
                                {
                                    id = Canvas.LEFT;
                                }
                                else if (type.compareTo("RIGHT") == 0)
                                {
                                    id = Canvas.RIGHT;
                                }
                                else if (type.compareTo("UP") == 0)
                                {
                                    id = Canvas.UP;
                                }
                                else if (type.compareTo("DOWN") == 0)
                                {
                                    id = Canvas.DOWN;
                                }
                                else if (type.compareTo("ACTION") == 0 || type.compareTo("ENTER") == 0)
                                {
                                    id = Canvas.FIRE;
                                }

                                if (id != 0)
                                {
                                    spt.hotKey = id;
                                }
                                else
                                {
                                    // Named keys map to game actions. Any other value uses its
                                    // first character, so "5" matches keyCode '5' in onKey.
                                    spt.hotKey = type.charAt(0);
                                }
                            }
                            // 序号偏移量
                            spt.indexOffset = ((0x2710 + Desktop.toPhysical(kv.getInt("indexOffsetX", 0))) << 16)
                                    | (0x2710 + Desktop.toPhysical(kv.getInt("indexOffsetY", 0)));
                        }
                        // Under a non-unit scale, a sprite's anchors are clamped when
                        // normalizeTexture or normalizeTextures is set, unless textureTiling made
                        // fixedSize true.
                        if (Desktop.scale != 0x10000
                                && (kv.getBoolean("normalizeTexture", false) || normalizeTextures))
                        {
                            if (spt.fixedSize == false)
                            {
                                spt.clampAnchors(normalizeTextures);
                            }
                        }

                        // 初始在加载完成的精灵列表中
                        {
                            final ChangeListener vec = scene.items;
                            // number n > 0 adds n sprites named with the section name plus 0 to
                            // n-1. The first is spt itself and the others are copies, and every
                            // one goes into loadedSprites.
                            final int num = kv.getInt("number", 0);
                            if (num > 0)
                            {   // 此精灵为首要精灵
                                final String id = line.toString();
                                for (int j = 0; j < num; j++)
                                {
                                    PaintableLabel _spt = j == 0 ? spt : spt.copy();
                                    // 添加到显示
                                    _spt.zOrder = hasZ ? z : vec.size;
                                    scene.addItem(id + j, _spt);
                                    loadedSprites.add(_spt);
                                }
                            }
                            else
                            {
                                spt.zOrder = hasZ ? z : vec.size;
                                // 添加到显示
                                scene.addItem(line.toString(), spt);
                                loadedSprites.add(spt);
                            }
                        }

                        // defaultFocus applies only to selectable sprites, and a later one in the
                        // same scene replaces an earlier one.
                        if (spt.type != 0)
                        {
                            if (kv.getBoolean("defaultFocus", false))
                            {   // 作为默认焦点
                                scene.focus = spt;
                            }
                        }
                    }
                    else if (type.equalsString("Texture"))
                    {
                        // A Texture section caches its image under the section name and resets
                        // textureDivisor to 1 afterwards.
                        type = kv.get("src");
                        if (type != null)
                        {
                            boolean pot = kv.getBoolean("powerOf2", false);
                            boolean firstFrameOnly = kv.getBoolean("firstFrameOnly", false);
                            // 全局纹理缓存
                            loadTexture(line, type, pot, firstFrameOnly);
                            // 分段纹理处理
                            textureDivisor = 1;
                        }
                    }
                    else if (type.equalsString("Sound"))
                    {
                        // Sounds are cached under the section name for getSound, and prepared
                        // defaults to true.
                        type = kv.get("src");
                        if (type != null)
                        {
                            boolean prepared = kv.getBoolean("prepared", true);
                            // 全局音频缓存
                            final Object clip = soundManager.load(basePath, type.toString(), prepared);
                            // 加入缓存
                            putResource(line, clip);
                        }
                    }
                    else if (type.equalsString("BitmapFont"))
                    {   // 忽略同名资源
                        // A second BitmapFont section with a name already in use is ignored.
                        if (getBitmapFont(line) == null)
                        {
                            // 存储位图键值
                            final TextBuffer res = kv.get("bitmap");
                            if (res != null)
                            {
                                // 行列
                                int cols = kv.getInt("columns", 0x00000000);
                                // Both columns and rows must be positive or no font is created;
                                // startCode defaults to 0x20.
                                int rows = kv.getInt("rows", 0x00000000);
                                int caseConversion = kv.getInt("caseConvertion", 1);
                                int startCode = kv.getInt("startCode", 0x00000020);
                                int transparency = kv.getInt("transparency", 0x00000000);
                                boolean monospace = kv.getBoolean("monospace", true);

                                // 创建位图字体
                                if (res != null && cols > 0 && rows > 0)
                                {
                                    final BitmapFont bitmapFont =
                                            new BitmapFont(loadBitmap(res), cols, rows, caseConversion, startCode, transparency, monospace);
                                    bitmapFonts.put(TextBuffer.create(line), bitmapFont);

                                    // normalizeBitmap rescales the font by Desktop.scale only when
                                    // the scale is not 0x10000.
                                    if
                                            (Desktop.scale != 0x10000
                                            && kv.getBoolean("normalizeBitmap", false))
                                    {
                                        bitmapFont.normalize(Desktop.scale);
                                    }
                                }
                            }
                        }
                    }
                    else if (type.equalsString("checkboxGroup"))
                    {
                        // checkboxGroup only looks up its container. Its section still exists in
                        // the store, which lets onEvent record the selected index under the group
                        // name.
                        findContainer(line, kv);
                    }
                    else
                    {
                        known = false;
                        // 无效标识
                    }
                }

                if (known)
                {   // 通知加载进度
                    // Progress updates on every fourth section index: with 20 sections, i 0, 4, 8,
                    // 12 and 16 show 0, 20, 40, 60 and 80 percent, and 100 is set after the loop.
                    if ((i & 1) == 0 && ((i >> 1) & 1) == 0)
                    {
                        setProgress(i * 100 / count);
                    }
                }
            }
            catch (Exception e_)
            {
                // A failing section is logged with its block and skipped, and loading goes on with
                // the next one.
                Application.println("Exception in loading template:\t" + line
                        + " = " + block);
                e_.printStackTrace();
            }
            kv.clear();
        }

        // 若缩放，则对所有精灵尺寸作调整
        if (Desktop.scale != 0x10000)
        {
            // Desktop.scale is read as 16.16 fixed point, as in loadTexture, so 0x10000 means no
            // scaling and the resize is skipped.
            normalizeSpriteSizes();
        }

        // 标识加载完成
        setProgress(100);

        // 清除缓存
        keys.dispose();
        // loadedSprites is only needed by normalizeSpriteSizes, so it is freed once that has run.
        loadedSprites.dispose();
        loading = false;

        refreshBuffered();

        // 当前页面入口
        onEnter();

        // Buffered scenes are marked stale both before and after onEnter, so changes made in
        // onEnter also reach the buffers.
        refreshBuffered();

        // 所有显示场景构建焦点
        currentSprite = null;
        int j = scenes.size;
        for (i = 0; i < j; i++)
        {
            Layout scene = (Layout)scenes.elementAt(i);
            if (scene.focusTable != null)
            {
                if (scene.focus != null)
                {
                    // Each scene with a focusTable gets its default focus stored under the null
                    // key.
                    scene.focusTable.put(null, scene.focus);
                }
            }
        }
        // Input queued during loading is discarded and the repeat filter is reset, so the new page
        // starts with no pending key.
        Application.clearAllEvents();
        lastKeyCode = 0;
        Application.gc();
    }

    /**
     * Builds a scene from one section. Its size comes from width and height, in logical units or
     * as a percent of the window, its position from x and y (CENTER, or units shifted to center a
     * virtual container), and its background from a color or a texture.
     */
    private void createScene(final TextBuffer name,
                             final KeyValueMap kv, final int type)
    {
        final int wndWidth = this.width;
        final int wndHeight = this.height;

        // 尺寸（可为百分比）
        int width = wndWidth, height = wndHeight;
        TextBuffer buf;

        buf = kv.get("width");
        if (buf != null)
        {
            int value = kv.getInt("width", 0);
            if (buf.indexOf('%') != -1)
            {
                // Percent sizes round to the nearest pixel: a window width of 240 with 50% gives
                // 240 * 50 * 0.01 + 0.5 = 120.5, stored as 120.
                width = (int) (width * value * 0.01f + 0.5f);
            }
            else
            {
                width = Desktop.toPhysical(value);
            }
        }

        buf = kv.get("height");
        if (buf != null)
        {
            int value = kv.getInt("height", 0);
            if (buf.indexOf('%') != -1)
            {
                height = (int) (height * value * 0.01f + 0.5f);
            }
            else
            {
                height = Desktop.toPhysical(value);
            }
        }

        int x;
        buf = kv.get("x");
        if (buf != null && buf.equalsString("CENTER"))
        {
            x = (wndWidth - width) >> 1;
        }
        else
        {
            x = Desktop.toPhysical(kv.getInt("x", 0));

            // 虚拟可视区域

            int size = kv.getInt("virtualContainerWidth", 0);
            // virtualContainerWidth centers a design area inside the window when x is not CENTER:
            // a window of 480 with a container of 320 physical adds 80 to x.
            if (size > 0)
            {
                x += (wndWidth - Desktop.toPhysical(size)) >> 1;
            }
        }
        int y;
        buf = kv.get("y");
        if (buf != null && buf.equalsString("CENTER"))
        {
            y = (wndHeight - height) >> 1;
        }
        else
        {
            y = Desktop.toPhysical(kv.getInt("y", 0));

            // 虚拟可视区域

            int size = kv.getInt("virtualContainerHeight", 0);
            if (size > 0)
            {
                y += (wndHeight - Desktop.toPhysical(size)) >> 1;
            }
        }

        // 背景色或纹理
        final int bkg = kv.getColor("bkgColor", -1);

        final TextBuffer path = kv.get("bkgTexture");
        // The background texture keeps only its first frame and is cached under its path text.
        final Anchor txt = loadTexture(null, path, false, true);

        // Only type 0 creates a scene, a Layout; for any other type nothing is added.
        Scene topWindow = null;
        if (type == 0)
        {
            final int indexFG = kv.getColor("indexTextColor", 0xffff00);
            final int indexTextSize = Desktop.toPhysical(kv.getInt("indexTextSize", 14));
            final int indexOffsetX = Desktop.toPhysical(kv.getInt("indexOffsetX", 0));
            final int indexOffsetY = Desktop.toPhysical(kv.getInt("indexOffsetY", 0));
            // INDEX_MODE is 0 (hot keys) and DVD_MODE is 1 (directional focus); any other text is
            // read as a number.
            int navigationMode = 0;
            TextBuffer id = kv.get("navigationMode");
            if (id != null)
            {
                if (id.equalsString("INDEX_MODE"))
                {
                    navigationMode = 0;
                }
                else if (id.equalsString("DVD_MODE"))
                {
                    navigationMode = 1;
                }
                else
                {   // 自定义模式
                    navigationMode = id.toInt();
                }
            }
            topWindow = new Layout(x, y, width, height,
                    bkg, txt, indexFG, indexTextSize, indexOffsetX, indexOffsetY, navigationMode);
        }

        if (topWindow != null)
        {   // 作为 parent
            // 场景的可视状态
            topWindow.visible = kv.getBoolean("visible", true);
            // 缓冲
            topWindow.buffered = kv.getBoolean("buffered", false);

            // 透明色
            topWindow.transparentColor = kv.getColor("transparentColor", 0);

            // visible, buffered and transparentColor are set before addScene, so a buffered scene
            // gets its buffer there.
            addScene(name.toString(), topWindow);
        }
    }

    // 按缩放比例选择资源
    private Anchor loadTexture
            (final TextBuffer id, final TextBuffer key, boolean pot, boolean firstFrameOnly)
    {
        // Resolves a texture key to one file, opens it through textureCache and caches it under
        // id, or under key when id is null. A key containing ';' lists files per scale step, and
        // Desktop.scale picks among them.
        Anchor image = null;

        if (key != null)
        {
            String res = null;
            if (key.indexOf(';') != -1)
            {
                // removeChars alters key itself, so when id is null the cache key is the cleaned
                // text.
                key.removeChars(" \t()");

                final String[] arr = KeyFactory.split(key.toString(), ';');
                final int size = arr.length;

                // offV is the integer part of the scale, raised by one when the fraction exceeds a
                // quarter: 0x18000 (1.5) gives 1 and then 2, while 0x14000 (1.25) stays at 1.
                int offV = Desktop.scale >> 16;
                if (Desktop.scale - (offV << 16) << 2 > 0x10000)
                {
                    offV++;
                }

                // The clamp keeps the index between the first and last entries, so a scale larger
                // than the list picks the last entry. The loop steps offV down while the chosen file
                // does not exist. textureDivisor is left at the step finally used.
                do
                {
                    textureDivisor = MathUtil.clamp(offV, 1, size);
                    res = arr[textureDivisor - 1];
                }
                // For the list "a;b;c" with offV 2, b is tried first. If b does not exist the loop
                // falls back to a, which is used without a check because offV then reaches 0.
                while (--offV > 0 && (key.length() == 0
                        || !Application.checkResourceExistence(basePath, res)));
            }
            else
            {
                textureDivisor = 1;
                res = key.toString();
            }

            // A null key returns null and caches nothing.
            image = textureCache.open(basePath, res, pot, firstFrameOnly);

            // 加入缓存
            putResource(id != null ? id : key, image);
        }

        return image;
    }

    /**
     * Picks the file with the same step rule as loadTexture but leaves textureDivisor and the
     * resource map alone, then opens it with ImageBuffer.loadJoined.
     */
    private ImageBuffer loadBitmap(final TextBuffer key)
    {
        ImageBuffer image = null;

        if (key != null)
        {
            String res = null;
            if (key.indexOf(';') != -1)
            {
                key.removeChars(" \t()");

                final String[] arr = KeyFactory.split(key.toString(), ';');
                final int size = arr.length;

                int offV = Desktop.scale >> 16;
                if (Desktop.scale - (offV << 16) << 2 > 0x10000)
                {
                    offV++;
                }

                do
                {
                    res = arr[MathUtil.clamp(offV, 1, size) - 1];
                }
                while (--offV > 0 && (key.length() == 0
                        || !Application.checkResourceExistence(basePath, res)));
            }
            else
            {
                res = key.toString();
            }

            image = ImageBuffer.loadJoined(basePath, res);
        }

        return image;
    }

    /**
     * Fonts are stored under TextBuffers made from their section names; a null key returns null.
     */
    private BitmapFont getBitmapFont(final TextBuffer key)
    {
        BitmapFont font = null;
        if (key == null)
        {   // 默认所提供系统字体
        }
        else
        {   // 动态指定
            font = (BitmapFont)bitmapFonts.get(key);
        }
        return font;
    }

    /**
     * Looks up by string through a temporary TextBuffer that is released after the lookup,
     * returning whatever is cached under that text, or null.
     */
    public final Anchor getTexture(final String key)
    {
        if (key == null)
        {
            return null;
        }
        final TextBuffer buf = TextBuffer.create(key);
        final Anchor image = buf == null
                ? null : (Anchor)getResource(buf);
        buf.release();
        return image;
    }

    /**
     * Same lookup as getTexture but cast to AudioClip, so a key that names a texture throws
     * ClassCastException.
     */
    public final AudioClip getSound(final String key)
    {
        if (key == null)
        {
            return null;
        }
        final TextBuffer buf = TextBuffer.create(key);
        final AudioClip clip = buf == null
                ? null : (AudioClip)getResource(buf);
        buf.release();
        return clip;
    }

    private void putResource(final TextBuffer key, final Object obj)
    {
        // Each put stores the value under a new TextBuffer made from key, and releaseAll later
        // releases these keys.
        objectCache.put(TextBuffer.create(key), obj);
    }

    private Object getResource(TextBuffer key)
    {
        return objectCache.get(key);
    }

    // 跳转到目标页面
    public void navigateTo(final TextBuffer url)
    {
        // A null url is ignored; otherwise the page is replaced through loadPage with the current
        // basePath.
        if (url == null)
        {
            return;
        }
        loadPage(basePath, url.toString());
    }

    // 查找容器
    private Scene findContainer(final TextBuffer id, final KeyValueMap attributes)
    {
        // The container key names a scene; the result is null when the key is absent or names no
        // scene.
        Scene parentContainer = null;
        TextBuffer parent = attributes.get("container");
        if (parent != null)
        {
            parentContainer = findScene(parent.toString());
        }

        return parentContainer;
    }

    // 校正精灵尺寸，依照纹理尺寸
    private void normalizeSpriteSizes()
    {
        // Runs only when Desktop.scale is not 0x10000. For each non-tiled sprite whose anchor was
        // resized at load, the clip is scaled by the same ratio: an original width of 64 scaled to
        // 96 turns a clip width of 32 into 48.
        for (int j = 0, count = loadedSprites.size; j < count; j++)
        {
            final PaintableLabel spt = (PaintableLabel)loadedSprites.elementAt(j);
            if (spt.fixedSize == false)
            {   // 非平铺纹理
                // Uses anchorA, or anchorB when anchorA is null; a sprite with neither is left
                // unchanged.
                Anchor o = spt.anchorA != null ? spt.anchorA : spt.anchorB;
                if (o != null)
                {
                    if (o.originalWidth != o.width || o.originalHeight != o.height)
                    {
                        spt.clipWidth = spt.clipWidth * o.width / o.originalWidth;
                        spt.clipHeight = spt.clipHeight * o.height / o.originalHeight;
                    }
                }
            }
        }
    }
}
