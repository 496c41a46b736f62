/*
 * Runs the loading in a thread, calling GameCanvas.advanceLoad until it reports 100 and sleeping 7
 * ms between steps.
 */
package com.tellelix;

/**
 * Loads a scene step by step beside the loading screen. Ten steps every frame time keep step 59
 * (animations) after the first loading frame; the bar waits at 100 for the last step.
 */
public class Loader extends Thread {
	public void run() {
		while (GameCanvas.advanceLoad() < 100) {
			try {
				Thread.sleep(7);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
