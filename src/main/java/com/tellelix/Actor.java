/*
 * Holds one pooled actor's live state, copied from its 16-short scene record by bind, and moves,
 * animates, collides and draws it each frame. A frame calls beginUpdate first, which advances the
 * animation and copies the current frame's body and attack boxes into frameBox. Then update runs a
 * script, walks toward a moveTo target, applies gravity and walls through move and refreshes the
 * camera. touches, hits and hurt read those boxes. Positions and speeds are 8.8 fixed point, so x
 * >> 8 is the map pixel, and changes meant to outlast the shell, as in placeAt and remove, are
 * also written back into GameCanvas.actorData.
 */
package com.tellelix;

import javax.microedition.lcdui.Graphics;

/**
 * An actor shell of the pool, bound to a scene actor's record in GameCanvas.actorData. The record
 * is 16 shorts: 0 type, 1 spare, 2 load flags, 3 x, 4 y (map pixels, the feet), 5 direction (0
 * left, 1 right), 6 script group (-1 none), 7 layer, 8 HP, 9 status, 10..13 load box (left, top,
 * right, bottom), 14 the type's parameter, 15 attribute bits (hasAttribute). Properties are the
 * record's shorts; bit 0x4000 of a property number marks a type's own one and is dropped.
 * GameCanvas.configA[type] is the type's animation, configB[type] its walk speed and
 * configC[type] the damage of its hits.
 */
public class Actor {
	/** Flag masks carry the top bit as a marker */
	public static final int REMOVED = 0x80000002;

	public static final int VISIBLE = 0x80000008;

	public static final int DEFEATED = 0x80000080;

	/** The actor's own behaviour (the player's keys) runs */
	public static final int CONTROLLED = 0x01000000;

	/** Gravity and the solid tiles hold the actor */
	public static final int PHYSICS = 0x40000000;

	/** A box (left, top, right, bottom) to hand results on */
	public static short[] tmpBox = new short[4];

	/** Frames in which no script runs and the player stands still, after a hit landed (Player) */
	public static int freezeTimer;

	/** The actor the camera follows */
	static Actor cameraOwner;

	/**
	 * Index of the scene record, -1 while unbound; getProperty, setProperty and hasAttribute index
	 * the record by it.
	 */
	public int id = -1;

	/**
	 * Index of this shell in GameCanvas.actors, set back to -1 by unbind.
	 */
	public int slot = -1;

	public int type;

	/** Position of the feet in 8.8 fixed point */
	public int x;

	public int y;

	/** Speed in 8.8 fixed point per frame */
	int speedX;

	int speedY;

	/** -1 left, 1 right */
	int direction = 1;

	public int layer;

	public int flags;

	public int action;

	int frame;

	/** Milliseconds of the animation frame shown */
	private int frameTime;

	/** Set when the action's last frame has been shown */
	boolean actionEnded;

	/**
	 * Index 0 is HP, taken from record short 8 in bind; Player also uses index 1 as MP.
	 */
	public short[] attributes = new short[11];

	/** The frame's body box 0..3, attack box 4..7 (from the feet) and width 8 */
	public short[] frameBox = new short[9];

	/** Milliseconds each animation frame is shown */
	public int frameDelay = 140;

	/** Camera focus: low byte the height above the feet, high byte the look ahead in px */
	public int cameraMode = 40;

	public int scriptGroup = -1;

	public short scriptStart;

	public boolean scriptRunning;

	public byte[][] conditions;

	public byte[][] conducts;

	public byte[] condition;

	public int conditionPos;

	/**
	 * Row of this actor in the running cutscene, -1 if not in it; updateCutscene reads
	 * cutsceneData[cutsceneIndex][cutsceneOrder].
	 */
	public int cutsceneOrder = -1;

	/**
	 * Index of the 9-byte cutscene frame reached; updateCutscene only moves it forward.
	 */
	public int cutsceneFrame;

	/** Walk target of moveTo in fixed point, -1 if none */
	private int targetX = -1;

	/**
	 * Direction (-1 or 1) taken on arrival at targetX.
	 */
	private int targetDirection;

