/*
 * Checks scene loading and the camera on one host, in name order. The first test measures tileMask
 * in the menu and holds the Loader thread to see the load bar wait. It then walks the player right
 * to watch actors enter and leave actorSlot. The second goes on from that play to a stage clear,
 * the level menu (state 17) and the '*#*#' unlock.
 */
package com.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Loading, what is drawn, the camera, actors in and out of view, and the level menu */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		Host.toMenu(false);
	}

	static short[] slots() throws Exception {
		return (short[]) Host.get("GameCanvas", "actorSlot");
	}

	@Test
	public void loadsSceneAndCameraTakesActorsInAndOut() throws Exception {
		// the view blocks (set in the menu, where no map is drawn): on a map taller than wide,
		// a box at the bottom has its own blocks, apart from one at the top
		Host.set("TileMap", "mapWidth", 256);
		Host.set("TileMap", "mapHeight", 1024);
		// tileMask turns a box (left, top, right, bottom) into a long of view-block bits. On a map
		// four times taller than wide, a box near the top and one near the bottom share no bit.
		long top = (Long) Host.call("GameCanvas", "tileMask", new short[] { 10, 10, 200, 200 });
		long bottom = (Long) Host.call("GameCanvas", "tileMask", new short[] { 10, 800, 200, 1000 });
		assertTrue(bottom != 0);
		assertEquals(0, top & bottom);

		// new game loads scene 0 while the bar fills; on a slow phone the bar waits at 100
		Host.key(Host.SELECT);
		Host.waitState(3);
		Thread loader = suspendedLoader();
		try {
			// The Loader is held mid-load (loadStep below 100), yet loadProgress, the bar, still
			// climbs to 100 and then stays there, with state 3 held, for three more frames.
			assertTrue(Host.getInt("GameCanvas", "loadStep") < 100);
			Host.waitFor("the full bar", () -> Host.getInt("GameCanvas", "loadProgress") == 100);
			Host.frames(3);
			assertEquals(3, Host.state());
			assertEquals(100, Host.getInt("GameCanvas", "loadProgress"));
		} finally {
			// Resumed in finally, so a failed assertion does not leave the load stuck for the next
			// test.
			loader.resume();
		}
		Host.waitPlay();
		assertEquals(0, Host.getInt("GameCanvas", "sceneNumber"));
		assertEquals(1600, Host.getInt("TileMap", "mapWidth"));
		assertNotNull(((Object[]) Host.get("GameCanvas", "animations"))[0]);
		assertEquals(0, slots()[0]);
		assertTrue("the friend near the start is active", slots()[1] >= 0);
		assertEquals("the far enemy is not", -1, slots()[3]);

		// the player walks right, the camera follows, actors come and go with the view
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Host.RIGHT);
		// A raw press, held until the camera has moved to at least 250.
		Host.waitFor("the camera", () -> Host.getInt("GameCanvas", "cameraX") >= 250);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Host.RIGHT);
		Object player = Host.get("GameCanvas", "playerActor");
		assertTrue(((Integer) Host.field(player, "x") >> 8) > 300);
		assertEquals("the friend left the view", -1, slots()[1]);
		assertTrue("the first enemy entered it", slots()[2] >= 0);
	}

	/** The Loader thread held in its sleep between two steps, where it holds no lock */
	@SuppressWarnings("deprecation")
	static Thread suspendedLoader() throws Exception {
		Thread[] held = new Thread[1];
		Host.waitFor("the Loader in its sleep", () -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Matched by name, since the class lives in the MIDlet's loader.
				if (t.getClass().getName().equals("com.tellelix.Loader")) {
					t.suspend();
					StackTraceElement[] stack = t.getStackTrace();
					// Only a thread stopped inside sleep is kept. One suspended anywhere else is
					// resumed and tried again on a later poll, because it might hold a lock the
					// game needs.
					if (stack.length > 0 && stack[0].getMethodName().equals("sleep")) {
						held[0] = t;
						return true;
					}
					t.resume();
				}
			}
			return false;
		});
		return held[0];
	}

	@Test
	public void menuLoadsReachedAndUnlockedLevels() throws Exception {
		// a cleared stage loads scene 1 and reaches level 2
		Host.set("GameCanvas", "stageCleared", true);
		Host.waitState(3);
		Host.waitPlay();
		assertEquals(1, Host.getInt("GameCanvas", "sceneNumber"));
		assertEquals(2, Host.getInt("GameCanvas", "levelsReached"));

		// pause, main menu, continue, level 1 is scene 0 again
		Host.pauseToMenu();
		Host.key(Host.DOWN);
		Host.key(Host.SELECT);
		Host.waitState(17);
		Host.key(Host.SELECT);
		Host.waitState(3);
		Host.waitPlay();
		// The level menu's first item is scene 0, and its actors are active again, among them the
		// friend in slot 1.
		assertEquals(0, Host.getInt("GameCanvas", "sceneNumber"));
		assertTrue(slots()[1] >= 0);

		// '*' '#' '*' '#' in the main menu unlocks all levels but the last: three of four
		Host.pauseToMenu();
		for (int key : new int[] { '*', '#', '*', '#' }) {
			Host.key(key);
		}
		Host.key(Host.DOWN);
		Host.key(Host.SELECT);
		Host.waitState(17);
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		// Two DOWNs reach item 2, the third level; UP then picks the second level, scene 1, whose
		// map is 1280 wide.
		assertEquals(2, Host.getInt("GameCanvas", "menuCursor"));
		Host.key(Host.UP);
		Host.key(Host.SELECT);
		Host.waitState(3);
		Host.waitPlay();
		assertEquals(1, Host.getInt("GameCanvas", "sceneNumber"));
		assertEquals(1280, Host.getInt("TileMap", "mapWidth"));
	}
}
