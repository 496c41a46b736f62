/*
 * Walks the whole menu system in one ordered test: logo and sound question, the main menu cursor,
 * options, help, about and quit. After each key it waits for the state number that key should
 * reach. The test ends the MIDlet, so nothing can follow it in this class.
 */
package com.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, sound question, main menu and its screens, quit */
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	@Test
	public void startsAtLogoAndAsksForSound() throws Exception {
		// the logo first, saved progress read with the defaults of an empty store
		Host.waitFor("logo or question", () -> Host.state() <= 1);
		Host.waitState(1);
		// An empty record store gives one level reached.
		assertEquals(1, Host.getInt("GameCanvas", "levelsReached"));
		// yes turns sound on, and the menu tune starts
		Host.key(Host.SOFT_LEFT);
		assertTrue((Boolean) Host.get("GameCanvas", "soundEnabled"));
		Host.key(Host.UP);
		Host.waitState(2);
		assertEquals(0, Host.getInt("Sound", "tune"));

		// main menu: continue is skipped with one level reached, and the cursor wraps
		Host.key(Host.DOWN);
		// Down lands on 2 because item 1, continue, is skipped while only one level is reached.
		assertEquals(2, Host.getInt("GameCanvas", "menuCursor"));
		Host.key(Host.UP);
		Host.key(Host.UP);
		// From 2, up skips 1 to reach 0, and up again wraps to the last item, 5.
		assertEquals(5, Host.getInt("GameCanvas", "menuCursor"));
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		Host.key(Host.DOWN);
		// Down from 5 wraps to 0, skips 1, then goes on to 2 and 3.
		assertEquals(3, Host.getInt("GameCanvas", "menuCursor"));

		// options: toggles difficulty, then sound; leaving the menu stopped the tune
		Host.key(Host.SELECT);
		Host.waitState(11);
		// A tune of -1 means no tune is playing.
		assertEquals(-1, Host.getInt("Sound", "tune"));
		Host.key(Host.SOFT_LEFT);
		assertTrue((Boolean) Host.get("GameCanvas", "hardMode"));
		Host.key(Host.DOWN);
		Host.key(Host.SOFT_LEFT);
		assertFalse((Boolean) Host.get("GameCanvas", "soundEnabled"));
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(2);

		// help pages with left and right
		Host.key(Host.DOWN);
		Host.key(Host.SELECT);
		// The wait is on pageCount, which is above 1 only once the help text has been split into
		// pages.
		Host.waitFor("the help pages", () -> Host.getInt("GameCanvas", "pageCount") > 1);
		Host.key(Host.RIGHT);
		assertEquals(1, Host.getInt("GameCanvas", "pageIndex"));
		Host.key(Host.LEFT);
		assertEquals(0, Host.getInt("GameCanvas", "pageIndex"));
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(2);

		// about scrolls
		Host.key(Host.UP);
		Host.key(Host.UP);
		Host.key(Host.SELECT);
		Host.waitState(10);
		Host.frames(3);
		// stateTimer keeps counting while the about screen scrolls.
		assertTrue(Host.getInt("GameCanvas", "stateTimer") > 2);
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(2);

		// quit, no, then quit, yes: the MIDlet ends and the host shows its launcher
		Host.key(Host.UP);
		Host.key(Host.SELECT);
		Host.waitState(12);
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(2);
		Host.key(Host.UP);
		Host.key(Host.SELECT);
		Host.waitState(12);
		Host.key(Host.SOFT_LEFT);
		Host.waitFor("the launcher", () -> Host.current() != null && !Host.showsCanvas());
	}
}