	/** Frames left in which hits do not hurt */
	int hurtTimer;

	public static short[] loadBox(int actorId, short[] out) {
		return GameCanvas.copyActorBox(actorId, out);
	}

	/**
	 * Writes straight into the scene record, so the value outlives this shell and is read again by
	 * the next bind.
	 */
	public static void setData(int actorId, short index, int value) {
		GameCanvas.actorData[GameCanvas.actorOffsets[actorId] + index] = (short) value;
	}

	/** Script direction (0 left, 1 right) to -1 or 1 */
	public static int directionOf(int direction) {
		return direction == 0 ? -1 : 1;
	}

	/** Takes the scene actor's record; refuses a removed actor unless it is being activated */
	public boolean bind(int slot, int actorId, boolean activating) {
		short[] data = GameCanvas.actorData;
		int at = GameCanvas.actorOffsets[actorId];
		// Load-flag bit 2 is the same bit that REMOVED sets in flags and that remove writes back,
		// so a removed actor stays out of the pool.
		if ((data[at + 2] & 2) != 0 && !activating) {
			return false;
		}
		// The special type needs its own shell, which takes this one's place in the pool.
		if ((data[at] == SpecialActor.TYPE) != this instanceof SpecialActor) {
			Actor shell = data[at] == SpecialActor.TYPE ? (Actor) new SpecialActor() : new BasicActor();
			GameCanvas.actors[slot] = shell;
			// The new shell binds itself and its result is returned; this shell is no longer in
			// the pool.
			return shell.bind(slot, actorId, activating);
		}
		this.slot = slot;
		id = actorId;
		type = data[at];
		// Record pixels become 8.8 fixed point: 100 becomes 25600.
		x = data[at + 3] << 8;
		y = data[at + 4] << 8;
		direction = directionOf(data[at + 5]);
		scriptGroup = data[at + 6];
		layer = data[at + 7];
		// A fresh array, so values of the shell's previous actor do not carry over.
		attributes = new short[11];
		attributes[0] = data[at + 8];
		// Only the low byte of the load flags is kept and PHYSICS is always added, so every bound
		// actor falls and meets walls.
		flags = data[at + 2] & 0xff | PHYSICS;
		changeStatus(data[at + 9]);
		conditions = null;
		conducts = null;
		scriptStart = 0;
		scriptRunning = false;
		cutsceneOrder = -1;
		targetX = -1;
		speedX = 0;
		speedY = 0;
		hurtTimer = 0;
		// Starts the new actor's stand action at its first frame with the timing reset.
		setAction(0);
		return true;
	}

	/** Refused while the actor's script runs or its cutscene plays, so that they keep it */
	public boolean unbind() {
		if (scriptRunning || GameCanvas.cutsceneIndex >= 0 && (cutsceneOrder >= 0 || this == GameCanvas.cutsceneActor)) {
			return false;
		}
		// Dropping the camera link keeps update and placeAt from focusing on a shell that has left
		// the pool.
		if (cameraOwner == this) {
			cameraOwner = null;
		}
		slot = -1;
		return true;
	}

	/** Gets the scripts, and an actor of type 1 starts its cutscene */
	public void activate() {
		GameCanvas.setActorScripts(this);
		if (type == 1) {
			respawn();
		}
	}

	public void deactivate() {
		stop();
	}

	/** Starts the cutscene that lists this actor of type 1 */
	public void respawn() {
		// cutsceneIndex is overwritten by the search result even when that is negative.
		if ((GameCanvas.cutsceneIndex = GameCanvas.findCutscene(id)) >= 0) {
			GameCanvas.cutsceneActorId = id;
			GameCanvas.cutsceneActor = this;
			GameCanvas.cutsceneStep = -1;
		}
	}

	Animation animation() {
		// configA maps the type to its animation; a null entry makes beginUpdate and paint do
		// nothing.
		return GameCanvas.animations[GameCanvas.configA[type]];
	}

