/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves. Only the
 * members that the game calls are here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Commands are not blocked in this stub, unlike Nokia's FullCanvas, whose addCommand throws
 * IllegalStateException.
 */
public class DirectUtils {
	/** Wraps the graphics for drawing with ARGB colours */
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
