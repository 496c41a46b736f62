/*
 * Gives each dialog type's boxes on the 240 x 320 screen and paints their panels; boxes lets
 * callers place portraits, options and text in the same places.
 */
package com.tellelix;

import javax.microedition.lcdui.Graphics;

/**
 * Layout and frame of the dialog types: 0 portrait left, 1 portrait right, 2 options, 3
 * narration. Each box is { index, x, y, width, height }; box 0 is the portrait or option frame and
 * box 1 the text area.
 */
public class DialogFrame {
	/**
	 * Two text lines plus 8 px: with a font height of 16 that is 40, which puts type 0's text box
	 * at y 276 and its portrait at 212.
	 */
	private static final int TEXT_H = Res.fontHeight * 2 + 8;

	private static final int[][][] BOXES = {
			{ { 0, 4, 316 - TEXT_H - 64, 64, 64 }, { 1, 4, 316 - TEXT_H, 232, TEXT_H } },
			{ { 0, 172, 316 - TEXT_H - 64, 64, 64 }, { 1, 4, 316 - TEXT_H, 232, TEXT_H } },
			{ { 0, 20, 300 - Res.fontHeight * 3, 200, Res.fontHeight * 3 },
					{ 1, 16, 296 - Res.fontHeight * 3, 208, Res.fontHeight * 3 + 8 } },
			{ { 0, 8, 160 - TEXT_H / 2 - 4, 224, TEXT_H + 8 }, { 1, 12, 160 - TEXT_H / 2, 216, TEXT_H } } };

	public static int[][] boxes(int type) {
		return BOXES[type];
	}

	/** Dark translucent panels with a light border */
	public static void paint(Graphics g, int type) {
		int[][] boxes = BOXES[type];
		g.setClip(0, 0, 240, 320);
		// For options (type 2) box 0 is skipped, so only the text area gets a panel.
		for (int i = type == 2 ? 1 : 0; i < boxes.length; i++) {
			int[] box = boxes[i];
			Util.fillAlpha(g, box[1], box[2], box[3], box[4], 0xc0000040);
			g.setColor(14211288);
			g.drawRect(box[1] - 1, box[2] - 1, box[3] + 1, box[4] + 1);
		}
	}
}