	/** Advances the animation and takes the frame's boxes */
	public void beginUpdate() {
		Animation anim = animation();
		if (anim == null) {
			return;
		}
		short[] frames = anim.actions[action];
		// Each call adds 70 ms and shows a new frame for every frameDelay passed: with 140 the
		// frame changes every second call, and a delay under 70 advances several frames at once.
		for (frameTime += 70; frameTime >= frameDelay; frameTime -= frameDelay) {
			// Wrapping to frame 0 marks the action ended; the flag stays set until setAction, so a
			// looping action still reports that it played once.
			if (++frame >= frames.length) {
				frame = 0;
				actionEnded = true;
			}
		}
		// Shorts 6..13 of the frame, the body and attack boxes, go to frameBox 0..7.
		System.arraycopy(anim.frames, frames[frame] * Animation.FRAME_SIZE + 6, frameBox, 0, 8);
		frameBox[8] = anim.frames[frames[frame] * Animation.FRAME_SIZE + 2];
	}

	/** Runs a script whose conditions hold, walks, falls and keeps the camera if it has it */
	public void update() {
		// Scripts start here only in game state 4 and never while one is already running.
		if (scriptGroup >= 0 && conditions != null && !scriptRunning && GameCanvas.state == 4) {
			GameCanvas.runActorScript(this);
		}
		// step is configB pixels a frame in fixed point; within one step the actor snaps onto the
		// target, stops and turns. With configB 2 (step 512) and 5 px to go it walks two frames,
		// to 3 px and then 1 px, and snaps on the third.
		if (targetX >= 0) {
			int dx = targetX - x;
			int step = GameCanvas.configB[type] << 8;
			if (Math.abs(dx) <= step) {
				x = targetX;
				stop();
				direction = targetDirection;
			} else {
				direction = dx < 0 ? -1 : 1;
				speedX = direction * step;
				setAction(ActionTable.ids[this == GameCanvas.playerActor ? 0 : 1][1]);
			}
		}
		move();
		// state 15 moves the camera by itself
		if (cameraOwner == this && GameCanvas.state != 15) {
			focusCamera();
		}
	}

	/** Applies the speed, gravity and the solid tiles */
	void move() {
		// px is the pixel after the horizontal step; the wall test looks 8 px ahead in the walking
		// direction and one pixel above the feet, so the floor under the actor does not block it.
		int px = x + speedX >> 8;
		int py = y >> 8;
		if (speedX != 0 && !(testFlags(PHYSICS) && TileMap.isSolid(px + (speedX < 0 ? -8 : 8), py - 1))) {
			x += speedX;
		}
		if (testFlags(PHYSICS)) {
			// Gravity adds 384, 1.5 px a frame, every frame, even while standing; landing resets
			// speedY to 0, which onGround relies on.
			speedY += 384;
			int ny = y + speedY >> 8;
			// Only a fall tests the tile at the new feet; a rise passes through solid tiles.
			if (speedY > 0 && TileMap.isSolid(x >> 8, ny)) {
				// Snaps the feet to the top pixel row of the tile hit: ny 37 gives 37 >> 4 = 2,
				// and 2 << 12 is pixel 32 in fixed point.
				y = ny >> 4 << 12;
				speedY = 0;
			} else {
				y += speedY;
			}
		}
	}

	boolean onGround() {
		// Because move snaps the feet into the top row of the solid tile and clears speedY, this
		// holds for a standing actor between frames.
		return TileMap.isSolid(x >> 8, y >> 8) && speedY == 0;
	}

