/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves. Only the
 * members that the game calls are here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Polygons in ARGB colours. Each shape is rasterised into a pixel buffer of its bounding box, made
 * an image with alpha and drawn, so that it blends with what is under it.
 */
public class DirectGraphics {
	private final Graphics graphics;

	/**
	 * In the Nokia UI API, DirectGraphics is an interface obtained from
	 * DirectUtils.getDirectGraphics. Here it is a class that wraps the Graphics and can only be
	 * built inside this package.
	 */
	DirectGraphics(Graphics g) {
		graphics = g;
	}

	/** Outline through the points, closed back to the first one */
	public void drawPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		int[] box = bounds(xPoints, xOffset, yPoints, yOffset, nPoints);
		int w = box[2] - box[0] + 1;
		int h = box[3] - box[1] + 1;
		int[] pixels = new int[w * h];
		for (int i = 0; i < nPoints; i++) {
			int j = (i + 1) % nPoints;
			// Bresenham from point i to point j, each pixel set once so that alpha is not doubled
			int x0 = xPoints[xOffset + i] - box[0];
			int y0 = yPoints[yOffset + i] - box[1];
			int x1 = xPoints[xOffset + j] - box[0];
			int y1 = yPoints[yOffset + j] - box[1];
			int dx = Math.abs(x1 - x0);
			int dy = -Math.abs(y1 - y0);
			int sx = x0 < x1 ? 1 : -1;
			int sy = y0 < y1 ? 1 : -1;
			int err = dx + dy;
			while (true) {
				pixels[y0 * w + x0] = argbColor;
				if (x0 == x1 && y0 == y1) {
					break;
				}
				int e2 = err << 1;
				if (e2 >= dy) {
					err += dy;
					x0 += sx;
				}
				if (e2 <= dx) {
					err += dx;
					y0 += sy;
				}
			}
		}
		draw(pixels, box[0], box[1], w, h);
	}

	/** Fills the polygon with the even-odd rule, sampling at pixel centres */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		int[] box = bounds(xPoints, xOffset, yPoints, yOffset, nPoints);
		int w = box[2] - box[0];
		int h = box[3] - box[1];
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] pixels = new int[w * h];
		int[] crossings = new int[nPoints];
		for (int row = 0; row < h; row++) {
			// The scan line runs through the pixel centres, in half pixels to stay in integers.
			int scan = (box[1] + row << 1) + 1;
			int count = 0;
			for (int i = 0; i < nPoints; i++) {
				int j = (i + 1) % nPoints;
				int ya = yPoints[yOffset + i] << 1;
				int yb = yPoints[yOffset + j] << 1;
				if ((ya <= scan && scan < yb) || (yb <= scan && scan < ya)) {
					int xa = xPoints[xOffset + i] << 1;
					int xb = xPoints[xOffset + j] << 1;
					crossings[count++] = xa + (scan - ya) * (xb - xa) / (yb - ya);
				}
			}
			for (int i = 1; i < count; i++) {
				for (int k = i; k > 0 && crossings[k - 1] > crossings[k]; k--) {
					int t = crossings[k];
					crossings[k] = crossings[k - 1];
					crossings[k - 1] = t;
				}
			}
			for (int i = 0; i + 1 < count; i += 2) {
				for (int x = box[0]; x < box[2]; x++) {
					int centre = (x << 1) + 1;
					if (centre >= crossings[i] && centre < crossings[i + 1]) {
						pixels[row * w + x - box[0]] = argbColor;
					}
				}
			}
		}
		draw(pixels, box[0], box[1], w, h);
	}

	private void draw(int[] pixels, int x, int y, int w, int h) {
		graphics.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** left, top, right, bottom of the points */
	private static int[] bounds(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints) {
		int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		for (int i = 0; i < nPoints; i++) {
			box[0] = Math.min(box[0], xPoints[xOffset + i]);
			box[1] = Math.min(box[1], yPoints[yOffset + i]);
			box[2] = Math.max(box[2], xPoints[xOffset + i]);
			box[3] = Math.max(box[3], yPoints[yOffset + i]);
		}
		return box;
	}
}
