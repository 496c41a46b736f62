/*
 * Drives play in scene 0 from a new game with sound off. The tests run in name order, each going
 * on from the state the last one left. The first checks the action number each key gives the
 * player. The second moves the player by writing its x to fight the first two enemies, use the
 * super move and reach game over. The third opens each pause menu screen and then leaves for the
 * main menu.
 */
package com.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player's keys, fights, the super move, game over and the pause menu */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		Host.toMenu(false);
		Host.newGame();
	}

	static int action() throws Exception {
		// Action numbers seen here: 0 once a move has ended, 1 walk, 2 run, 4 crouch, 5 slide, 6
		// attack, 7 dash attack, 9 hurt.
		return Host.player("action");
	}

	@Test
	public void a_playerKeys() throws Exception {
		int x = Host.player("x");
		Host.hold(Host.RIGHT);
		Host.frames(4);
		assertEquals("walk", 1, action());
		Host.release(Host.RIGHT);
		assertTrue(Host.player("x") > x);
		// A tap followed at once by a hold of the same direction counts as a double tap.
		Host.key(Host.RIGHT);
		Host.hold(Host.RIGHT);
		Host.frames(2);
		assertEquals("a double tap runs", 2, action());
		Host.release(Host.RIGHT);
		Host.frames(2);

		int y = Host.player("y");
		Host.key(Host.UP);
		assertTrue("jumps", Host.player("y") < y);
		// Landing means y is back at its old value, so the ground under the start must be flat.
		Host.waitFor("landing", () -> Host.player("y") == y);
		Host.hold(Host.DOWN);
		Host.frames(2);
		assertEquals("crouch", 4, action());
		Host.release(Host.DOWN);
		Host.frames(2);

		x = Host.player("x");
		Host.key('7');
		assertEquals("slide", 5, action());
		assertTrue(Host.player("x") < x);
		Host.waitFor("the slide's end", () -> action() == 0);
		Host.key('1');
		assertEquals("attack", 6, action());
		Host.waitFor("the attack's end", () -> action() == 0);
		Host.key('3');
		assertEquals("dash attack", 7, action());
		Host.waitFor("the dash's end", () -> action() == 0);
		Host.key('0');
		// Without enough attributes[1], '0' leaves play (state 4) running; later, set to 90, it
		// leads to state 18.
		assertEquals("no super move without MP", 4, Host.state());
	}

	@Test
	public void b_fightSuperMoveAndGameOver() throws Exception {
		// in front of the first enemy (x 460), facing it
		Object player = Host.get("GameCanvas", "playerActor");
		// Positions are fixed point with 8 fraction bits, so 430 << 8 is pixel 430; direction 1
		// faces right.
		Host.put(player, "x", 430 << 8);
		Host.put(player, "direction", 1);
		Host.waitFor("the enemy in view", () -> Host.actor(2) != null);
		Object enemy = Host.actor(2);
		short[] enemyHp = (short[]) Host.field(enemy, "attributes");
		short[] hp = (short[]) Host.field(player, "attributes");
		// Attacks once per poll until the enemy's attributes[0] is 0 and Actor.freezeTimer is not
		// negative.
		Host.waitFor("the enemy's defeat", () -> {
			Host.key('1');
			return (Host.getInt("Actor", "freezeTimer") >= 0 && enemyHp[0] == 0);
		});
		// attributes[1] is what the super move spends (set to 90 below and 0 after it); 30 here
		// stands for two landed hits.
		assertEquals("two hits landed", 30, hp[1]);
		assertTrue("defeated", (((Integer) Host.field(enemy, "flags")) & 0x80) != 0);
		Host.waitFor("its removal", () -> Host.actor(2) == null);
		short[] data = (short[]) Host.get("GameCanvas", "actorData");
		short[] offsets = (short[]) Host.get("GameCanvas", "actorOffsets");
		// Bit 2 of word 2 in the enemy's actorData record marks it as beaten, and that bit keeps
		// it away after the restart below.
		assertEquals(2, data[offsets[2] + 2] & 2);

		// the next enemy hurts the player; the super move hurts it and runs state 18
		Host.put(player, "x", 600 << 8);
		Host.waitFor("the second enemy", () -> Host.actor(3) != null);
		short before = hp[0];
		Host.waitFor("a hit on the player", () -> hp[0] < before);
		// Enough for the super move, which is used once the hurt move (action 9) has ended.
		hp[1] = 90;
		Host.waitFor("the hurt move's end", () -> action() != 9);
		Host.key('0');
		Host.waitState(18);
		assertTrue((Boolean) Host.get("GameCanvas", "shaking"));
		assertEquals(0, hp[1]);
		Host.waitState(4);
		Host.waitFor("the second enemy's removal", () -> (data[offsets[3] + 2] & 2) != 0);

		// HP 0: lost, game over; the left soft key restarts the scene
		Host.put(player, "hurtTimer", 0);
		Host.invoke(player, "hurt", 100);
		assertTrue("lost", (((Integer) Host.field(player, "flags")) & 0x80) != 0);
		Host.waitState(8);
		Host.key(Host.SOFT_LEFT);
		Host.waitPlay();
		player = Host.get("GameCanvas", "playerActor");
		assertEquals(100, ((short[]) Host.field(player, "attributes"))[0]);
		// The restart puts the player back at pixel 40 with HP 100.
		assertEquals(40, Host.player("x") >> 8);
		assertTrue("the beaten enemy stays beaten", Host.actor(2) == null);
		// right soft key on game over goes to the menu
		((short[]) Host.field(player, "attributes"))[0] = 0;
		// Game over (state 8) is set directly with HP 0, with no fight.
		Host.call("GameCanvas", "setState", 8);
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(2);
	}

	@Test
	public void c_pauseMenu() throws Exception {
		Host.newGame();
		Host.key(Host.SOFT_LEFT);
		Host.waitState(6);
		// Each pair is the number of DOWN presses in the pause menu and the state that SELECT then
		// reaches; 11 and 10 are the options and about screens, as in MenuTest.
		int[][] screens = { { 2, 9 }, { 3, 11 }, { 4, 10 } };
		for (int[] screen : screens) {
			for (int i = 0; i < screen[0]; i++) {
				Host.key(Host.DOWN);
			}
			Host.key(Host.SELECT);
			Host.waitState(screen[1]);
			Host.key(Host.SOFT_RIGHT);
			Host.waitState(6);
		}
		Host.key(Host.SELECT);
		Host.waitState(4);
		// hiding the app pauses it
		Host.current().getClass().getMethod("hideNotify").invoke(Host.current());
		assertEquals(6, Host.state());
		Host.key(Host.UP);
		Host.key(Host.SELECT);
		Host.waitState(12);
		Host.key(Host.SOFT_RIGHT);
		Host.waitState(6);
		Host.key(Host.DOWN);
		Host.key(Host.SELECT);
		Host.waitState(2);
		// Leaving for the menu drops the scene's actorData.
		assertNull(Host.get("GameCanvas", "actorData"));
	}
}
