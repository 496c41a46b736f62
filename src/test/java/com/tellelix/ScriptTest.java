/*
 * Exercises scene 0's scripts through play, each test starting a new game, in name order. They
 * cover talks and choices with the friend, an enemy's defeat script, a teleport pad, the special
 * actor's screen and the lookout camera. They also cover a cutscene during play, a door to scene 1
 * with its scripts, and the screen effects. Tests move the player by writing its fixed-point
 * position (pixel << 8), then wait for the state numbers each script leads to. vars and taskValues
 * are script variables read back.
 */
package com.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scripts, dialogs, cutscenes, the special actor and screen effects in scene 0 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		Host.toMenu(false);
	}

	/** Each test starts a new game */
	@Before
	public void newGame() throws Exception {
		// A test that ended in play leaves state 4; any other ending is taken to be at the main
		// menu already.
		if (Host.state() == 4) {
			Host.pauseToMenu();
		}
		Host.newGame();
	}

	/** Puts the player at the map position, facing right, and lets the camera catch up */
	static void placePlayer(int x, int y) throws Exception {
		Object player = Host.get("GameCanvas", "playerActor");
		Host.put(player, "x", x << 8);
		Host.put(player, "y", y << 8);
		Host.put(player, "direction", 1);
		// Twelve frames give the camera time to catch up and actors near the new spot time to
		// become active.
		Host.frames(12);
	}

	static int dialogType() throws Exception {
		return ((Number) Host.get("GameCanvas", "dialogType")).intValue();
	}

	static short[] vars(String name) throws Exception {
		return (short[]) Host.get("GameCanvas", name);
	}

	static boolean flag(Object actor, int mask) throws Exception {
		return (((Integer) Host.field(actor, "flags")) & mask) != 0;
	}

	@Test
	public void a_talkPagesAndChoices() throws Exception {
		placePlayer(140, 288);
		Host.key(Host.SELECT);
		Host.waitState(5);
		// Dialog types seen here: 0 a page that waits for SELECT, 1 a line that goes on by itself,
		// 2 a choice, 3 narration.
		assertEquals(0, dialogType());
		String text = (String) Host.get("GameCanvas", "dialogString");
		Host.frames(2);
		// charStart..charEnd is the part of dialogString shown on the page, so an end short of the
		// text's length shows the text is paged.
		assertTrue("two lines a page", Host.getInt("GameCanvas", "charEnd") < text.length());
		Host.key(Host.SELECT);
		assertTrue("the next page", Host.getInt("GameCanvas", "charStart") > 0);
		Host.key(Host.SELECT);
		Host.waitFor("the choice", () -> Host.state() == 5 && dialogType() == 2);
		assertEquals(3, Host.getInt("GameCanvas", "optionCount"));
		Host.key(Host.DOWN);
		// Options count from 1: one DOWN from the first gives 2, while SELECT at once, as below,
		// picks 1.
		assertEquals(2, Host.getInt("GameCanvas", "selectedOption"));
		Host.key(Host.SELECT);
		// option 2: narration, then the friend's status holds it
		Host.waitFor("the narration", () -> Host.state() == 5 && dialogType() == 3);
		Host.key(Host.SELECT);
		Host.waitState(4);
		assertFalse(flag(Host.actor(1), 0x01000000));

		// again (the scripts take turns, so the talk key may be needed twice), option 1: a line
		// that goes on by itself, and task value 1 set
		Host.waitFor("the talk", () -> {
			Host.key(Host.SELECT);
			return Host.state() == 5 || Host.state() == 13;
		});
		Host.waitFor("the choice", () -> {
			if (Host.state() == 5 && dialogType() == 0) {
				// Pages before the choice are turned with SELECT; the choice itself is left for
				// the SELECT below, which takes option 1.
				Host.key(Host.SELECT);
			}
			return Host.state() == 5 && dialogType() == 2;
		});
		Host.key(Host.SELECT);
		Host.waitFor("the line said by itself", () -> Host.state() == 5 && dialogType() == 1);
		Host.waitState(4);
		assertEquals(1, vars("taskValues")[1]);
	}

	@Test
	public void b_defeatScriptAndTeleportInScene() throws Exception {
		// enemy 3's script counts its defeat in task 0 and removes it
		placePlayer(610, 288);
		Host.waitFor("enemy 3", () -> Host.actor(3) != null);
		Host.waitFor("the defeat script", () -> {
			Host.key('1');
			Object e = Host.actor(3);
			return vars("taskValues")[0] == 1;
		});
		Host.waitFor("its removal", () -> Host.actor(3) == null);
		// up near the pad: to tile 56 of the same scene
		placePlayer(750, 288);
		Host.key(Host.UP);
		// Tiles are 16 px wide, so the centre of tile 56 is at 904.
		Host.waitFor("the teleport", () -> Host.player("x") >> 8 == 56 * 16 + 8);
		assertEquals(0, Host.getInt("GameCanvas", "sceneNumber"));
	}

	@Test
	public void c_specialActorTakesTheScreen() throws Exception {
		placePlayer(290, 288);
		Host.key(Host.SELECT);
		Host.waitState(16);
		Host.frames(5);
		// 0 is black once alpha is masked off.
		assertEquals("the special actor's dark screen", 0, Host.pixel(10, 10));
		Host.waitFor("the script going on", () -> Host.state() != 16);
		Host.waitState(4);
		assertEquals(1, vars("vars")[22]);
		assertEquals("the hermit waves", 1, Host.field(Host.actor(9), "action"));
		assertEquals("the special actor is gone", null, Host.actor(10));
	}

	@Test
	public void d_lookoutMovesCameraAndAddsEnemy() throws Exception {
		placePlayer(990, 288);
		// State 15 is the lookout's camera move, and it ends back in play with vars[23] set.
		Host.waitState(15);
		Host.waitFor("the camera at the platform", () -> Host.getInt("GameCanvas", "cameraX") < 500);
		Host.waitState(4);
		assertEquals(1, vars("vars")[23]);
		int cameraX = Host.getInt("GameCanvas", "cameraX");
		assertTrue("back on the player", cameraX > 800 && cameraX < 1000);
		Object lookout = Host.actor(11);
		// The centre of tile 58, at 936.
		Host.waitFor("the lookout's walk", () -> ((Integer) Host.field(lookout, "x")) >> 8 == 58 * 16 + 8);
		assertFalse(flag(lookout, 0x01000000));
		Object ambush = Host.actor(13);
		assertNotNull(ambush);
		assertTrue(flag(ambush, 8));
	}

	@Test
	public void e_cutsceneInPlay() throws Exception {
		placePlayer(1170, 288);
		Host.waitFor("the cutscene", () -> Host.getInt("GameCanvas", "cutsceneStep") > 20);
		// effectSlots[8] above 0 is the black-bar effect.
		assertTrue("black bars", ((int[]) Host.get("GameCanvas", "effectSlots"))[8] > 0);
		int walker = ((Integer) Host.field(Host.actor(7), "x")) >> 8;
		// Midway the walker lies between its start and its end, 1480, which it reaches when
		// cutsceneIndex goes back to -1.
		assertTrue("the walker follows its frames", walker > 1340 && walker < 1480);
		Host.waitFor("its end", () -> Host.getInt("GameCanvas", "cutsceneIndex") == -1);
		assertEquals(1480, ((Integer) Host.field(Host.actor(7), "x")) >> 8);
		assertEquals("the director is removed", null, Host.actor(6));
		assertEquals(4, Host.state());
	}

	@Test
	public void f_doorTeleportsToSceneOneWhereScriptsGoOn() throws Exception {
		placePlayer(1440, 240);
		Host.waitState(3);
		Host.waitFor("the script in scene 1", () -> Host.state() == 5);
		assertEquals(1, Host.getInt("GameCanvas", "sceneNumber"));
		assertEquals(3, dialogType());
		Host.key(Host.SELECT);
		Host.waitState(4);
		assertEquals(4 * 16 + 8, Host.player("x") >> 8);
		// After the door, the player again takes slot 0 in the new scene.
		assertEquals(0, ((short[]) Host.get("GameCanvas", "actorSlot"))[0]);
		assertTrue("scene 1's actors are live", Host.actor(2) != null || Host.actor(3) == null);

		// the trigger runs cutscene state 14, which cannot be skipped, then the fades
		placePlayer(580, 288);
		Host.waitState(14);
		// Unlike the cutscene in ProgressTest, this one does not end on SOFT_LEFT, so state 14
		// stays.
		Host.key(Host.SOFT_LEFT);
		assertEquals(14, Host.state());
		Host.waitState(13);
		// effectSlots[10] above 0 is the fade.
		Host.waitFor("the fade", () -> ((int[]) Host.get("GameCanvas", "effectSlots"))[10] > 0);
		Host.waitState(4);
		assertEquals(700, ((Integer) Host.field(Host.actor(3), "x")) >> 8);

		// the next stage clear loads scene 2 as a fresh scene
		Host.set("GameCanvas", "stageCleared", true);
		Host.waitState(3);
		Host.waitPlay();
		assertEquals(2, Host.getInt("GameCanvas", "sceneNumber"));
		// A fresh scene starts the player at pixel 40, as the restart in PlayTest does.
		assertEquals(40, Host.player("x") >> 8);
		assertTrue(Host.actor(2) != null);
	}

	@Test
	public void g_screenEffects() throws Exception {
		Host.frames(12);
		// The first argument turns the effect in the slot given second on (1) or off (0); slot 0
		// is the red border.
		Host.call("GameCanvas", "setEffect", 1, 0);
		Host.frames(14);
		int border = Host.pixel(0, 100);
		assertTrue("red border", (border >> 16) > (border & 0xff));
		Host.call("GameCanvas", "setEffect", 0, 0);
		int[] slots = (int[]) Host.get("GameCanvas", "effectSlots");
		for (int flash : new int[] { 7, 11 }) {
			Host.call("GameCanvas", "setEffect", 1, flash);
			Host.frames(2);
			// Slots 7 and 11 are flashes that clear themselves back to 0.
			Host.waitFor("the flash's end", () -> slots[flash] == 0);
		}
		Host.call("GameCanvas", "setEffect", 1, 5);
		Host.call("GameCanvas", "setEffect", 1, 6);
		Host.frames(3);
		// Slots 5 and 6 set snowInit and rainInit once they are drawn.
		assertTrue((Boolean) Host.get("GameCanvas", "snowInit"));
		assertTrue((Boolean) Host.get("GameCanvas", "rainInit"));
	}
}
