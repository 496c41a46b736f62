/*
 * Starts the game: startApp shows a new GameCanvas only when one is not current, and destroyApp
 * stops the sound.
 */
package com.tellelix;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the game canvas, which runs everything else */
public class Midlet extends MIDlet {
	public static Midlet instance;

	public Midlet() {
		instance = this;
	}

	/** Called again on resume, when the canvas is already shown */
	protected void startApp() {
		Display display = Display.getDisplay(this);
		if (!(display.getCurrent() instanceof GameCanvas)) {
			display.setCurrent(new GameCanvas());
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		Sound.stop();
	}
}
