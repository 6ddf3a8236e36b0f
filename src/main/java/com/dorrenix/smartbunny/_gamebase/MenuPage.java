/*
 * Scene canvas for the menu pages that GenericApp.gotoPage loads. On entry it sets the desktop
 * background image. For MainEntry.txt it also hooks the MainMenu layout to itself and fills
 * txtVersion with the version, defaulting to 1.0, plus a trial marker. Pointer presses on named
 * buttons start the game through GenericApp, load another page into this canvas, or exit the
 * application. Focus changes on the main page set the widgets' state to 0 or 1.
 */
package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.PointerListener;
import com.dorrenix.minifc.miniawt.Window;

import unnamed.BitmapFont;
import unnamed.CommandListener;
import unnamed.ImageBuffer;
import unnamed.Layout;
import unnamed.PaintableLabel;
import unnamed.SceneCanvas;
import unnamed.SelectionListener;
import unnamed.TextBuffer;

public class MenuPage extends SceneCanvas implements CommandListener, SelectionListener, PointerListener
{
	public GenericApp app;
	private boolean loaded;

	public MenuPage(GenericApp app)
	{
		this.app = app;
		this.normalizeTextures = true;
		this.loaded = false;
	}

	public final void onAdded()
	{
		this.listener = this;
	}

	public void onEnter()
	{
		refreshScenes(true);

		String url = getPageName();

		// MainMenu and txtVersion are looked up only on the main entry page; other pages get just
		// the background.
		if (url.indexOf("MainEntry.txt") != -1)
		{
			Layout mainmenu = (Layout) findScene("MainMenu");
			mainmenu.focusHandler = this;
			mainmenu.actionHandler = this;

			PaintableLabel text = (PaintableLabel) findSprite("txtVersion");
			if (text != null)
			{
				TextBuffer versionEntry = getStateStore().getEntry("Version");
				String version = (versionEntry != null) ? versionEntry.toString() : null;
				// For example, version entry 2.3 in trial mode gives "Version 2.3 (Trial)" with
				// the default texts.
				text.setText(Application.LT_TEXT("VERSION", "Version") + " " + ((version != null) ? version : "1.0") + " " + ((app.isTrialEdition) ? Application.LT_TEXT("TRIAL", "(Trial)") : ""));
			}
		}
	}

	public final void onExit()
	{
		refreshScenes(false);
	}

	public final void navigateTo(TextBuffer url)
	{
		// Modes 0 and 9 start a BitmapFont transition on this page before the base class
		// navigates; any other mode navigates directly.
		switch (app.transitionMode)
		{
			case 0:
			case 9:
				BitmapFont.startTransition(this);
				break;
		}

		super.navigateTo(url);
	}

	public final void onPointerEvent(Window window, int type, int x, int y)
	{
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
		if (id.compareTo("btnStartGame") == 0)
		{
			app.startGame();
		}
		else if (id.compareTo("btnGameSetting") == 0)
		{
			// Setting and Bye pages are loaded into this same canvas rather than through
			// GenericApp.gotoPage.
			loadPage(app.guiBase, "Setting.txt");
		}
		else if (id.compareTo("btnUserManual") == 0)
		{
		}
		else if (id.compareTo("btnExit") == 0)
		{
			loadPage(app.guiBase, "Bye.txt");
			repaintDesktop();
		}
		else if (id.compareTo("btnQuitToOS") == 0)
		{
			Application.exit();
		}
	}

	public final void onFocusChanged(PaintableLabel focusLost, PaintableLabel focusGained)
	{
		String url = getPageName();

		if (url.indexOf("MainEntry.txt") != -1)
		{
			if (focusLost != null)
			{
				focusLost.state = 0;
			}

			if (focusGained != null)
			{
				focusGained.state = 1;
			}
		}
	}

	public final boolean canFocus(Layout layout, PaintableLabel widget, float dt)
	{
		// Any widget on any layout may take focus.
		return true;
	}

	// Private Methods

	private void refreshScenes(boolean isEnter)
	{
		String resName;

		resName = app.guiBase + "dsktopbkg.png";
		// Entering loads dsktopbkg.png under guiBase as the background; leaving sets it to null.
		Application.desktop.background = (isEnter) ? ImageBuffer.loadPath(resName) : null;
		Application.desktop.backgroundMode = 1;
	}
}
