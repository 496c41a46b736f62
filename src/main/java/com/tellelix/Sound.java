/*
 * Keeps at most one media player: play closes the previous one, opens /snd/<index>.wav and starts
 * it with the loop count, and stop closes it and clears tune.
 */
package com.tellelix;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the tunes /snd/index.wav while sound is on */
public class Sound {
	/** The tune asked for, -1 if none */
	static int tune = -1;

	/** Its player, null if none or if it could not start */
	private static Player player;

	/** loops: how often it plays, -1 for ever */
	public static void play(int index, int loops) {
		// With sound off nothing plays and the tune already playing is left as it is.
		if (!GameCanvas.soundEnabled) {
			return;
		}
		stop();
		// Set before the player opens, so tune names the tune even if opening fails.
		tune = index;
		try {
			player = Manager.createPlayer("".getClass().getResourceAsStream("/snd/" + index + ".wav"), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			// no audio device, or the tune is missing
			e.printStackTrace();
		}
	}

	public static void stop() {
		tune = -1;
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
