/*
 * Loads a scene's tile grid and answers the solid-tile tests of actor physics. draw repaints the
 * screen buffer with plain coloured tiles only when the camera has moved and then copies it to the
 * screen. init must create the buffer before the first draw, and release drops the tiles so that
 * update draws nothing new and isSolid reports only the side walls.
 */
package com.tellelix;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene's map of 16 px tiles, drawn into a screen buffer. /bin/map{scene}.bin holds: short
 * columns, short rows, a byte tile kind count, per kind an int colour and a byte (1 solid), then a
 * byte kind per tile, row by row.
 */
public class TileMap {
	public static final int screenWidth = 240;

	public static final int screenHeight = 320;

	/** Map size in pixels */
	public static int mapWidth;

	public static int mapHeight;

	private static int columns;

	private static int rows;

	private static byte[] tiles;

	private static int[] colors;

	private static boolean[] solid;

	private static Image buffer;

	/** Camera position the buffer was drawn for */
	private static int bufferX;

	private static int bufferY;

	public static void init() {
		buffer = Image.createImage(screenWidth, screenHeight);
	}

	public static void load(int scene) {
		try {
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/bin/map" + scene + ".bin"));
			// Sizes in tiles become pixels by << 4, 16 px a tile.
			mapWidth = (columns = dis.readShort()) << 4;
			mapHeight = (rows = dis.readShort()) << 4;
			colors = new int[dis.readByte()];
			solid = new boolean[colors.length];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = dis.readInt();
				solid[i] = dis.readByte() == 1;
			}
			dis.readFully(tiles = new byte[columns * rows]);
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Redraws the buffer for the camera if it moved, or always if full */
	public static void update(int camX, int camY, boolean full) {
		if (tiles == null || (!full && camX == bufferX && camY == bufferY)) {
			return;
		}
		bufferX = camX;
		bufferY = camY;
		Graphics g = buffer.getGraphics();
		// Covers one tile more each way than the screen so partly shown edge tiles are filled:
		// camX 20 gives columns 1..16, the first drawn at x -4.
		for (int row = camY >> 4; row <= camY + screenHeight >> 4; row++) {
			for (int col = camX >> 4; col <= camX + screenWidth >> 4; col++) {
				// Tiles outside the map are filled with colour 0.
				g.setColor(row < 0 || row >= rows || col < 0 || col >= columns ? 0 : colors[tiles[row * columns + col]]);
				g.fillRect((col << 4) - camX, (row << 4) - camY, 16, 16);
			}
		}
	}

	public static void draw(Graphics g, int camX, int camY) {
		update(camX, camY, false);
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Is the map pixel in a solid tile? The left and right map edges are solid. */
	public static boolean isSolid(int x, int y) {
		if (x < 0 || x >= mapWidth) {
			// The left and right edges act as walls; above and below the map nothing is solid.
			return true;
		}
		if (tiles == null || y < 0 || y >= mapHeight) {
			return false;
		}
		return solid[tiles[(y >> 4) * columns + (x >> 4)]];
	}

	public static void release() {
		tiles = null;
	}
}
