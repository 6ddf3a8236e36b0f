/*
 * Runs the in-game page: it binds the message, help and dialog layouts of the loaded page to
 * itself as focus and action handler, and turns pointer presses on named sprites into game
 * actions. It also shows a dialog whose context string decides what the next press means. While
 * that dialog is visible, a press hides it and passes the stored context and the pressed sprite's
 * name to onMessageButton. That method either repaints or hands a progress code to setProgress,
 * which stops audio and the canvas and calls GenericApp.exitGame. canFocus draws a highlight image
 * next to focused widgets, and positionImage works out where that image goes.
 */
package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.minifc.miniawt.DeviceInfo;
import com.dorrenix.minifc.miniawt.PointerListener;
import com.dorrenix.minifc.miniawt.Window;

import javax.microedition.lcdui.Graphics;

import unnamed.Anchor;
import unnamed.AudioClip;
import unnamed.CommandListener;
import unnamed.Layout;
import unnamed.PaintableLabel;
import unnamed.SceneCanvas;
import unnamed.SelectionListener;
import unnamed.SoundController;
import unnamed.TextBuffer;

public class GameCanvas extends SceneCanvas implements CommandListener, SelectionListener, PointerListener
{
	private boolean initialized;

	/**
	 * Both flags are cleared in onAdded and again in setProgress, just before control returns to
	 * the application.
	 */
	public boolean quitting;
	public boolean gameEnded;

	public GenericApp app;

	public Graphics graphics;
	
	/**
	 * Resolved by name from the loaded page in onEnter.
	 */
	public Layout messageLayout;
	public Layout helpLayout;
	public Layout dialogLayout;
	/**
	 * Highlight images drawn by canFocus: helpImage for helpLayout widgets; selectedImage and
	 * normalImage for messageLayout widgets tagged at or above 1000 and below 1000.
	 */
	public Anchor helpImage;
	public Anchor normalImage;
	public Anchor selectedImage;

	public GameCanvas(GenericApp app)
	{
		this.app = app;
		normalizeTextures = true;
	}

	public void onAdded()
	{
		TextBuffer.setBufferSize(64);
		this.listener = this;
		this.graphics = Application.desktop.getGraphics();

		// Auto-repeat is disabled on platform vendor 3.
		autoRepeat = (DeviceInfo.platformVendor != 3);
		initialized = false;
		quitting = false;
		gameEnded = false;
	}

	public void onEnter()
	{
		// The page's layouts and focus images, wired to this canvas as MenuPage.onEnter wires
		// "MainMenu".
		messageLayout = (Layout) findScene("MessageLayout");
		helpLayout = (Layout) findScene("HelpLayout");
		dialogLayout = (Layout) findScene("DialogLayout");
		helpImage = getTexture("helpImage");
		normalImage = getTexture("normalImage");
		selectedImage = getTexture("selectedImage");
		// The null check lets a page leave out any of the three layouts, while the others still
		// get this canvas as focus and action handler.
		Layout[] layouts = {messageLayout, helpLayout, dialogLayout};
		for (int i = 0; i < layouts.length; i++)
		{
			if (layouts[i] != null)
			{
				layouts[i].focusHandler = this;
				layouts[i].actionHandler = this;
			}
		}
		// Re-applies the btnSound setting each time the page is entered.
		applySoundSetting();
		// Started as MenuPage.onEnter starts its page, so the pump draws the canvas.
		refreshScenes(true);
	}

	public final void onPointerEvent(Window sender, int type, int x, int y)
	{
		// Only event type 0 is handled; other types return before any sprite lookup.
		if (type != 0)
		{
			return;
		}

		PaintableLabel current = getCurrentSprite();
		if (current == null)
		{
			return;
		}

		String id = current.name.toString();
		// While the dialog is up, any press is taken as its answer. The dialog is hidden and
		// repainted first, then the context that showMessage stored in sptMessageContext is passed
		// on with the pressed id.
		if (dialogLayout.visible)
		{
			dialogLayout.visible = false;
			repaintDesktop();
			onMessageButton(dialogLayout.findItem("sptMessageContext").getText().toString(), id);
		}
		else
		{
			handleButton(sender, type, x, y);
		}
	}