	/**
	 * Frames of 9 bytes in GameCanvas.cutsceneData: short start step, short x, short y (map
	 * pixels), byte action, byte direction (0 left, 1 right), byte visible. Between two frames
	 * the actor moves evenly from one position to the next.
	 */
	public void updateCutscene() {
		byte[] data = GameCanvas.cutsceneData[GameCanvas.cutsceneIndex][cutsceneOrder];
		int step = GameCanvas.cutsceneStep;
		int count = data.length / 9;
		// Moves on to the last frame whose start step has been reached; frames must be in rising
		// start order.
		while (cutsceneFrame + 1 < count && readShort(data, (cutsceneFrame + 1) * 9) <= step) {
			cutsceneFrame++;
		}
		int at = cutsceneFrame * 9;
		int px = readShort(data, at + 2) << 8;
		int py = readShort(data, at + 4) << 8;
		// Between frames the position is interpolated by the steps done: from x 100 at step 10 to
		// x 140 at step 30, step 20 gives 100 + 40 * 10 / 20 = 120 px. The last frame is held.
		if (cutsceneFrame + 1 < count) {
			int start = readShort(data, at);
			int length = readShort(data, at + 9) - start;
			int done = step < start ? 0 : step - start;
			px += ((readShort(data, at + 11) << 8) - px) * done / length;
			py += ((readShort(data, at + 13) << 8) - py) * done / length;
		}
		x = px;
		y = py;
		speedX = 0;
		speedY = 0;
		// Only a change restarts the action, so a frame held over many steps keeps animating.
		if (action != data[at + 6]) {
			setAction(data[at + 6]);
		}
		direction = directionOf(data[at + 7]);
		if (data[at + 8] != 0) {
			setFlags(VISIBLE);
		} else {
			clearFlags(VISIBLE);
		}
		if (cameraOwner == this) {
			focusCamera();
		}
	}

	private static int readShort(byte[] data, int at) {
		return GameCanvas.toShort(data[at], data[at + 1]);
	}

	/** Draws the frame at the map position less the camera, mirrored when facing left */
	public void paint(Graphics g) {
		Animation anim = animation();
		if (anim != null) {
			// Map pixels less the camera give screen pixels.
			anim.paint(g, action, frame, (x >> 8) - GameCanvas.cameraX, (y >> 8) - GameCanvas.cameraY, direction < 0);
		}
	}

	/** Any of the mask's flags set? */
	public boolean testFlags(int mask) {
		// The top marker bit is masked off, so a mask such as REMOVED tests only its low bits.
		return (flags & mask & 0x7fffffff) != 0;
	}

	public void setFlags(int mask) {
		// The marker bit is never stored in flags.
		flags |= mask & 0x7fffffff;
	}

	public void clearFlags(int mask) {
		flags &= ~(mask & 0x7fffffff);
	}

	public boolean hasAttribute(int mask) {
		// Reads record short 15; an unbound actor (id -1) has no attributes.
		return id >= 0 && (getProperty(15) & mask) != 0;
	}

	/** Do the body boxes overlap? */
	public boolean touches(Actor other) {
		// A new array for this box, since the other's box goes into the shared tmpBox.
		short[] box = bodyBox(new short[4]);
		return Util.intersects(box, other.bodyBox(tmpBox));
	}

	/** Does the frame's attack box reach the other's body? */
	boolean hits(Actor other) {
		// A frame whose attack box has equal left and right has no attack and never hits.
		return frameBox[4] != frameBox[6] && Util.intersects(toMap(4, new short[4]), other.bodyBox(tmpBox));
	}

	/** The body box in map pixels */
	short[] bodyBox(short[] out) {
		return toMap(0, out);
	}

	/** Box 0 (body) or 4 (attack) of frameBox in map pixels, mirrored when facing left */
	short[] toMap(int box, short[] out) {
		int px = x >> 8;
		int py = y >> 8;
		// Facing left mirrors the box about the feet: left -6 and right 10 at x 100 give 94..110
		// facing right and 90..106 facing left; top and bottom stay.
		out[0] = (short) (px + (direction < 0 ? -frameBox[box + 2] : frameBox[box]));
		out[2] = (short) (px + (direction < 0 ? -frameBox[box] : frameBox[box + 2]));
		out[1] = (short) (py + frameBox[box + 1]);
		out[3] = (short) (py + frameBox[box + 3]);
		return out;
	}

	/** Property and attribute numbers of the values to keep when the scene is left */
	public byte[][] getSaveData() {
		return new byte[][] { { 3, 4 }, { 0 } };
	}

	public short getProperty(int index) {
		// index & 0x3fff drops the 0x4000 marker of a type's own properties.
		return GameCanvas.actorData[GameCanvas.actorOffsets[id] + (index & 0x3fff)];
	}

