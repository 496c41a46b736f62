package com.tellelix;

/** Action numbers of each actor kind's animation: ids[kind][move] */
public class ActionTable {
	/**
	 * Kind 0, the player: stand, walk, run, jump, crouch, slide, attack, dash attack, super move,
	 * hurt, lost. Kind 1, the other actors: stand, walk, attack, hurt, defeated.
	 */
	public static final int[][] ids = { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, { 0, 1, 2, 3, 4 } };
}
