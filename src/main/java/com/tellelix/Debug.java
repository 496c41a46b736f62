/*
 * Holds a debug switch and counters of the actor pool: check and actorActivated print only while
 * enabled, while the counters always count.
 */
package com.tellelix;

/** Consistency checks and counters of the actor pool, printed while enabled */
public class Debug {
	public static boolean enabled = false;

	/** Actors in the active list */
	public static int activeActors;

	/** Actor updates since the start */
	public static int updates;

	public static void check(boolean condition, String message) {
		if (enabled && !condition) {
			log("check failed: " + message);
		}
	}

	public static void log(String message) {
		System.out.println(message);
	}

	public static void actorActivated() {
		activeActors++;
		if (enabled) {
			log(" ++ _active_actors_count " + activeActors);
		}
	}

	public static void actorUpdated() {
		updates++;
	}
}
