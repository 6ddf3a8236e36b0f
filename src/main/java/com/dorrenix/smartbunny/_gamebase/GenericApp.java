/*
 * Base application that owns a menu page and a game canvas and switches between them by unloading
 * one and loading the other with a page file under guiBase. onCreate registers the app and shows
 * both windows under fixed names. It then decides trial status from the Watermark entry of
 * MainEntry.txt and picks the first page from an Action command-line argument. A game runs from
 * startGame to exitGame, which returns to MainEntry.txt. In trial mode, each counted player action
 * is compared with maxTrialAction. pPage and pCanvas are dereferenced in onCreate, so they must be
 * assigned before it runs.
 */
package com.dorrenix.smartbunny._gamebase;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.AppCallback;
import unnamed.AppInfo;
import unnamed.AppRegistry;
import unnamed.HighScoreStore;
import unnamed.KeyValueMap;
import unnamed.PaintableLabel;
import unnamed.PropertyStore;
import unnamed.SceneCanvas;
import unnamed.TextBuffer;

/**
 * Base class of the game application.
 */
public abstract class GenericApp extends Application implements
AppCallback {

	/**
	 * Reason codes that GameCanvas.setProgress passes to exitGame; exitGame here returns to the
	 * main page whatever the code.
	 */
	public static final int QUIT_BYPLAYER = 0;
	public static final int QUIT_WON = 1;
	public static final int QUIT_LOST = 2;
	public static final int QUIT_TIE = 3;
	public static final int QUIT_TRIAL_OVER = 4;

	public static final String WINDOW_NAME_PAGE = "PAGE";
	public static final String WINDOW_NAME_CANVAS = "CANVAS";

	public MenuPage pPage;

	public GameCanvas pCanvas;

	public boolean isTrialEdition;

	/**
	 * Set to -1 by the constructor; MenuPage.navigateTo starts a transition only for modes 0 and
	 * 9.
	 */
	public int transitionMode;

	public int score;

	public int level;
	public float playTime;
	public String guiBase;
	public boolean reenterByGotoPage;

	/**
	 * updateActionCounter returns true once the counter reaches this value, so with 30 the 30th
	 * counted action is the first to return true.
	 */
	public int maxTrialAction = 30;
	private int actionCounter;

	private KeyValueMap argsMap = null;

	public GenericApp() {
		this.transitionMode = -1;
		guiBase = "GUI/";
		reenterByGotoPage = true;
	}

	public void onCreate() {
		AppRegistry.app = this;

		Application.setLanguageTable("GUI/", "LanguageTable.txt");
		if (languageTable != null) {
			SceneCanvas.debugMode = true;
		}

		// bind the defined ids to our static windows
		this.pPage.show(WINDOW_NAME_PAGE);
		this.pCanvas.show(WINDOW_NAME_CANVAS);

		// Load global data for whole application

		// let's check if the trial edition is necessary.
		isTrialEdition = true;

		PropertyStore ps = new PropertyStore();
		ps.loadResource(guiBase, "MainEntry.txt");
		TextBuffer text = ps.getEntry("Watermark");
		if (text != null) {
			text.trim();
			if (text.length() != 0) {
				// A non-empty watermark that checkWatermark accepts clears trial mode; a missing
				// or blank one keeps it.
				isTrialEdition = !AppInfo
				.checkWatermark(text.toString());
			}
		}

		String cmdArgs = Application
		.getCommandLineArguments();
		if (cmdArgs != null) {
			TextBuffer argsText = TextBuffer.create(cmdArgs);
			// Arguments are parsed as comma-separated key:value pairs, for example
			// Action:startGame.
			this.argsMap = new KeyValueMap(argsText, ',', ':');
			argsText.release();
		} else {
			this.argsMap = null;
		}

		String action = null;
		if (argsMap != null) {
			if ((text = this.argsMap.get("Action")) != null) {
				action = text.toString();
			}
		}

		String mainPage = "MainEntry.txt";
		if (action != null) {
			// startGame skips the menu entirely. gotoPage(X) takes the text between the first '('
			// and the first ')' as the page, so gotoPage(Setting.txt) opens Setting.txt.
			if (action.indexOf("startGame") != -1) {
				startGame();
				return;
			} else if (action.indexOf("gotoPage(") != -1) {
				mainPage = action.substring(
						action.indexOf('(') + 1, action
								.indexOf(')'));
			}
		}

		gotoPage(mainPage);
	}

	public void onClose(PaintableLabel sender, String resultText,
			boolean ok, String actionData) {
		// A non-empty name confirmed with ok stores the score and shows the score board; otherwise
		// the player returns to the main menu.
		if (ok && resultText.length() != 0) {
			HighScoreStore.addScore(resultText, score, null, null);
			quitToPage("ScoreBoard.txt");
			return;
		}

		quitToPage("MainEntry.txt");
	}

	public void gotoPage(String url) {
		// The game canvas is unloaded before the menu page loads the new page.
		unloadWindow(pCanvas);

		loadWindow(pPage, url);
		pPage.start();
	}

	public void loadWindow(SceneCanvas scanvas, String url) {
		scanvas.active = true;
		scanvas.loadPage(guiBase, url);
		desktop.setFocus(scanvas);
	}

	public void unloadWindow(SceneCanvas scanvas) {
		scanvas.stop();
		scanvas.active = false;
		scanvas.unloadPage();
	}

	public void loadCanvas() {
		loadWindow(pCanvas, "GameCanvas.txt");
	}

	public void startGame() {
		score = 0;
		resetActionCounter();

		unloadWindow(pPage);
		loadCanvas();
	}

	public void exitGame(int reasonCode) {
		quitToPage("MainEntry.txt");
	}

	public void quitToPage(String url) {
		// With reenterByGotoPage false this does nothing.
		if (reenterByGotoPage) {
			gotoPage(url);
		}
	}

	public boolean updateActionCounter() {
		if (isTrialEdition) {
			actionCounter++;
			return reachedMaxActionCount();
		}

		return false;
	}

	public boolean reachedMaxActionCount() {
		if (actionCounter >= maxTrialAction) {
			return true;
		}

		return false;
	}

	public void resetActionCounter() {
		actionCounter = 0;
	}

	public boolean useCJK() {
		// true when the language table's LANGUAGE entry contains CHINESE.
		if (languageTable != null
				&& languageTable.getEntry("LANGUAGE").indexOf(
				"CHINESE") != -1) {
			return true;
		}

		return false;
	}
}
