/*
 * Turns key events into per-frame presses: setState takes the held keys and notes new ones, update
 * once a frame makes those this frame's presses, and isPressed or anyPressed ask for them while
 * state gives the held keys.
 */
package com.tellelix;

import javax.microedition.lcdui.Canvas;

/**
 * Key state as bit masks: 1 up, 2 down, 4 left, 8 right, 16384 select, 4096 left soft key, 8192
 * right soft key, 256 '*', 512 '#', and the digits 0, 1, 3, 7, 9 on 16, 32, 64, 128, 1024.
 */
public class Keys {
	/** Keys held now; GameCanvas may add a bit to fake a press */
	public static int state;

	/** Keys held at the last setState */
	private static int held;

	/** Keys gone down since the last update, kept even if released already */
	private static int pending;

	/** Keys gone down before this frame */
	private static int pressed;

	/**
	 * The negative codes and the keys 2, 8, 4, 6 and 5 share bits; unknown codes give 0.
	 */
	public static int toMask(int keyCode) {
		switch (keyCode) {
			case -1:
			case Canvas.KEY_NUM2:
				return 1;
			case -2:
			case Canvas.KEY_NUM8:
				return 2;
			case -3:
			case Canvas.KEY_NUM4:
				return 4;
			case -4:
			case Canvas.KEY_NUM6:
				return 8;
			case -5:
			case Canvas.KEY_NUM5:
				return 16384;
			case -6:
				return 4096;
			case -7:
				return 8192;
			case Canvas.KEY_STAR:
				return 256;
			case Canvas.KEY_POUND:
				return 512;
			case Canvas.KEY_NUM0:
				return 16;
			case Canvas.KEY_NUM1:
				return 32;
			case Canvas.KEY_NUM3:
				return 64;
			case Canvas.KEY_NUM7:
				return 128;
			case Canvas.KEY_NUM9:
				return 1024;
			default:
				return 0;
		}
	}

	/** Takes the new held keys from the key events */
	public static void setState(int keys) {
		// Only bits not held before count as new, so a key tapped and released between frames
		// still gives a press: held 0, setState(4) then setState(0) leaves pending 4.
		pending |= keys & ~held;
		held = keys;
		state = keys;
	}

	/** Called once a frame: the keys gone down since the last frame become this frame's presses */
	public static void update() {
		pressed = pending;
		pending = 0;
	}

	/** True in the frame one of the keys in the mask went down */
	public static boolean isPressed(int mask) {
		// Bits in state but not in held are ones added to state outside setState, which count as
		// pressed at once.
		return ((pressed | state & ~held) & mask) != 0;
	}

	public static boolean anyPressed() {
		return (pressed | state & ~held) != 0;
	}

	public static void clear() {
		state = 0;
		held = 0;
		pending = 0;
		pressed = 0;
	}
}