	public void onFocusChanged(PaintableLabel focusLost, PaintableLabel focusGained)
	{
		String url = getPageName();
		// States change only on the GameCanvas.txt page and only for widgets tagged below 1000; 1
		// marks the focused widget and 0 the one that lost focus.
		if (url.indexOf("GameCanvas.txt") != -1)
		{
			if (focusLost != null && focusLost.tag < 1000)
			{
				focusLost.state = 0;
			}

			if (focusGained != null && focusGained.tag < 1000)
			{
				focusGained.state = 1;
			}
		}
	}

	public void onMessageButton(String context, String id)
	{
		// For the quit question, btnYes ends the game with QUIT_BYPLAYER, and any other button
		// only repaints so play continues. Contexts that match no branch are ignored.
		if (context.compareTo("MSG_QUIT_GAME") == 0)
		{
			if (id.compareTo("btnYes") == 0)
			{
				setProgress(GenericApp.QUIT_BYPLAYER);
			}
			else
			{
				refreshScenes(false);
			}
		}
		else if (context.indexOf("GAME_OVER_") != -1)	 // GAME_OVER_WON, GAME_OVER_LOST, GAME_OVER_TIE are all matched
		{
			// Checked in the order WON, then LOST, else TIE. For example, GAME_OVER_LOST gives
			// QUIT_LOST, and any other GAME_OVER_ suffix gives QUIT_TIE.
			int progress =
				(context.indexOf("WON") != -1) ?
						GenericApp.QUIT_WON :
						(context.indexOf("LOST") != -1) ?
								GenericApp.QUIT_LOST :
									GenericApp.QUIT_TIE;
			setProgress(progress);
		}
		else if (context.compareTo("TRIAL_OVER") == 0)
		{
			setProgress(GenericApp.QUIT_TRIAL_OVER);
		}
	}

	public void handleButton(Window sender, int type, int x, int y)
	{
		PaintableLabel current;
		String id;

		// Precondition: a current sprite exists, since its name is read here without a null check.
		current = getCurrentSprite();
		id = current.name.toString();

		if (id.compareTo("btnExit") == 0)
		{
			// Audio and the canvas are stopped before the quit question is shown with displayFlags
			// 1 (Yes and No). The answer comes back through onPointerEvent with context
			// MSG_QUIT_GAME.
			refreshBuffered();
			showMessage(
					Application.LT_TEXT("QUIT_GAME", "Quit Game Now?"),
					"MSG_QUIT_GAME", 1);
		}
		else if (id.compareTo("btnHelp") == 0)
		{
			refreshBuffered();
			helpLayout.visible = true;
		}
		else if (id.compareTo("btnSound") == 0)
		{
			// Re-reads the btnSound status after the press, so the press itself toggles muting.
			applySoundSetting();
		}
		else if (id.compareTo("btnHelpClose") == 0)
		{
			// Hides help and repaints without restarting the canvas.
			helpLayout.visible = false;
			refreshScenes(false);
		}
	}
	
	private void applySoundSetting()
	{
		boolean soundEnabled;
		
		// A set btnSound status means muted: playing sounds are stopped first, then
		// SoundController is told whether sound is on.
		soundEnabled = !hasStatus("btnSound");
		if (!soundEnabled)
		{
			Application.speaker.stopAll();
		}
		SoundController.setEnabled(soundEnabled);
	}

	public final void showMessage(String text, String context, int displayFlags)
	{
		PaintableLabel contextLabel = dialogLayout.findItem("sptMessageContext");
		// The context is kept on the dialog itself so that onPointerEvent can read it back when a
		// button is pressed.
		contextLabel.setText(context);
		PaintableLabel messageLabel = dialogLayout.findItem("sptMessage");
		messageLabel.setText(text);
		PaintableLabel btnOK = dialogLayout.findItem("btnOk");
		PaintableLabel btnYes = dialogLayout.findItem("btnYes");
		PaintableLabel btnNo = dialogLayout.findItem("btnNo");
		
		// All three buttons are reset so that nothing carries over from an earlier dialog. Then
		// flag 0 shows OK alone, 1 shows Yes and No with Yes focused, and any other value shows
		// the dialog with no button.
		btnOK.visible = false;
		btnYes.visible = false;
		btnNo.visible = false;
		btnOK.state = 0;
		btnYes.state = 0;
		btnNo.state = 0;
		
		switch (displayFlags)
		{
			case 0:
				btnOK.visible = true;
				btnOK.state = 1;
				dialogLayout.focus = btnOK;
				break;
			case 1:
				btnYes.visible = true;
				btnNo.visible = true;
				btnYes.state = 1;
				dialogLayout.focus = btnYes;
				break;
			default:
				break;
		}
		
		dialogLayout.visible = true;
		repaintDesktop();
	}

