/*
 * Shows one type 5 actor over the whole screen: start picks it, prepare resets the timer and its
 * action, and render, called once a frame, advances and draws its animation over black with a time
 * bar, then hands back through state 13.
 */
package com.tellelix;

import javax.microedition.lcdui.Graphics;

/**
 * A scene actor of type 5 that takes the whole screen when a script adds it (state 16): its
 * animation is shown large over the dimmed scene for as many frames as its parameter (property
 * 14) says, or until select is pressed; then the script goes on.
 */
public class SpecialActor extends Actor {
	public static final int TYPE = 5;

	/** The actor that has the screen */
	private static SpecialActor current;

	private static int timer;

	public static void start(SpecialActor actor) {
		current = actor;
		actor.setFlags(VISIBLE);
		actor.clearFlags(REMOVED);
	}

	public static void prepare() {
		timer = 0;
		current.setAction(0);
	}

	public static void render(Graphics g) {
		int length = current.getProperty(14);
		// render advances the animation itself before drawing.
		current.beginUpdate();
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		current.animation().paint(g, current.action, current.frame, 120, 200, false);
		// time bar
		g.setColor(16777215);
		g.drawRect(20, 290, 200, 6);
		// The bar grows with the timer: length 50 at timer 25 gives 100 px.
		g.fillRect(20, 290, 200 * timer / length, 6);
		// Ends after length + 1 frames or on select; current is cleared before the state changes.
		if (++timer > length || Keys.isPressed(16384)) {
			current = null;
			GameCanvas.setState(13);
		}
	}
}
