package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Holds the application callback and shows the text editor of the edit boxes.
 */
public final class AppRegistry implements CommandListener {
    public static AppCallback app;

    private final SceneCanvas owner;
    private final PaintableLabel sprite;
    private final String actionData;
    private final boolean allowEmpty;
    private final Command ok = new Command("OK", Command.OK, 1);
    private final Command cancel = new Command("Cancel", Command.CANCEL, 2);

    private AppRegistry(SceneCanvas owner, PaintableLabel sprite, String actionData, boolean allowEmpty) {
        this.owner = owner;
        this.sprite = sprite;
        this.actionData = actionData;
        this.allowEmpty = allowEmpty;
    }

    /**
     * Shows a TextBox with OK and Cancel in place of the desktop. The answer reaches app.onClose
     * on the event pump thread, after the desktop is shown again.
     */
    public static void showEditor(SceneCanvas owner, String caption, PaintableLabel sprite, String text,
                                  String actionData, int maxLength, boolean allowEmpty) {
        if (maxLength <= 0) {
            maxLength = 32;
        }
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
        AppRegistry editor = new AppRegistry(owner, sprite, actionData, allowEmpty);
        TextBox box = new TextBox(caption, text, maxLength, TextField.ANY);
        box.addCommand(editor.ok);
        box.addCommand(editor.cancel);
        box.setCommandListener(editor);
        Display.getDisplay(Application.instance).setCurrent(box);
    }

    public void commandAction(Command c, Displayable d) {
        final String text = (c == ok) ? ((TextBox) d).getString() : "";
        // An empty name where none is allowed keeps the editor open.
        if (c == ok && text.length() == 0 && !allowEmpty) {
            return;
        }
        if (c == ok) {
            sprite.setText(text);
            owner.getStateStore().setEntryValue(sprite.name.toString(), "text", text);
        }
        Display.getDisplay(Application.instance).setCurrent(Application.desktop);
        final boolean confirmed = (c == ok);
        Application.callSerially(new Runnable() {
            public void run() {
                app.onClose(sprite, text, confirmed, actionData);
            }
        }, "AppRegistry.onClose");
    }
}
