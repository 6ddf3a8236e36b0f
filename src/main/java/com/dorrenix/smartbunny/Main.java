package com.dorrenix.smartbunny;

import com.dorrenix.smartbunny._gamebase.GameCanvas;
import com.dorrenix.smartbunny._gamebase.GenericApp;
import com.dorrenix.smartbunny._gamebase.MenuPage;

/**
 * The MIDlet that the host starts: the game application with its menu page and game canvas.
 */
public class Main extends GenericApp {

	public Main() {
		pPage = new MenuPage(this);
		pCanvas = new GameCanvas(this);
	}
}
