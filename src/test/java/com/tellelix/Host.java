/*
 * Test harness that boots the MIDlet in MicroEmulator's headless host, sends it key events, and
 * reads or writes the game's fields by reflection, climbing superclasses for instance members.
 * Every wait runs on real time: key polls Keys.pending back to 0 and then sleeps one frame, frames
 * sleeps 70 ms a frame, and waitFor polls a check every 20 ms for up to 15 s. Game states are bare
 * ints read from GameCanvas.state. newGame, waitPlay, pauseToMenu and toMenu encode the paths
 * between those states, so start must run first.
 */
package com.tellelix;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Displayable;

import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.MutableImage;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host. The game's classes live in the host's MIDlet
 * class loader, so their state is read and set by reflection.
 */
class Host {
	/**
	 * These codes go to the display as they are; digits, '*' and '#' are passed to key as their
	 * char values.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start() throws Exception {
		// Boots the headless host on a 240x320 device, the screen size that Util resets its clip
		// to.
		Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320", "com.tellelix.Midlet" });
		waitFor("the canvas", Host::showsCanvas);
	}

	static boolean showsCanvas() {
		Displayable current = current();
		// Compared by name, since the class lives in the MIDlet's loader and not in the test's.
		return current != null && current.getClass().getName().endsWith("GameCanvas");
	}

	static Displayable current() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		// Null while no MIDlet or display exists, such as just after start or after the MIDlet has
		// ended.
		return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
	}

	static Class<?> type(String name) throws Exception {
		// Looked up in the current MIDlet's loader on each call, so after a restart the running
		// MIDlet's classes are used; true runs their static initialisers.
		return Class.forName("com.tellelix." + name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	static Object get(String cls, String field) throws Exception {
		Field f = type(cls).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static Object field(Object target, String field) throws Exception {
		// getDeclaredField sees only one class's own fields, so the search climbs the superclasses
		// and the nearest declaration wins.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new NoSuchFieldException(field);
	}

	static int getInt(String cls, String field) throws Exception {
		return ((Number) get(cls, field)).intValue();
	}

	static void set(String cls, String field, Object value) throws Exception {
		Field f = type(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Calls a static method whose parameters are all int or boolean */
	static Object call(String cls, String method, Object... args) throws Exception {
		// Matched by name and parameter count only. The first such method that getDeclaredMethods
		// returns is called, and that order is not fixed; reflection unboxes the arguments.
		for (Method m : type(cls).getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Calls the object's method, looked up by name and parameter count in its classes */
	static Object invoke(Object target, String method, Object... args) throws Exception {
		// Same match as call, but made on the target, starting with its own class.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	static int state() throws Exception {
		return getInt("GameCanvas", "state");
	}

	/** Presses and releases the key through the host, as a user would, and waits for its frame */
	static void key(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		// The press and release are sent together. The wait lasts until the game's Keys.pending is
		// back to 0, and one more frame lets the key's effect reach the fields that tests read
		// next.
		waitFor("the key's frame", () -> getInt("Keys", "pending") == 0);
		frames(1);
	}

	static void hold(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	static void release(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	/** The player's field */
	static int player(String field) throws Exception {
		return ((Number) field(get("GameCanvas", "playerActor"), field)).intValue();
	}

	/** Scene actor id's shell, null if it is not active */
	static Object actor(int id) throws Exception {
		short slot = ((short[]) get("GameCanvas", "actorSlot"))[id];
		// actorSlot maps a scene actor id to its index in actors, and holds a negative value while
		// the actor is inactive.
		return slot < 0 ? null : ((Object[]) get("GameCanvas", "actors"))[slot];
	}

	/** Sets a field of an object */
	static void put(Object target, String field, Object value) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				f.set(target, value);
				return;
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new NoSuchFieldException(field);
	}

	/** New game from the main menu, up to its first frames of play */
	static void newGame() throws Exception {
		// Starts from the main menu with the cursor on its first item; state 3 is loading and
		// state 4 is play.
		key(SELECT);
		waitState(3);
		waitPlay();
	}

	static void frames(int count) throws InterruptedException {
		// Sleeps real time, not frames, so a slow machine may have run fewer frames than asked.
		Thread.sleep(70L * count + 20);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// An exception thrown by the check ends the wait at once.
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static void waitState(int state) throws Exception {
		waitFor("state " + state, () -> state() == state);
	}

	/** RGB of the screen pixel */
	static int pixel(int x, int y) throws Exception {
		Field context = Common.class.getDeclaredField("emulatorContext");
		context.setAccessible(true);
		MutableImage screen = ((EmulatorContext) context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent()
				.getDisplayImage();
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off, so the value compares with 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	/** Waits for play and its first frames */
	static void waitPlay() throws Exception {
		waitState(4);
		frames(2);
	}

	/** From play through the pause menu to the main menu */
	static void pauseToMenu() throws Exception {
		// The left soft key opens the pause menu (state 6), and its second item leads to the main
		// menu (state 2).
		key(SOFT_LEFT);
		waitState(6);
		key(DOWN);
		key(SELECT);
		waitState(2);
	}

	/** From the start to the main menu, sound as asked */
	static void toMenu(boolean sound) throws Exception {
		waitState(1);
		// State 1 is the sound question: the left soft key answers yes, the right one no, and
		// SELECT then goes on to the main menu.
		key(sound ? SOFT_LEFT : SOFT_RIGHT);
		key(SELECT);
		waitState(2);
	}
}
