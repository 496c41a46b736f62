/*
 * Holds the fonts and sizes that layout code shares; fontHeight comes from the device's medium
 * system font, so DialogFrame's boxes differ by device while lineHeight stays 20.
 */
package com.tellelix;

import javax.microedition.lcdui.Font;

/** Fonts, text metrics and shared texts */
public class Res {
	public static final Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	public static final Font textFont = menuFont;

	public static final int fontHeight = menuFont.getHeight();

	/** Line spacing of the menus and scrolling texts, 20 px as the scroll lengths assume */
	public static final int lineHeight = 20;

	/** Loading bar progress per frame, in percent */
	public static final int loadSpeed = 4;

	/** Left and right soft key labels: OK and back */
	public static final String[] softKeys = { "\u0110\u1ed3ng \u00fd", "Tr\u1edf v\u1ec1" };
}