	public void setProperty(short index, int value) {
		setData(id, (short) (index & 0x3fff), value);
	}

	/** Status 0 lets the actor's own behaviour run, any other holds it */
	public void changeStatus(short status) {
		// Holding an actor also ends its walk, so it does not keep moving toward a target.
		if (status == 0) {
			setFlags(CONTROLLED);
		} else {
			clearFlags(CONTROLLED);
			stop();
		}
	}

	/** Walks to the fixed point position and then faces the direction */
	public void moveTo(int tx, int ty, int direction, boolean walk) {
		// The target is set in both cases; with walk false the actor is put there at once, and the
		// next update finds dx 0, stops it and turns it.
		targetX = tx;
		targetDirection = directionOf(direction);
		if (!walk) {
			x = tx;
			y = ty;
		}
	}

	/** Map pixels */
	public void setPosition(short px, short py) {
		x = px << 8;
		y = py << 8;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	/** Points the camera at the actor, which then keeps it */
	public void focusCamera() {
		cameraOwner = this;
		// cameraMode's high byte shifts the focus ahead in the facing direction and its low byte
		// lifts it: the default 40 aims 40 px above the feet, Player's 20 << 8 | 40 also 20 px
		// ahead.
		GameCanvas.setCameraFocus((x >> 8) + direction * (cameraMode >> 8), (y >> 8) - (cameraMode & 0xff));
	}

	public void stop() {
		targetX = -1;
		speedX = 0;
		// Only the walk action falls back to standing; attack or hurt actions keep playing.
		if (action == ActionTable.ids[this == GameCanvas.playerActor ? 0 : 1][1]) {
			setAction(0);
		}
	}

	public void setSpeed(int speed) {
		speedX = speed;
	}

	public void setAction(int action) {
		this.action = action;
		// Restarts from frame 0 even for the same action, so callers compare first where a running
		// action must go on.
		frame = 0;
		frameTime = 0;
		actionEnded = false;
	}

	/** Puts the actor at the map pixels, also in its scene record; the camera goes along */
	public void placeAt(int px, int py) {
		setPosition((short) px, (short) py);
		// A pending fall does not carry over to the new place.
		speedY = 0;
		if (cameraOwner == this) {
			focusCamera();
		}
		if (id >= 0) {
			// Also written into the record, so a later bind starts the actor here.
			setData(id, (short) 3, px);
			setData(id, (short) 4, py);
		}
	}

	/** Marks the actor removed in the scene data and frees its shell */
	public void remove(boolean keepShell) {
		setFlags(REMOVED);
		if (id >= 0) {
			// Sets load-flag bit 2, which makes bind refuse the actor unless it is being
			// activated.
			setProperty((short) 2, getProperty(2) | 2);
		}
		if (!keepShell && slot >= 0) {
			// With keepShell the shell stays bound and in the pool; only the flag and the record
			// change.
			GameCanvas.releaseActor(slot);
		}
	}

	/** ox, oy, width, height of the animation's frame */
	public void loadFrameBox(int frame, short[] out) {
		// frame is a frame number of the animation, not an index within an action; the type must
		// have an animation.
		short[] frames = animation().frames;
		int at = frame * Animation.FRAME_SIZE;
		out[0] = frames[at + 4];
		out[1] = frames[at + 5];
		out[2] = frames[at + 2];
		out[3] = frames[at + 3];
	}

	/** Loses HP unless just hurt; at 0 the actor is defeated. False if it was not hurt. */
	boolean hurt(int damage) {
		// A hit lands only outside the hurt timer and before defeat. HP 30 hit for 20 becomes 10;
		// a second 20 gives -10, stored as 0 with DEFEATED set.
		if (hurtTimer > 0 || testFlags(DEFEATED)) {
			return false;
		}
		if ((attributes[0] -= damage) <= 0) {
			attributes[0] = 0;
			setFlags(DEFEATED);
		}
		// Ends a walk; the subclasses then set the hurt timer and the hurt or defeat action.
		stop();
		return true;
	}
}
