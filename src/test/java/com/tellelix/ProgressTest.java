/*
 * Plays through all four scenes to the ending in one test on its own host. It moves the player by
 * writing x and forces stageCleared to reach each goal. It then quits and restarts the MIDlet
 * through MicroEmulator. The test checks that levelsReached, 4, was saved and read back, and that
 * the level menu (state 17) then offers four levels.
 */
package com.tellelix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Stage clear, next scene and ending, and the progress kept over a restart */
public class ProgressTest {
	@Test
	public void goalLoadsNextSceneAndProgressSurvivesRestart() throws Exception {
		Host.start();
		Host.toMenu(false);
		Host.newGame();
		// the cutscene on the way is skipped, then the goal at the end of scene 0 clears it
		Object player = Host.get("GameCanvas", "playerActor");
		// x 1200 lies before the cutscene's trigger and 1560 at the scene's goal, both as pixel <<
		// 8.
		Host.put(player, "x", 1200 << 8);
		Host.waitFor("the cutscene", () -> Host.getInt("GameCanvas", "cutsceneStep") > 0);
		// the left soft key skips it, and play goes on without the pause menu
		Host.key(Host.SOFT_LEFT);
		// A cutsceneIndex of -1 means no cutscene is running.
		assertEquals(-1, Host.getInt("GameCanvas", "cutsceneIndex"));
		assertEquals(4, Host.state());
		Host.put(player, "x", 1560 << 8);
		Host.waitState(3);
		Host.waitPlay();
		assertEquals(1, Host.getInt("GameCanvas", "sceneNumber"));
		assertEquals(2, Host.getInt("GameCanvas", "levelsReached"));
		// the other scenes' goals do the same; after the last one the ending scrolls
		for (int scene = 2; scene <= 3; scene++) {
			Host.set("GameCanvas", "stageCleared", true);
			Host.waitState(3);
			Host.waitPlay();
			assertEquals(scene, Host.getInt("GameCanvas", "sceneNumber"));
		}
		Host.set("GameCanvas", "stageCleared", true);
		Host.waitState(7);
		// A large stateTimer ends the ending's scroll at once.
		Host.set("GameCanvas", "stateTimer", 1000);
		Host.waitState(2);
		assertEquals(4, Host.getInt("GameCanvas", "levelsReached"));

		// quit and start the MIDlet again: the logo reads the four levels reached
		Host.key(Host.UP);
		Host.key(Host.SELECT);
		Host.waitState(12);
		Host.key(Host.SOFT_LEFT);
		Host.waitFor("the launcher", () -> Host.current() != null && !Host.showsCanvas());
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Host.waitFor("the canvas", Host::showsCanvas);
		Host.toMenu(false);
		assertEquals(4, Host.getInt("GameCanvas", "levelsReached"));
		Host.key(Host.DOWN);
		Host.key(Host.SELECT);
		Host.waitState(17);
		for (int i = 0; i < 3; i++) {
			Host.key(Host.DOWN);
		}
		// Three DOWNs reach item 3 only because four levels are offered.
		assertEquals(3, Host.getInt("GameCanvas", "menuCursor"));
	}
}
