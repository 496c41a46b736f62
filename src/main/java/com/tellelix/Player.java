/*
 * Turns key presses into the player's moves each frame and leaves walking, gravity and the camera
 * to Actor.update. update lets nothing run during freezeTimer, counts down the hurt timer, plays
 * out a lost player into state 8 and locks the keys while a slide, attack, super move or hurt
 * action is unfinished, hurting enemies meanwhile; otherwise control picks one move. Landed hits
 * raise MP and set freezeTimer, which paint counts down.
 */
package com.tellelix;

import javax.microedition.lcdui.Graphics;

/**
 * The player, scene actor 0: attribute 0 is HP of 100 and 1 MP of 90. Keys as the help text names
 * them: left/right or 4/6 walk and a double tap runs, up or 2 jumps, down or 8 crouches, 7 and 9
 * slide, 1 or select attacks, 3 dash attacks, 0 runs the super move with MP full.
 */
public class Player extends Actor {
	/** MP that a landed hit adds */
	private static final int HIT_MP = 15;

	private static final int SUPER_DAMAGE = 50;

	/** Frames left for the second tap of a run, and the key tapped */
	private int tapTimer;

	private int tapKey;

	private boolean running;

	/** Frames since the player lost */
	private int lostTimer;

	/** The attack in progress has hit */
	private boolean attackHit;

	public Player() {
		// Focus 20 px ahead and 40 px above the feet.
		cameraMode = 20 << 8 | 40;
	}

	public boolean bind(int slot, int actorId, boolean activating) {
		// Reset before the record is copied, so a new scene starts not lost and not running.
		lostTimer = 0;
		running = false;
		return super.bind(slot, actorId, activating);
	}

	public void update() {
		int[] ids = ActionTable.ids[0];
		// During the freeze even Actor.update is skipped, so the player neither moves nor runs
		// scripts.
		if (freezeTimer > 0) {
			return;
		}
		if (hurtTimer > 0) {
			hurtTimer--;
		}
		if (testFlags(DEFEATED)) {
			// Game over follows once the lost action has been seen.
			speedX = 0;
			move();
			// State 8 comes on the 21st update after the defeat.
			if (++lostTimer > 20) {
				GameCanvas.setState(8);
			}
			super.update();
			return;
		}
		if (tapTimer > 0) {
			tapTimer--;
		}
		// Busy actions lock the keys until actionEnded; slide and dash attack keep their speed,
		// the others stand.
		boolean busy = !actionEnded && (action == ids[5] || action == ids[6] || action == ids[7]
				|| action == ids[8] || action == ids[9]);
		if (busy) {
			if (action != ids[5] && action != ids[7]) {
				speedX = 0;
			}
			hitEnemies();
		} else if (testFlags(CONTROLLED) && GameCanvas.cutsceneIndex < 0) {
			control(ids);
		} else if (action != ids[0] && onGround()) {
			speedX = 0;
			setAction(ids[0]);
		}
		super.update();
	}

	private void control(int[] ids) {
		int held = Keys.state;
		boolean ground = onGround();
		attackHit = false;
		// A second tap of the same direction soon after the first runs.
		for (int key = 4; key <= 8; key += 4) {
			if (Keys.isPressed(key)) {
				// A second tap of the same direction within 6 frames runs; a tap of the other
				// direction ends running.
				running = tapTimer > 0 && tapKey == key;
				tapTimer = 6;
				tapKey = key;
			}
		}
		// One move a frame, in this order: super move, attack, dash attack, slide (7 left, 9
		// right), jump, crouch, walk or run, stand.
		if (Keys.isPressed(16) && attributes[1] >= 90) {
			superMove();
		} else if (Keys.isPressed(32 | 16384)) {
			speedX = 0;
			setAction(ids[6]);
		} else if (Keys.isPressed(64)) {
			speedX = direction * 2048;
			setAction(ids[7]);
		} else if (Keys.isPressed(128 | 1024) && ground) {
			direction = Keys.isPressed(128) ? -1 : 1;
			speedX = direction * 2304;
			setAction(ids[5]);
		} else if (Keys.isPressed(1) && ground) {
			// Against gravity 384 the jump rises 8 frames, about 42 px: (8 * 3072 - 384 * 36) /
			// 256.
			speedY = -3072;
			setAction(ids[3]);
		} else if ((held & 2) != 0 && ground) {
			speedX = 0;
			switchAction(ids[4]);
		} else if ((held & 12) != 0) {
			direction = (held & 4) != 0 ? -1 : 1;
			// Walk 4 px, run 7 px a frame; in the air the keys still steer while the jump action
			// shows.
			speedX = direction * (running ? 1792 : 1024);
			switchAction(ground ? ids[running ? 2 : 1] : ids[3]);
		} else {
			running = false;
			speedX = 0;
			switchAction(ground ? ids[0] : ids[3]);
		}
	}

	/** Sets the action unless it runs already */
	private void switchAction(int id) {
		if (action != id) {
			setAction(id);
		}
	}

	/** Hurts the enemies that the attack box reaches, once an attack */
	private void hitEnemies() {
		// attackHit is cleared only in control, which never runs during a busy action, so each
		// attack hurts in one frame only, though every enemy hit in that frame takes damage.
		if (attackHit) {
			return;
		}
		for (int slot = GameCanvas.activeHead; slot >= 0; slot = GameCanvas.nextActive[slot]) {
			Actor actor = GameCanvas.actors[slot];
			if (actor.type == 2 && hits(actor) && actor.hurt(damage())) {
				attackHit = true;
				gainMp();
			}
		}
	}

	private int damage() {
		// 30 for the dash attack, 20 for every other busy action, slide included.
		return action == ActionTable.ids[0][7] ? 30 : 20;
	}

	private void gainMp() {
		// MP is capped at 90, so six landed hits fill it from 0.
		attributes[1] = (short) Math.min(90, attributes[1] + HIT_MP);
		freezeTimer = 2;
	}

	/** Spends the MP, hurts the enemies in view and runs the transition of state 18 */
	private void superMove() {
		attributes[1] = 0;
		speedX = 0;
		setAction(ActionTable.ids[0][8]);
		for (int slot = GameCanvas.activeHead; slot >= 0; slot = GameCanvas.nextActive[slot]) {
			Actor actor = GameCanvas.actors[slot];
			// Every enemy whose body meets viewRect takes 50, except those hurt refuses during
			// their hurt timer or after defeat.
			if (actor.type == 2 && Util.intersects(GameCanvas.viewRect, actor.bodyBox(tmpBox))) {
				actor.hurt(SUPER_DAMAGE);
			}
		}
		GameCanvas.shaking = true;
		GameCanvas.shakeTimer = 8;
		GameCanvas.shakeOffset = 4;
		GameCanvas.setState(18);
	}

	/** The freeze after a landed hit counts the frames drawn, so that it also ends in a script */
	public void paint(Graphics g) {
		if (freezeTimer > 0) {
			freezeTimer--;
		}
		super.paint(g);
	}

	boolean hurt(int damage) {
		if (!super.hurt(damage)) {
			return false;
		}
		// For 15 updates further hits are refused.
		hurtTimer = 15;
		setAction(ActionTable.ids[0][testFlags(DEFEATED) ? 10 : 9]);
		return true;
	}
}
