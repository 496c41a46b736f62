/*
 * Runs each non-player actor's own behaviour by type before the shared walk, fall and camera step
 * of Actor.update. Enemies count down a hurt timer and, once defeated, a fade timer that takes
 * them out of the pool; the goal type sets GameCanvas.stageCleared when the player's body touches
 * it.
 */
package com.tellelix;

/**
 * Every scene actor but the player and the special one. Its type decides what it does: 1 runs a
 * cutscene, 2 is an enemy, 3 a character to talk to, 4 the goal that clears the scene, 28 the
 * effect over the player in the super move.
 */
public class BasicActor extends Actor {
	/** Frames left until a defeated enemy is removed */
	private int fadeTimer;

	public void update() {
		if (type == 2 && hurtTimer > 0) {
			hurtTimer--;
		}
		if (type == 2 && testFlags(DEFEATED)) {
			// Twelve updates after the defeat the enemy leaves the pool and its record is marked
			// removed.
			if (--fadeTimer <= 0) {
				remove(false);
				return;
			}
			// its scripts may answer the defeat
			super.update();
			return;
		}
		if (type == 2 && testFlags(CONTROLLED)) {
			fight();
		}
		if (type == 4 && touches(GameCanvas.playerActor)) {
			GameCanvas.stageCleared = true;
		}
		super.update();
	}

	/** Goes for the player in sight and hits it when close */
	private void fight() {
		// Priority: a hurt reaction plays out, a running attack stands and tests its box each
		// frame, then the enemy idles beyond 160 px, attacks within 30 px and chases between.
		Player player = GameCanvas.playerActor;
		int dx = (player.x >> 8) - (x >> 8);
		int[] ids = ActionTable.ids[1];
		if (action == ids[3] && !actionEnded) {
			return;
		}
		if (action == ids[2] && !actionEnded) {
			speedX = 0;
			if (hits(player)) {
				// The player's own hurt timer keeps one attack from hurting it every frame.
				player.hurt(GameCanvas.configC[type]);
			}
			return;
		}
		if (player.testFlags(DEFEATED) || Math.abs(dx) > 160) {
			stop();
			setAction(ids[0]);
		} else if (Math.abs(dx) < 30) {
			direction = dx < 0 ? -1 : 1;
			speedX = 0;
			setAction(ids[2]);
		} else {
			direction = dx < 0 ? -1 : 1;
			speedX = direction * GameCanvas.configB[type] << 8;
			if (action != ids[1]) {
				setAction(ids[1]);
			}
		}
		// Touching the player's body also hurts it, whatever the enemy is doing.
		if (touches(player)) {
			player.hurt(GameCanvas.configC[type]);
		}
	}

	boolean hurt(int damage) {
		if (!super.hurt(damage)) {
			return false;
		}
		hurtTimer = 8;
		fadeTimer = 12;
		setAction(ActionTable.ids[1][testFlags(DEFEATED) ? 4 : 3]);
		return true;
	}
}