	public final void setProgress(int progress)
	{
		// Stops sound and the canvas and repaints, then calls desktop.onReady and clears the flags
		// before exitGame switches pages.
		refreshBuffered();

		Application.desktop.onReady();
		quitting = false;
		gameEnded = false;
		app.exitGame(progress);
	}

	public final void refreshScenes(boolean enter)
	{
		// true starts the canvas, as on page entry; false only repaints the desktop.
		if (enter)
		{
			start();
		}
		else
		{
			repaintDesktop();
		}
	}

	public final void refreshBuffered()
	{
		Application.speaker.stopAll();

		stop();
		repaintDesktop();
	}

	public final void playSound(String key)
	{
		// With silent true, any playing clip is stopped before the new one is loaded, so one clip
		// sounds at a time.
		final boolean silent = true;
		
		AudioClip clip = getSound(key);

		// When getSound returns null, nothing is stopped or played.
		if (clip != null) {
			if (silent) {
				Application.speaker.stopAll();
			}
			Application.speaker.player.load(clip);
			clip.play();
		}
	}

	public boolean canFocus(Layout layout, PaintableLabel widget, float dt)
	{
		// Returns true when a highlight was drawn or the layout is dialogLayout. It returns false
		// for other layouts, or when the image needed is null.
		if (layout == messageLayout)
		{
			if (widget.tag >= 1000)
			{
				if (selectedImage != null)
				{
					positionImage(layout, widget, selectedImage, 2);
					return true;
				}
			}
			else
			{
				if (normalImage != null)
				{
					positionImage(layout, widget, normalImage, 1);
					return true;
				}
			}
		}
		else if (layout == helpLayout)
		{
			if (helpImage != null)
			{
				positionImage(layout, widget, helpImage, 0);
				return true;
			}
		}
		else if (layout == dialogLayout)
		{
			return true;
		}

		return false;
	}

	private static void positionImage(Layout layout, PaintableLabel widget, Anchor anchor, int imageKind)
	{
		int drawWidth = 0;
		int drawHeight = 0;
		int x = 0;
		int y = 0;
		// With fixedOrigin the widget coordinates are used as they are; otherwise the layout's x
		// and y are added.
		final int baseX = (layout.fixedOrigin) ? 0 : layout.x;
		final int baseY = (layout.fixedOrigin) ? 0 : layout.y;

		switch (imageKind)
		{
			case 2:
				drawWidth = Desktop.toPhysical(anchor.width);
				drawHeight = Desktop.toPhysical(anchor.height);
				// Kinds 2 and 1 centre the image on the widget. For example, a 20-wide widget and
				// a 30-wide physical image give x = baseX + widget.x - 5.
				x = baseX + widget.x - ((drawWidth - widget.width) >> 1);
				y = baseY + widget.y - ((drawHeight - widget.height) >> 1);
				break;
			case 1:
				drawWidth = Desktop.toPhysical(anchor.width);
				drawHeight = Desktop.toPhysical(anchor.height);
				x = baseX + widget.x - ((drawWidth - widget.width) >> 1);
				y = baseY + widget.y - ((drawHeight - widget.height) >> 1);
				break;
			case 0:
				// Kind 0 draws a bar at least 32 physical units wide, centred horizontally and
				// starting 3 units above the widget's bottom edge.
				drawWidth = Math.max(widget.width, Desktop.toPhysical(32));
				drawHeight = Desktop.toPhysical(anchor.height);
				x = baseX + widget.x - ((drawWidth - widget.width) >> 1);
				y = baseY + widget.y + widget.height - Desktop.toPhysical(3);
				break;
		}

		// When the computed size equals the anchor's own size, the frame is drawn plainly;
		// otherwise drawAlpha is given the computed width and height.
		if (drawWidth == anchor.width && drawHeight == anchor.height)
		{
			anchor.getFrame().draw(layout.getSurface(), x, y);
		}
		else
		{
			anchor.getFrame().drawAlpha(layout.getSurface(), x, y, drawWidth, drawHeight);
		}
	}
}
