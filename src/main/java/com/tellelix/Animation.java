/*
 * Loads one animation's frame table and actions from a stream and draws frames from its sprite
 * sheet through GameCanvas.drawRegion. Actor reads frames and actions directly for its boxes and
 * timing, while paint turns an action's frame index into a frame number whose sheet area and
 * anchor offset paintFrame uses.
 */
package com.tellelix;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one sprite sheet, grouped into actions. Stored as: the sheet's name (UTF), a
 * short frame count, FRAME_SIZE shorts a frame, a byte action count, and per action a byte count
 * followed by its frame numbers as shorts.
 */
public class Animation {
	/**
	 * A frame's shorts: 0..3 source x, y, width, height in the sheet; 4, 5 its top left from the
	 * anchor (the feet); 6..9 the body box and 10..13 the attack box (left, top, right, bottom
	 * from the anchor, the attack box all 0 where the frame does not hit).
	 */
	public static final int FRAME_SIZE = 14;

	/**
	 * Number of frames; frames holds FRAME_SIZE shorts for each.
	 */
	public int frameCount;

	public short[] frames;

	/** Frame numbers of each action */
	public short[][] actions;

	private Image sheet;

	public static Animation read(DataInputStream dis) throws IOException {
		Animation anim = new Animation();
		anim.sheet = Util.loadImage(dis.readUTF());
		anim.frames = new short[(anim.frameCount = dis.readShort()) * FRAME_SIZE];
		for (int i = 0; i < anim.frames.length; i++) {
			anim.frames[i] = dis.readShort();
		}
		// Counts are signed bytes, so at most 127 actions and 127 frames an action.
		anim.actions = new short[dis.readByte()][];
		for (int i = 0; i < anim.actions.length; i++) {
			anim.actions[i] = new short[dis.readByte()];
			for (int k = 0; k < anim.actions[i].length; k++) {
				anim.actions[i][k] = dis.readShort();
			}
		}
		return anim;
	}

	/** Draws frame number `frame` of the action with its anchor at x, y, mirrored if flip */
	public void paint(Graphics g, int action, int frame, int x, int y, boolean flip) {
		int index = actions[action][frame];
		// Passes the frame's stored left offset, so the frame keeps its anchor.
		paintFrame(g, index, frames[index * FRAME_SIZE + 4], x, y, flip);
	}

	/** The frame's top left from its anchor */
	public void getFrameOffset(short frame, short[] out) {
		out[0] = frames[frame * FRAME_SIZE + 4];
		out[1] = frames[frame * FRAME_SIZE + 5];
	}

	/** Draws the frame with its left edge offsetX from x (mirrored about x if flip) */
	public void paintFrame(Graphics g, int frame, int offsetX, int x, int y, boolean flip) {
		int at = frame * FRAME_SIZE;
		int width = frames[at + 2];
		// Mirroring reflects the frame about x: offset -6 and width 20 at x 100 cover 94..114
		// plain and 86..106 flipped.
		GameCanvas.drawRegion(g, sheet, frames[at], frames[at + 1], width, frames[at + 3],
				flip ? x - offsetX - width : x + offsetX, y + frames[at + 5], Graphics.TOP | Graphics.LEFT, flip ? 4 : 0);
	}

	public void release() {
		sheet = null;
	}
}
