package com.tellelix;

/**
 * Loads a scene step by step beside the loading screen. Ten steps every frame time keep step 59
 * (animations) after the first loading frame, and step 90 (scene data) before the bar is full.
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
