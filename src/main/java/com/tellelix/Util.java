/*
 * Static helpers shared by the game: PNG loading from the jar's /img folder, signed 1- or 2-byte
 * reads from script data, box overlap, alpha-blended rectangle fills through the Nokia direct
 * graphics, a clipped scrolling marquee, and whole-degree angle math. The only state is the
 * marquee's scroll offset, which every drawMarquee call moves, whatever text it draws.
 */
package com.tellelix;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Images, script values, boxes, alpha fills and angles */
public class Util {
	/** Scroll position of the marquee text */
	private static int marqueeOffset;

	/** Reads /img/name.png, null if it is missing */
	public static Image loadImage(String name) {
		try {
			// Image.createImage throws when the resource is absent; that is caught below, so
			// callers get null and must check for it.
			return Image.createImage("/img/" + name + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** A signed value of 1 or 2 bytes (high byte first) at pos */
	public static int readValue(byte[] data, int pos, int size) {
		if (size == 1) {
			// A Java byte is signed, so a one-byte value lies in -128..127 and 0xFF reads as -1.
			return data[pos];
		}
		return GameCanvas.toShort(data[pos], data[pos + 1]);
	}

	/** Do the boxes (left, top, right, bottom) overlap? */
	public static boolean intersects(short[] a, short[] b) {
		// The comparisons are strict, so boxes that only touch do not overlap: a = {0,0,10,10} and
		// b = {10,0,20,10} fail at 10 < 10.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/** Fills the rectangle with an ARGB colour, blended by its alpha */
	public static void fillAlpha(Graphics g, int x, int y, int width, int height, int argb) {
		if (width > 0 && height > 0) {
			DirectUtils.getDirectGraphics(g).fillPolygon(new int[] { x, x + width, x + width, x }, 0,
					new int[] { y, y, y + height, y + height }, 0, 4, argb);
		}
	}

	/** Draws text too wide for the box, scrolling it 2 px a call */
	public static void drawMarquee(Graphics g, String text, int x, int y, int width, int height) {
		int textWidth = g.getFont().stringWidth(text);
		marqueeOffset += 2;
		if (marqueeOffset > textWidth) {
			// Once the offset passes the text's end, it restarts at -width so the text comes in
			// again from the box's right edge. With width 100 and a 150 px text, the offset
			// reaches 152, resets to -100, and the text is drawn at x + 100.
			marqueeOffset = -width;
		}
		g.setClip(x, y, width, height);
		g.drawString(text, x - marqueeOffset, y, Graphics.TOP | Graphics.LEFT);
		// The clip goes back to the full 240x320 screen, not to whatever clip the caller had set.
		g.setClip(0, 0, 240, 320);
	}

	/** Direction of the vector in degrees 0..359, 0 along +x and 90 along +y */
	public static int angleOf(int dx, int dy) {
		// CLDC has no atan, so the best of the 360 directions is searched.
		int best = 0;
		// Starts below any possible dot product, so the first angle is always taken.
		double bestDot = -Double.MAX_VALUE;
		for (int angle = 0; angle < 360; angle++) {
			double radians = Math.toRadians(angle);
			// Dot product with the unit vector of each degree; the largest marks the nearest whole
			// degree, so (0, 5) gives 90. The strict > below keeps the lower angle on a tie, so
			// (0, 0) gives 0.
			double dot = dx * Math.cos(radians) + dy * Math.sin(radians);
			if (dot > bestDot) {
				bestDot = dot;
				best = angle;
			}
		}
		return best;
	}

	/**
	 * x part of a vector of the given length and angle in degrees, truncated toward zero: length
	 * 10 at 45 gives 7, at 135 gives -7.
	 */
	public static int xOf(int length, int angle) {
		return (int) (length * Math.cos(Math.toRadians(angle)));
	}

	/**
	 * y part, with +y at 90 degrees as in angleOf: length 10 at 90 gives 10.
	 */
	public static int yOf(int length, int angle) {
		return (int) (length * Math.sin(Math.toRadians(angle)));
	}
}
