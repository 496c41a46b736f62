/*
 * Runs the whole game on one full-screen canvas: a thread calls repaint about every FRAME_TIME
 * milliseconds, and paint both advances and draws the frame for the current numeric state.
 * setState tears down what the old state held and prepares the new one; state 3 starts a Loader
 * and waits for loadStep to reach 100, which advanceLoad drives through loadNextStep. Scene actors
 * live as raw short records in actorData and are bound on demand to an 80-slot pool of shells
 * linked into an active list and a free list. Scripts read from resources are matched by
 * runActorScript and executed by runScript in state 13, which hands control to the dialog, camera
 * and cutscene states and later resumes. Screen effects are switched with setEffect and painted as
 * overlays by drawGameScene.
 */
package com.tellelix;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static boolean soundOn = false;

	/** Fixed frame length in milliseconds */
	private static final int FRAME_TIME = 70;

	/** Graphics of the current paint call */
	private static Graphics screenGraphics;

	/** Nokia direct graphics of the current paint call */
	private static DirectGraphics directGraphics;

	/** Actor used for the transition effect of state 18 */
	private static BasicActor effectActor;

	private static String[] colorNames = { "red", "yellow" };

	/** HP/MP bar overlay */
	private static Image uiImage = null;

	/** Is the main loop running? */
	private static boolean running;

	/**
	 * Number of the state whose branch paint runs; in this class only the constructor and setState
	 * assign it, and setState assigns it last, after the new state has been prepared.
	 */
	public static int state;

	/** State that was active before the last state change */
	private static int previousState;

	/**
	 * Target of the state change that setState is processing; it is written before the new state
	 * is initialised.
	 */
	private static int pendingState;

	/** Scene loaded before the current one, -1 if none */
	private static int previousScene = -1;

	/**
	 * Index of the current scene; the main menu sets it to -1, a cleared stage increments it, and
	 * the loader uses it to choose map, animations, scripts and actor data.
	 */
	private static int sceneNumber = 0;

	/**
	 * Logo, title and main menu image; it is loaded when entering states 0, 1 or 2 if missing and
	 * dropped when leaving states 0 or 1.
	 */
	private static Image backgroundImage;

	/**
	 * Frames counted since the last setState; the logo state uses it to time loading the progress
	 * record and moving on.
	 */
	private static int frameCounter;

	public static boolean soundEnabled;

	/**
	 * Frames spent in state 4 since the last finished load, reset when the loading state
	 * completes.
	 */
	private static int elapsed;

	/**
	 * Player shell; initScene places it in pool slot 0 and keeps an existing instance across
	 * scenes.
	 */
	public static Player playerActor;

	private static int sceneCounter = 0;

	/**
	 * Animations by index, null until loadNextStep or loadAnimation reads them; unloadScene
	 * releases and nulls every loaded entry.
	 */
	public static Animation[] animations;

	/**
	 * configA, configB and configC are parallel tables of configSize bytes, read interleaved by
	 * loadConfig; drawPublicFrame takes configA[34] as an animation index.
	 */
	public static byte[] configC;

	/** Number of actors in the current scene */
	private static int actorCount;

	/** Raw actor data of the current scene */
	public static short[] actorData;

	/** Offset of each actor's data in actorData */
	public static short[] actorOffsets;

	public static byte[] configA;

	public static byte[] configB;

	/** Pool slot of each scene actor, -1 if not active */
	public static short[] actorSlot;

	/** Tile mask covered by each scene actor */
	public static long[] actorMasks;

	/** Linked lists of the actor pool (active and free) */
	public static int[] nextActive = new int[80];

	/**
	 * Backward links matching nextActive, so releaseActor can unlink any slot without walking the
	 * list; -1 ends a list.
	 */
	private static int[] prevActive = new int[80];

	public static int activeHead;

	/**
	 * First slot of the free list, -1 once all 80 shells are bound.
	 */
	private static int freeHead;

	/** Draw order list, sorted by layer */
	private static int[] drawNext = new int[80];

	/**
	 * Head of the layer-sorted draw list; updateActors also uses it to hold the next slot while an
	 * actor updates, and drawActors leaves it at -1 after painting.
	 */
	public static int drawHead;

	/** Pool of actor shells */
	public static Actor[] actors = new Actor[80];

	/**
	 * Passed to TileMap.update so the next update after initScene gets true; updateFrame clears it
	 * after one use.
	 */
	public static boolean cameraReset = true;

	public static boolean sceneReady = true;

	public static byte lastSaveSlot = -1;

	/**
	 * Frames since the last setState; paint increments it at the start of every frame and
	 * tickScene adds one more, and the scrolling texts and timed effects read it.
	 */
	public static int stateTimer;

	/** Sound question shown at start */
	private static final String[][] introTexts = { { "M\u1edf \u00e2m thanh?" } };

	/**
	 * 0 while the sound question is shown, 1 while the title waits for any key.
	 */
	private static int introPhase;

	/**
	 * Counts title frames so the prompt is left out on every ninth one.
	 */
	private static int blinkCounter;

	/** Key sequence that unlocks all levels in the level menu */
	private static int[] keyMasks = { 256, 512, 256, 512 };

	/**
	 * How far the current key sequence has matched keyMasks; a non-matching key resets it to 0.
	 */
	private static int keyIndex;

	private static boolean unlockAll = false;

	/**
	 * Cursor shared by all menus; setState resets it to 0 on every state change.
	 */
	private static int menuCursor;

	/**
	 * Only its length, six, is used, as the item count of the main menu.
	 */
	private static int[] menuMap = { 0, 1, 2, 3, 5, 6 };

	private static String[] pauseMenuItems = { "Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i",
			"Quay tr\u1edf l\u1ea1i menu ch\u00ednh", "Tr\u1ee3 gi\u00fap", "Thi\u1ebft l\u1eadp", "Th\u00f4ng tin",
			"Tho\u00e1t" };

	private static boolean hardMode = false;

	/** 0: new game, 1: continue, 2: scene transport */
	private static byte loadMode;

	/**
	 * Loading bar image with its centred position and size in loadX, loadY, loadW and loadH, set
	 * when entering state 3.
	 */
	private static Image loadingImage = null;

	private static int loadX;

	private static int loadY;

	private static int loadW;

	private static int loadH;

	private static int pageCount;

	/**
	 * Help page shown; drawPagedList wraps it into 0..pageCount-1 and leaving help resets it.
	 */
	private static int pageIndex = 0;

	/** Frames left until the script continues */
	private static int pauseTicks;

	/**
	 * Per-frame camera velocity of state 15 in 8-bit fixed point, set by setState from the
	 * direction to targetX and targetY.
	 */
	private static int camVelX;

	private static int camVelY;

	/**
	 * Camera move target of state 15 in 8-bit fixed point map pixels.
	 */
	private static int targetX;

	private static int targetY;

	/** Camera position in fixed point (8 bit fraction) */
	private static int camFixedX;

	private static int camFixedY;

	/**
	 * The wipe draws a frame wipeMaxW by wipeMaxH with a fill wipeW by wipeH that changes each
	 * frame; the side values pick which limit stops it or marks it done: 0 width at minimum, 1
	 * width at maximum, 2 height below zero, 3 height at maximum.
	 */
	private static int wipeStopSide;

	private static int wipeDoneSide;

	private static int wipeDir;

	private static int wipeMaxH;

	private static int wipeMaxW;

	private static int wipeH;

	private static int wipeW;

	/**
	 * When false, wipeX and wipeY are map coordinates and the camera position is subtracted before
	 * drawing.
	 */
	private static boolean wipeAbsolute;

	private static int wipeX;

	private static int wipeY;

	private static int wipeStepX;

	private static int wipeStepY;

	private static int wipeColor;

	private static boolean wipeActive;

	private static boolean wipeDone;

	/**
	 * Screen shake used by state 18: applyShake alternates the vertical offset sign each frame
	 * until shakeTimer runs out.
	 */
	public static boolean shaking = false;

	public static int shakeTimer = 0;

	public static int shakeOffset = 0;

	/** Point the camera centres on */
	public static int camTargetX = 120;

	private static int camTargetY = 160;

	/**
	 * Top-left corner of the view in map pixels; viewRect is rebuilt from it by
	 * updateCameraPosition.
	 */
	public static int cameraX;

	public static int cameraY;

	/** Visible region of the map: left, top, right, bottom */
	public static short[] viewRect = new short[4];

	/** Maps sprite transform types to Sprite transforms */
	private static int[] rotateMap = { 0, 6, 3, 5, 2, 1, 7, 4 };

	/**
	 * Cutscene being played, -1 when none; cutsceneStep stays -1 until advanceCutscene has run its
	 * first frame for it.
	 */
	public static int cutsceneIndex;

	public static int cutsceneStep;

	/**
	 * Advances by 3 per cutscene step, or by 1 per frame with frameSkip, so the same timing unit
	 * is kept in both modes.
	 */
	public static int cutsceneTimer;

	/**
	 * Cutscene tables from loadCutscenes: per cutscene its length in steps, its actor count, the
	 * actor ids, and per actor 9 bytes for each frame.
	 */
	private static int cutsceneCount;

	private static short[] cutsceneLengths;

	private static byte[] cutsceneSizes;

	private static short[][] cutsceneActors;

	public static byte[][][] cutsceneData;

	/**
	 * Scene actor whose property 16398 selects how advanceCutscene moves the camera; endCutscene
	 * removes it.
	 */
	public static int cutsceneActorId;

	public static Actor cutsceneActor;

	public static String[] cutsceneTexts;

	/**
	 * When true a cutscene advances one step every third call of advanceCutscene instead of every
	 * call.
	 */
	public static boolean frameSkip;

	/**
	 * Step counter of loadNextStep from 0 to 100; state 3 finishes only after it reaches 100.
	 */
	private static int loadStep;

	/**
	 * Value shown by the loading bar, raised by Res.loadSpeed each frame and capped at 100
	 * independently of loadStep.
	 */
	private static int loadProgress;

	/** Number of scenes */
	private static int sceneTotal;

	/**
	 * Byte offset of each scene in scenes.bin, sceneTotal plus one entries.
	 */
	private static int[] sceneOffsets;

	private static int animCount;

	private static int configSize;

	/** Animations needed by each scene, two longs per scene */
	private static long[] animMasks;

	/**
	 * Flags read from the loaded scene record; bits 1, 2 and 4 are tested through hasFlag.
	 */
	private static int sceneFlags;

	/** Actor data copy for restarting a scene */
	private static short[] actorDataCopy = new short[4000];

	/**
	 * Only indexes 18 to 24 are used, holding a copy of savedVars 0 to 6 taken when a scene
	 * finishes loading.
	 */
	private static int[] savedActorVars = new int[25];

	/**
	 * Set when the canvas is hidden in the main menu or during play, cleared again by showNotify.
	 */
	private boolean pausedInMenu = false;

	private boolean pausedInGame = false;

	/** Lines to draw this frame: color, x1, y1, x2, y2 */
	private static int[] effectLines = new int[30];

	/**
	 * Number of five-int entries queued in effectLines; drawGameScene draws them in map
	 * coordinates and counts it back to 0.
	 */
	private static int lineCount;

	private static int flashTick = -1;

	/** Page flip direction */
	private static byte flipDir;

	/** 1: fade in, otherwise fade out */
	private static byte fadeMode;

	/**
	 * Alpha change per frame of the fade, computed by startFade.
	 */
	private static int fadeStep;

	public static int slideIndex;

	/**
	 * Bar animation mode: 0 holds fixed bars, 1 opens from covered, 2 closes, 4 slides bars in, 5
	 * slides them out.
	 */
	private static int slideMode;

	/**
	 * Bar heights in pixels used by modes 0, 1 and 2 as the starting point of the bars.
	 */
	private static int slideTop;

	private static int slideBottom;

	/**
	 * Outer and inner outlines of the blinking border, one pixel apart, covering the 240 by 320
	 * screen.
	 */
	private static int[] polyX1 = { 0, 239, 239, 0 };

	private static int[] polyY1 = { 0, 0, 319, 319 };

	private static int[] polyX2 = { 1, 238, 238, 1 };

	private static int[] polyY2 = { 1, 1, 318, 318 };

	/**
	 * Alpha shared by the blinking border, the white and red flashes and the fade, so effects
	 * running together step the same value.
	 */
	private static int fadeAlpha;

	private static boolean fadeUp = true;

	/** Full screen polygon */
	private static int[] fullX = { 0, 240, 240, 0 };

	private static int[] fullY = { 0, 0, 320, 320 };

	/**
	 * Frames counted at peak alpha before a flash starts fading down.
	 */
	private static int fadeHold;

	/** Effect slots of the current frame */
	private static int[] effectFlags;

	/**
	 * Backing array of effectFlags; setEffect writes it and paint points effectFlags at it every
	 * frame.
	 */
	private static int[] effectSlots = new int[19];

	/**
	 * Indexes 0 to 6 are cleared after each finished load and restored from savedActorVars when a
	 * level is retried.
	 */
	public static int[] savedVars = new int[14];

	/**
	 * Frames left for the blinking red border before setEffect switches it off.
	 */
	private static int effectTimer;

	private static int flashTimer;

	/**
	 * Particle arrays shared by snow and rain; rain uses only the first rainCount entries.
	 */
	private static int particleCount = 120;

	private static int[] particleX = new int[particleCount];

	private static int[] particleY = new int[particleCount];

	private static int[] particleSpeed = new int[particleCount];

	private static int[] particleDrift = new int[particleCount];

	private static byte[] particleType = new byte[particleCount];

	/**
	 * Wind direction and the frames until it changes, shared by snow and rain.
	 */
	private static int windDir;

	private static int windTimer;

	/**
	 * Snow and rain particles are seeded once on their first frame; nothing in this class resets
	 * these flags.
	 */
	private static boolean snowInit = false;

	private static boolean rainInit = false;

	private static boolean windOn = true;

	/**
	 * Rain parameters: base speed, base drift, base wind duration and number of drops.
	 */
	private static int rainBase = 10;

	private static int rainDrift = 3;

	private static int windBase = 20;

	private static int rainCount = 30;

	/** Steps that the text boxes move each frame */
	private static int boxSteps = 1;

	/**
	 * Number of animated boxes in effectParams.
	 */
	private static int effectCount = 4;

	/**
	 * Set once a waiting box has been shown for more than three frames; only then are textLines
	 * drawn over the boxes.
	 */
	private static boolean textPending = false;

	/**
	 * Per box: [0] state, [1] to [4] x, y, width and height, [6] and [7] horizontal and vertical
	 * insets, [8] pulse direction.
	 */
	private static int[][] effectParams = new int[effectCount][9];

	private static int effectTick;

	private static String[] textLines;

	/**
	 * Frames left before the box text closes, -1 when not counting.
	 */
	private static int textTimer = -1;

	/**
	 * Set outside this method when a stage is finished; updateRunning consumes it on the next
	 * frame.
	 */
	public static boolean stageCleared = false;

	/**
	 * Number of levels listed in the level menu, stored as the first byte of the progress record.
	 */
	private static int levelsReached = 1;

	/**
	 * Scene stored as the second byte of the progress record.
	 */
	private static int lastScene = 0;

	/** Argument sizes in bytes of each condition */
	private static final byte[][] condArgSizes = { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 2, 1, 2 }, { 2, 1, 2 },
			{ 2, 1, 2 }, { 2, 1, 2 }, { 2 }, { 1, 1 }, { 1, 1 } };

	/** Argument sizes in bytes of each conduct */
	private static final byte[][] conductArgSizes = { { 2, 1, 1 }, { 2, 2, 2, 1 }, { 1, 2, 2, 1 }, { 2, 2, 2, 1 },
			{ 2 }, { 2, 1 }, { 2, 2, 1 }, { 1, 2, 2 }, { 1, 2, 2 }, { 1, 2, 2 }, { 1, 2, 1, 2, 2 }, { 2, 2, 1, 2 },
			{ 2, 2, 1 }, { 2, 1 }, { 1 }, { 2, 1, 2 }, { 2, 1, 2 }, { 1 }, { 1 }, { 1 }, { 2, 2 }, { 2, 2, 2 },
			{ 1, 2 }, { 2, 2, 2 }, { 2 }, { 2, 2 }, { 2 } };

	/** System variables */
	public static short[] vars = new short[100];

	/**
	 * Task values written by conduct 15 and compared by condition 5.
	 */
	private static short[] taskValues = new short[50];

	/** Scene and actor that first set a task value */
	private static short[] taskTimes = new short[50];

	/**
	 * Script groups below this index come from the base arrays, higher groups from the scene
	 * arrays after subtracting it.
	 */
	private static short baseGroupCount;

	/**
	 * Scripts and texts of level 0, shared by all scenes and loaded once until unloadScene clears
	 * them.
	 */
	private static byte[][][] baseConditions;

	private static byte[][][] baseConducts;

	private static String[] baseTexts;

	private static short[][] baseSigns;

	/**
	 * Scripts and texts of the current scene, replaced on every load.
	 */
	private static byte[][][] sceneConditions;

	private static byte[][][] sceneConducts;

	private static String[] sceneTexts;

	private static short[][] sceneSigns;

	/**
	 * Results of loadSubScripts, handed to loadScriptLevel and cleared right after.
	 */
	private static byte[][] tmpConditions;

	private static byte[][] tmpConducts;

	/** State to return to after a script finished */
	private static byte returnState;

	private static Actor scriptActor;

	/**
	 * Conduct block being executed; its first byte is the number of conducts and the rest is read
	 * through bytePos.
	 */
	private static byte[] scriptBytes;

	/**
	 * opIndex counts conducts executed and bytePos is the read position in scriptBytes; both
	 * survive between frames so a waiting script resumes where it stopped.
	 */
	private static int opIndex;

	private static int bytePos;

	private static int opCount;

	/**
	 * Colours chosen by text sign type 1 through the sign value.
	 */
	private static final int[] textColors = { 16777215, 255, 65280, 16711680, 16777215 };

	/**
	 * Fonts chosen by text sign type 2 through the sign value.
	 */
	private static final Font[] fonts = { Res.menuFont, Res.smallFont, Res.largeFont };

	/** 0: normal, 1: auto advance, 2: choice, 3: narration */
	private static short dialogType;

	/**
	 * Actor id that the dialog speaker is looked up by when entering state 5.
	 */
	private static short dialogNpc;

	/** 0: left frame, otherwise right frame */
	private static short dialogSide;

	/** Frame of the portrait animation, -1 for none */
	private static short dialogPortrait;

	/**
	 * Index into baseTexts or sceneTexts, chosen by the script group of the running actor.
	 */
	private static short dialogTextIndex;

	private static Actor dialogActor;

	private static String dialogString;

	private static int signCount;

	/** Text signs as triples (char index, sign type, value) */
	private static short[] dialogSigns;

	private static int textColor;

	/**
	 * Colour in effect after the last drawn dialog page, so the next page continues with it.
	 */
	private static int lastColor;

	/**
	 * Range of dialog characters on the current page; drawDialogText lowers charEnd when two lines
	 * are full.
	 */
	private static int charStart;

	private static int charEnd;

	/**
	 * Dialog frame boxes with x, y, width and height in entries 1 to 4; box 0 holds the portrait
	 * or options, box 1 the text.
	 */
	private static int[][] dialogBoxes;

	/**
	 * Frames without a key press in an auto-advancing dialog.
	 */
	private static int pressTimer;

	private static int optionCount;

	/**
	 * Selected option of a choice dialog, starting at 1; condition 9 sets it to -1 after matching.
	 */
	private static int selectedOption;

	/**
	 * Start character of each option plus a final entry equal to the text length, so option k
	 * spans optionStarts[k] to optionStarts[k+1].
	 */
	private static int[] optionStarts;

	/**
	 * True when the first text sign is type 6, making the text before it selectable option 0 on
	 * screen.
	 */
	private static boolean firstOptionVisible;

	/**
	 * Offsets of portrait frames, allocated on first use with the frame count of that animation.
	 */
	private static short[][] frameCoordsBox;

	/**
	 * Player position and direction to apply after a scene transport loads, with pendingMove
	 * telling state 3 to resume the script.
	 */
	private static int pendingX;

	private static int pendingY;

	private static int pendingDir;

	private static boolean pendingMove;

	/** Saved actor values, keyed by scene and actor id */
	private static Hashtable saveCache = new Hashtable();

	/**
	 * The byte argument widens before the AND, so only the low eight bits of sceneFlags can be
	 * tested here.
	 */
	public static boolean hasFlag(byte flag) {
		return (sceneFlags & flag) != 0;
	}

	/**
	 * The states start at -1 so that setState(0) records -1 as previous; the thread is started
	 * last, after configuration is read and the logo state prepared.
	 */
	public GameCanvas() {
		TileMap.init();
		running = true;
		pendingState = -1;
		state = -1;
		previousState = -1;
		loadConfig();
		setState(0);
		new Thread(this).start();
	}

	/**
	 * Moves the menu cursor with up and down keys, wrapping around.
	 * 
	 * @return true if moved up
	 */
	private static boolean moveMenuCursor(int itemCount) {
		// Up returns true and down returns false even when it moves; on the main menu with at most
		// one level reached, item 1 is jumped over in both directions, e.g. down from 0 goes to 2
		// and up from 2 goes to 0.
		if (Keys.isPressed(5)) {
			if (state == 2 && levelsReached <= 1 && menuCursor == 2) {
				menuCursor--;
			}
			menuCursor = menuCursor == 0 ? itemCount - 1 : menuCursor - 1;
			return true;
		}
		if (Keys.isPressed(10)) {
			if (state == 2 && levelsReached <= 1 && menuCursor == 0) {
				menuCursor++;
			}
			menuCursor = menuCursor == itemCount - 1 ? 0 : menuCursor + 1;
		}
		return false;
	}

	private static void drawOptionsMenu(Graphics g) {
		clearScreen(g, 0);
		// The selected row uses the highlight colour 16737677 and the other row grey; rows are 20
		// pixels apart with anchor 33, HCENTER plus BOTTOM.
		if (menuCursor == 0) {
			drawText("Kh\u00f3 c\u00e0i \u0111\u1eb7t:" + (hardMode ? "Kh\u00f3" : "T\u1ed5ng"), 120, 160, 16737677,
					16777215, 33);
			drawText("\u00c2m thanh c\u00e0i \u0111\u1eb7t:" + (soundEnabled ? "Th\u00f4ng tin" : "\u0110\u00f3ng"), 120,
					180, 8421504, 16777215, 33);
		}
		if (menuCursor == 1) {
			drawText("Kh\u00f3 c\u00e0i \u0111\u1eb7t:" + (hardMode ? "Kh\u00f3" : "T\u1ed5ng"), 120, 160, 8421504,
					16777215, 33);
			drawText("\u00c2m thanh c\u00e0i \u0111\u1eb7t:" + (soundEnabled ? "Th\u00f4ng tin" : "\u0110\u00f3ng"), 120,
					180, 16737677, 16777215, 33);
		}
		drawBorderBars(g, 20);
		drawFooter(Res.softKeys[0], Res.softKeys[1]);
	}

	/** Level selection menu, also handles its keys */
	private static void drawLevelMenu(Graphics g) {
		// Rows start at y 80 and are 20 pixels apart; with unlockAll the list shows sceneTotal - 1
		// levels, e.g. sceneTotal 6 gives five rows, otherwise levelsReached rows. Keys are
		// handled after drawing in the same call.
		clearScreen(g, 0);
		int count = levelsReached;
		if (unlockAll) {
			count = sceneTotal - 1;
		}
		for (int i = 0; i < count; i++) {
			if (menuCursor == i) {
				drawText("\u0111i\u1ec3m" + (i + 1), 120, 80 + i * 20, 65280, 16777215, 33);
			} else {
				drawText("\u0111i\u1ec3m" + (i + 1), 120, 80 + i * 20, 0, 16777215, 33);
			}
		}
		moveMenuCursor(count);
		// 20480 combines the 4096 and 16384 key bits, so either key selects.
		if (Keys.isPressed(20480)) {
			sceneNumber = menuCursor;
			previousState = 17;
			setState(3);
		} else if (Keys.isPressed(8192)) {
			menuCursor = 0;
			setState(2);
		}
		drawFooter(Res.softKeys[0], Res.softKeys[1]);
	}

	private static void updateRunning() {
		frameCounter++;
		// Captured before updateFrame, so skipping and pausing use whether a cutscene was running
		// at the start of the frame.
		boolean inCutscene = cutsceneIndex >= 0;
		updateFrame();
		if (cutsceneActor != null && cutsceneActor.getProperty(16398) == 0 && inCutscene && Keys.isPressed(4096)) {
			// skip the rest of the cutscene
			while (cutsceneIndex >= 0 && cutsceneStep >= 0) {
				updateFrame();
			}
		}
		// The pause key opens the menu only if no cutscene ran before or after this frame's
		// update.
		if (!inCutscene && cutsceneIndex == -1 && Keys.isPressed(4096)) {
			setState(6);
		}
		if (stageCleared) {
			stageCleared = false;
			// After the last scene, lastScene goes back to 0 and the ending text is shown. Otherwise
			// the next scene loads and levelsReached grows so that the level menu lists it.
			if (++sceneNumber == sceneTotal) {
				if (levelsReached < sceneTotal) {
					levelsReached = sceneTotal;
				}
				lastScene = 0;
				setState(7);
			} else {
				lastScene = sceneNumber;
				if (levelsReached < sceneNumber + 1) {
					levelsReached = sceneNumber + 1;
				}
				setState(3);
			}
			saveProgress(true);
		}
	}

	private static void drawGameScene(Graphics g) {
		// Draws map, actors, status bars and queued lines, then each enabled effect in a fixed
		// order, so later effects cover earlier ones; the wipe is drawn last.
		clearScreen(g, 0);
		TileMap.draw(screenGraphics, cameraX, cameraY);
		drawActors(g);
		// HP and MP bars
		g.setColor(8421504);
		g.fillRect(29, 16, 66, 7);
		g.fillRect(31, 26, 48, 7);
		// Bar widths scale attribute 0 from 100 to 66 pixels and attribute 1 from 90 to 48 pixels,
		// e.g. attribute 0 of 50 fills 33 pixels.
		g.setColor(13107200);
		g.fillRect(29, 16, playerActor.attributes[0] * 66 / 100, 7);
		g.setColor(41973);
		g.fillRect(31, 26, playerActor.attributes[1] * 48 / 90, 7);
		// Anchor 20 is TOP plus LEFT in MIDP Graphics, so the overlay's top-left sits at (0, 5).
		g.drawImage(uiImage, 0, 5, 20);
		while (lineCount > 0) {
			lineCount--;
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.setColor(effectLines[lineCount * 5]);
			screenGraphics.drawLine(effectLines[lineCount * 5 + 1] - cameraX, effectLines[lineCount * 5 + 2] - cameraY,
					effectLines[lineCount * 5 + 3] - cameraX, effectLines[lineCount * 5 + 4] - cameraY);
		}
		if (flashTimer > 0) {
			flashTimer--;
		}
		// blinking red border
		if (effectFlags[0] > 0) {
			// Returning here when the timer runs out skips every later effect and the wipe for
			// this frame.
			if (--effectTimer == 0) {
				setEffect(0, 0);
				return;
			}
			// The border only starts after 12 frames of the state; alpha moves by 51, so it takes
			// 5 frames to go between 0 and 255 before reversing.
			if (stateTimer >= 12) {
				if (fadeUp) {
					fadeAlpha += 51;
				} else {
					fadeAlpha -= 51;
				}
				if (fadeAlpha == 255 || fadeAlpha == 0) {
					fadeUp = !fadeUp;
				}
				int alphaColor = fadeAlpha << 24 | 0xff0000;
				screenGraphics.setClip(0, 0, 240, 320);
				directGraphics.drawPolygon(polyX1, 0, polyY1, 0, 4, alphaColor);
				directGraphics.drawPolygon(polyX2, 0, polyY2, 0, 4, alphaColor);
			}
		}
		// page flip
		if (effectFlags[2] > 0) {
			flashTick++;
			// The screen is cut into twelve 20-pixel columns, each covered by a bar 2 * flipStep
			// wide; direction 0 starts at 24 pixels, fully black, and narrows to 2, direction 1
			// widens from 0. It relies on stateTimer counting from a recent setState.
			if (stateTimer >= 0 && stateTimer < 12) {
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.setColor(0);
				int flipStep = flipDir == 0 ? 12 - stateTimer : stateTimer;
				for (int i = 0; i < 12; i++) {
					screenGraphics.fillRect(i * 20, 0, flipStep << 1, 320);
				}
			} else {
				setEffect(0, 2);
				flipDir = -1;
			}
		}
		// snow
		if (effectFlags[5] > 0) {
			// On the first snow frame particles are only seeded; nextInt() % 100 ranges from -99
			// to 99, so positions spread up to a screen width either side of the camera until the
			// wrap below pulls them in.
			Random rand = new Random();
			if (!snowInit) {
				for (int i = 0; i < particleCount; i++) {
					particleX[i] = rand.nextInt() % 100 * 240 / 100 + cameraX;
					particleY[i] = rand.nextInt() % 100 * 320 / 100 + cameraY;
					particleDrift[i] = rand.nextInt() % 2;
					particleType[i] = (byte) (rand.nextInt() % 2);
				}
				snowInit = true;
			} else {
				g.setColor(255, 255, 255);
				if (windOn) {
					if (windTimer > 1) {
						windTimer--;
					} else {
						// windTimer gets 13 to 27 frames with windBase 20, and windDir is redrawn
						// until it is -1 or 1.
						windTimer = windBase + rand.nextInt() % 8;
						windDir = rand.nextInt() % 2;
						while (windDir == 0) {
							windDir = rand.nextInt() % 2;
						}
					}
				}
				for (int i = 0; i < particleCount; i++) {
					if (windOn) {
						particleX[i] += particleDrift[i];
						particleY[i]++;
						// Wrapping relative to the camera keeps every flake inside the 240 by 320
						// view; this needs the flake within one screen to the left or above, which
						// the one-pixel moves keep.
						particleX[i] = (particleX[i] - cameraX + 240) % 240 + cameraX;
						particleY[i] = (particleY[i] - cameraY + 320) % 320 + cameraY;
						if (windTimer <= 1) {
							// nextInt() % 10 is below -6 for -9, -8 and -7, so at a wind change
							// about 3 in 19 flakes pick their own direction and the rest follow
							// windDir.
							if (rand.nextInt() % 10 < -6) {
								particleDrift[i] = rand.nextInt() % 2;
								while (particleDrift[i] == 0) {
									particleDrift[i] = rand.nextInt() % 2;
								}
							} else {
								particleDrift[i] = windDir;
							}
						}
					}
					if (particleType[i] != 0) {
						g.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX,
								particleY[i] - cameraY);
					} else {
						g.drawRect(particleX[i] - cameraX, particleY[i] - cameraY, 1, 1);
					}
				}
			}
		}
		if (effectFlags[6] > 0) {
			drawRain(g);
		}
		// white flash
		if (effectFlags[7] > 0) {
			// White flash: alpha rises by 21, reaching the 255 cap in 13 frames, holds for 6
			// frames, then falls by 17 until 0 and switches itself off.
			if (fadeUp) {
				fadeAlpha += 21;
			} else {
				fadeAlpha -= 17;
			}
			if (fadeAlpha >= 255) {
				fadeAlpha = 255;
				if (++fadeHold > 5) {
					fadeUp = false;
					fadeHold = 0;
				}
			}
			if (fadeAlpha <= 0) {
				fadeUp = true;
				fadeAlpha = 0;
				setEffect(0, 7);
			}
			int alphaColor = fadeAlpha << 24 | 0xffffff;
			screenGraphics.setClip(0, 0, 240, 320);
			directGraphics.fillPolygon(fullX, 0, fullY, 0, 4, alphaColor);
		}
		// red flash
		if (effectFlags[11] > 0) {
			// Red flash: alpha rises by 21 to a cap of 63 in 3 frames, holds for 3 frames, then
			// falls by 21 and switches itself off.
			if (fadeUp) {
				fadeAlpha += 21;
			} else {
				fadeAlpha -= 21;
			}
			if (fadeAlpha >= 63) {
				fadeAlpha = 63;
				if (++fadeHold > 2) {
					fadeUp = false;
					fadeHold = 0;
				}
			}
			if (fadeAlpha <= 0) {
				fadeUp = true;
				fadeAlpha = 0;
				setEffect(0, 11);
			}
			int alphaColor = fadeAlpha << 24 | 0xff0000;
			screenGraphics.setClip(0, 0, 240, 320);
			directGraphics.fillPolygon(fullX, 0, fullY, 0, 4, alphaColor);
		}
		// black bars at top and bottom
		if (effectFlags[8] > 0) {
			// Modes 1 and 5 count slideIndex down from 11 and switch the bars off at 0; mode 4
			// counts up to 11 and then becomes mode 0; mode 2 keeps counting but is drawn capped
			// at 11.
			if (slideMode == 1) {
				if (--slideIndex < 0) {
					slideIndex = 0;
					startTransition(3);
				}
			} else if (slideMode == 2) {
				slideIndex++;
			} else if (slideMode == 4) {
				if (++slideIndex > 11) {
					slideIndex = 11;
					startTransition(0);
				}
			} else if (slideMode == 5) {
				if (--slideIndex < 0) {
					slideIndex = 0;
					startTransition(3);
				}
			} else if (slideMode == 0) {
				slideIndex = 0;
			}
			int step = 0;
			int top;
			int bottom;
			if (slideMode != 2 && slideMode != 1 && slideMode != 0) {
				if (slideMode != 4 && slideMode != 5) {
					bottom = 0;
					top = 0;
				} else {
					// Modes 4 and 5 scale the bars from 0 up to 64 pixels at the top and 32 at the
					// bottom, the same heights that mode 0 then holds.
					step = slideIndex;
					top = (step << 6) / 11;
					bottom = (step << 5) / 11;
				}
			} else {
				// Modes 0 to 2 interpolate from slideTop and slideBottom towards 161 pixels; e.g.
				// slideTop 64 at step 11 gives 64 + 11 * 97 / 11 = 161, so both bars together
				// cover the screen.
				step = slideIndex > 11 ? 11 : slideIndex;
				top = slideTop + step * (160 - slideTop + 1) / 11;
				bottom = slideBottom + step * (160 - slideBottom + 1) / 11;
			}
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, top);
			screenGraphics.fillRect(0, 320 - bottom, 240, bottom);
			// The highlight lines along the inner edges are left out once the bars are fully
			// closed.
			if (step != 11) {
				screenGraphics.setColor(4276545);
				screenGraphics.drawLine(0, top, 240, top);
				screenGraphics.drawLine(0, 320 - bottom - 1, 240, 320 - bottom - 1);
				screenGraphics.setColor(6974058);
				screenGraphics.drawLine(0, top + 1, 240, top + 1);
				screenGraphics.drawLine(0, 320 - bottom - 2, 240, 320 - bottom - 2);
			}
		}
		// text boxes
		if (effectFlags[9] > 0) {
			drawAnimBoxes(g);
			if (textPending) {
				// Anchor 17 is TOP plus HCENTER; with x 0 the lines are centred on the left edge.
				drawTextLines(textLines, 0, 4, 65280, 0, 17);
				if (textTimer == -1) {
					// The text stays for 50 frames after the boxes have opened, then the boxes
					// close and the effect switches off.
					textTimer = 50;
				}
				if (textTimer > 0) {
					textTimer--;
				} else {
					closeAnimBoxes();
					textTimer = -1;
					setEffect(0, 9);
				}
			}
		}
		// fade in and out
		if (effectFlags[10] > 0) {
			// A fade-in raises alpha to 255 and stays on; a fade-out lowers it to 0 and switches
			// the effect off.
			if (fadeMode == 1) {
				if ((fadeAlpha += fadeStep) >= 255) {
					fadeAlpha = 255;
				}
			} else if ((fadeAlpha -= fadeStep) <= 0) {
				fadeAlpha = 0;
				setEffect(0, 10);
			}
			// Alpha goes into the top byte of a black ARGB colour for the DirectGraphics polygon.
			int alphaColor = fadeAlpha << 24;
			screenGraphics.setClip(0, 0, 240, 320);
			directGraphics.fillPolygon(fullX, 0, fullY, 0, 4, alphaColor);
		}
		drawWipe(g);
	}

	/** Sorts the visible actors by layer and draws them */
	private static void drawActors(Graphics g) {
		// Rebuilds the draw list from scratch each frame by insertion: a slot goes before the
		// first entry whose layer is not lower, so lower layers paint first and of equal layers
		// the later-inserted one paints first. Negative layers and invisible actors are skipped.
		int head = -1;
		for (int slot = activeHead; slot >= 0; slot = nextActive[slot]) {
			int layer;
			if ((layer = actors[slot].layer) >= 0 && actors[slot].testFlags(Actor.VISIBLE)) {
				int next = head;
				int prev = -1;
				for (; next >= 0 && actors[next].layer < layer; next = drawNext[next]) {
					prev = next;
				}
				if (prev < 0) {
					head = slot;
				} else {
					drawNext[prev] = slot;
				}
				drawNext[slot] = next;
			}
		}
		drawHead = head;
		// Painting consumes drawHead, leaving it at -1.
		while (drawHead >= 0) {
			actors[drawHead].paint(g);
			drawHead = drawNext[drawHead];
		}
	}

	private static void drawScene(Graphics g) {
		drawGameScene(g);
	}

	private static final void updatePauseMenu() {
		// The choices mirror the main menu for help, options, about and quit; returning to the
		// main menu first frees the scene data.
		moveMenuCursor(pauseMenuItems.length);
		if (Keys.isPressed(20480)) {
			stateTimer = -1;
			switch (menuCursor) {
				case 0:
					setState(4);
					return;
				case 1:
					unloadScene(true);
					setState(2);
					return;
				case 2:
					setState(9);
					return;
				case 3:
					setState(11);
					return;
				case 4:
					setState(10);
					return;
				case 5:
					setState(12);
					break;
				default:
					break;
			}
		}
	}

	private static final void drawPauseMenu(Graphics g) {
		// All items are drawn grey first and the selected one is redrawn green on top.
		clearScreen(g, 0);
		String selected = pauseMenuItems[menuCursor];
		for (int i = 0; i < pauseMenuItems.length; i++) {
			drawText(pauseMenuItems[i], 120, 80 + i * 20, 8421504, 0, 33);
		}
		drawText(selected, 120, 80 + 20 * menuCursor, 65280, 0, 33);
		drawBorderBars(g, 28);
		drawFooter(Res.softKeys[0], "");
	}

	/** Scrolling end text */
	private static final void drawStoryText(Graphics g) {
		// The text rises 2 pixels per frame from the bottom edge; with 10 lines the end test
		// passes at stateTimer 250, when (500 - 320) reaches 180, and the main menu returns.
		clearScreen(g, 0);
		if (textLines != null) {
			drawTextLines(textLines, 120, 320 - (stateTimer << 1), 126, 16777215, 33);
		}
		if ((stateTimer << 1) - 320 >= textLines.length * 20 - 20) {
			setState(2);
		}
		drawBorderBars(g, 20);
	}

	public static final void setupWipeStub(boolean enable) {}

	/**
	 * Retrying restores the scene as it was when loading finished: actor records from
	 * actorDataCopy, savedVars 0 to 6 from savedActorVars, cleared vars 19 to 29, a rebuilt pool
	 * and initScene.
	 */
	private static final void updateGameContinue() {
		if (Keys.isPressed(4096)) {
			setState(4);
			initActorPool();
			for (int i = 19; i < 30; i++) {
				vars[i] = 0;
			}
			System.arraycopy(actorDataCopy, 0, actorData, 0, actorData.length);
			for (int i = 18; i < savedActorVars.length; i++) {
				savedVars[i - 18] = savedActorVars[i];
			}
			initScene();
			return;
		}
		if (Keys.isPressed(8192)) {
			unloadScene(true);
			setState(2);
		}
	}

	private static final void drawGameContinue(Graphics g) {
		clearScreen(g, 0);
		drawBorderBars(g, 28);
		if (textLines != null) {
			drawTextLines(textLines, 120, 160, 8421504, 0, 33);
		}
		drawFooter(Res.softKeys[0], Res.softKeys[1]);
	}

	/**
	 * Resetting stateTimer makes the credits start again from the bottom once the last line has
	 * scrolled 320 pixels past the top of the screen.
	 */
	private static final void drawCredits(Graphics g) {
		clearScreen(g, 0);
		if (textLines != null) {
			drawTextLines(textLines, 120, 320 - (stateTimer << 1), 16711935, 0, 33);
		}
		if ((stateTimer << 1) - 320 >= textLines.length * 20) {
			stateTimer = 0;
		}
		drawBorderBars(g, 20);
		drawFooter("", Res.softKeys[1]);
	}

	/**
	 * Anchors 20 and 24 are TOP with LEFT and RIGHT, so the labels sit in the bottom-left and
	 * bottom-right corners one line above the screen edge.
	 */
	private static void drawFooter(String leftSoftKey, String rightSoftKey) {
		drawText(leftSoftKey, 0, 320 - Res.lineHeight, 16777215, 0, 20);
		drawText(rightSoftKey, 240, 320 - Res.lineHeight, 16777215, 0, 24);
	}

	private static void clearBand(Graphics g, int x, int y, int height) {
		// The x argument is not read; the band is always full width, and the clip is restored to
		// the whole screen afterwards.
		g.setClip(0, y, 240, height);
		g.setColor(0);
		g.fillRect(0, y, 240, height);
		g.setClip(0, 0, 240, 320);
	}

	private static void drawBorderBars(Graphics g, int height) {
		// Clears a band of the given height at the top and bottom and edges each with three
		// one-pixel lines of different colours.
		clearBand(g, 0, 0, height);
		g.setColor(11387335);
		g.drawLine(0, height + 2, 240, height + 2);
		g.setColor(12897486);
		g.drawLine(0, height + 1, 240, height + 1);
		g.setColor(14279397);
		g.drawLine(0, height, 240, height);
		clearBand(g, 0, 320 - height, height);
		g.setColor(11387335);
		g.drawLine(0, 320 - height, 240, 320 - height);
		g.setColor(12897486);
		g.drawLine(0, 320 - height - 1, 240, 320 - height - 1);
		g.setColor(14279397);
		g.drawLine(0, 320 - height - 2, 240, 320 - height - 2);
	}

	/** Help text, ten lines per page */
	private static void drawPagedList(Graphics g) {
		clearScreen(g, 0);
		drawBorderBars(g, 20);
		// pageCount rounds up, e.g. 23 lines give 3 pages; an out-of-range index wraps, so -1
		// becomes (-1 + 3) % 3 = 2.
		pageCount = (textLines.length - 1) / 10 + 1;
		if (pageIndex >= pageCount || pageIndex < 0) {
			pageIndex = (pageIndex + pageCount) % pageCount;
		}
		int first = pageIndex * 10;
		g.setColor(15790335);
		for (int i = 0; i < 10 && first + i < textLines.length; i++) {
			drawText(textLines[first + i], 120, 60 + Res.lineHeight * i, 16711935, 0, 33);
		}
		// The arrows only appear where a previous or next page exists.
		if (pageIndex != 0) {
			g.drawString("<<", 105, 295, 33);
		}
		if (pageIndex != pageCount - 1) {
			g.drawString(">>", 135, 295, 33);
		}
		drawFooter("", Res.softKeys[1]);
	}

	private static void drawQuitConfirm(Graphics g) {
		clearScreen(g, 0);
		drawText("Tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i?", 120, 160, 8421504, 16777215, 33);
		drawBorderBars(g, 20);
		drawFooter(Res.softKeys[0], Res.softKeys[1]);
	}

	/** Activates actors entering the view, releases those leaving it and updates all active actors */
	private static void updateActors() {
		// The cheap block mask test runs first and the exact box test only for actors sharing a
		// map block with the view; bit 4 of the load flags keeps an actor active anywhere.
		long mask = tileMask(viewRect);
		for (int i = actorCount - 1; i >= 0; i--) {
			short loadFlags = actorData[2 + actorOffsets[i]];
			boolean active = (loadFlags & 4) == 4
					|| ((actorMasks[i] & mask) != 0L && Util.intersects(viewRect, Actor.loadBox(i, Actor.tmpBox)));
			short slot = actorSlot[i];
			if (active) {
				Actor actor;
				// An exception in activate is printed so one failing actor does not stop the
				// frame.
				if (slot < 0 && (actor = spawnActor(i, false)) != null) {
					try {
						actor.activate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Actor actor;
				if (slot >= 0 && (actor = releaseActor(slot)) != null) {
					actor.deactivate();
				}
				// 0x42 tests bits 2 and 64 together; when both are set, bit 2 is cleared in the
				// record of an actor that leaves the view.
				if ((loadFlags & 0x42) == 66) {
					Actor.setData(i, (short) 2, loadFlags & ~2);
				}
			}
		}
		boolean inCutscene = cutsceneStep >= 0 && cutsceneIndex >= 0;
		// The next slot is saved in drawHead before the update because an update may release the
		// actor, and releaseActor relinks nextActive[slot] into the free list.
		for (int slot = activeHead; slot >= 0; slot = drawHead) {
			drawHead = nextActive[slot];
			Actor actor = actors[slot];
			actor.beginUpdate();
			// During a cutscene, actors with an order follow their cutscene frames instead of
			// their own logic.
			if (inCutscene && actor.cutsceneOrder >= 0) {
				actor.updateCutscene();
			} else {
				actor.update();
			}
			Debug.actorUpdated();
		}
	}

	private static void tickScene() {
		// Used by state 14: actors and the cutscene advance, and advanceCutscene moves the camera,
		// but the map is not updated as updateFrame would.
		stateTimer++;
		updateActors();
		advanceCutscene();
	}

	private static void drawTickScene(Graphics g) {
		drawGameScene(g);
	}

	/** Runs the conducts of the current script until one has to wait */
	private static void runScript() {
		// Each call executes conducts until one has to wait; a switch break goes on to the next
		// conduct, and break scan leaves with opIndex and bytePos kept so the next state 13 frame
		// resumes. When all conducts are done, the actor's script ends and the state saved by
		// runActorScript returns.
		if (Actor.freezeTimer > 0) {
			return;
		}
		// Conduct 26 delays by time / FRAME_TIME frames, e.g. 1000 ms gives 14 frames.
		if (pauseTicks > 0) {
			pauseTicks--;
			return;
		}
		boolean finished = true;
		scan:
		while (opIndex < opCount) {
			opIndex++;
			byte conductId = scriptBytes[bytePos++];
			switch (conductId) {
				case 0: {
					System.out.println("DEBUG >>\u3000runScript():\u4fee\u6539\u89d2\u8272\u72b6\u6001 conductID="
							+ conductId);
					int target = readConductArg(conductId, 0);
					int status = readConductArg(conductId, 1);
					readConductArg(conductId, 2);
					// Target 0 means the player, any other value the actor running the script.
					if (target == 0) {
						playerActor.changeStatus((short) status);
					} else {
						scriptActor.changeStatus((short) status);
					}
					break;
				}
				case 1: {
					System.out.println("DEBUG >>\u3000runScript():\u79fb\u52a8\u89d2\u8272 conductID=" + conductId);
					int roleId = readConductArg(conductId, 0);
					int tileX = readConductArg(conductId, 1);
					int tileY = readConductArg(conductId, 2);
					int direction = readConductArg(conductId, 3);
					// Tile coordinates become the pixel centre of a 16-pixel tile in 8-bit fixed
					// point, e.g. tile 3 gives 56 px, 14336.
					int tx = (tileX << 4) + 8 << 8;
					int ty = (tileY << 4) + 8 << 8;
					Actor role;
					if ((role = getRole(roleId)) != null) {
						role.moveTo(tx, ty, direction, true);
					}
					// consecutive moves run in the same frame
					if (opIndex < opCount && scriptBytes[bytePos] == 1) {
						break;
					}
					finished = false;
					break scan;
				}
				case 2: {
					System.out.println("DEBUG >>\u3000runScript():\u4f20\u9001\u6307\u4ee4 conductID=" + conductId);
					int scene = readConductArg(conductId, 0);
					int tileX = readConductArg(conductId, 1);
					int tileY = readConductArg(conductId, 2);
					short direction = (short) readConductArg(conductId, 3);
					short px = (short) ((tileX << 4) + 8);
					short py = (short) ((tileY << 4) + 8);
					// A transport inside the current scene relocates the player at once and the
					// script goes on; another scene caches actor values, loads it with loadMode 2
					// and re-enters state 13 after loading to run the remaining conducts.
					if (scene == sceneNumber) {
						playerActor.setPosition(px, py);
						playerActor.setDirection(Actor.directionOf(direction));
						playerActor.focusCamera();
						updateCameraPosition(false);
						playerActor.stop();
						playerActor.setSpeed(0);
						playerActor.setAction(ActionTable.ids[0][0]);
						TileMap.update(cameraX, cameraY, true);
						break;
					}
					pendingX = px;
					pendingY = py;
					pendingDir = direction;
					pendingMove = true;
					cacheActorData(sceneNumber);
					loadMode = 2;
					switchToScene(scene);
					finished = false;
					break scan;
				}
				case 3: {
					System.out.println("DEBUG >>\u3000runScript():\u589e\u52a0\u89d2\u8272 conductID=" + conductId);
					int roleId = readConductArg(conductId, 0);
					int tileX = readConductArg(conductId, 1);
					int tileY = readConductArg(conductId, 2);
					int direction = readConductArg(conductId, 3);
					Actor actor;
					// A SpecialActor hands over to state 16 and an actor of type 1 respawns and
					// switches to state 14; other actors are placed visible at the tile centre.
					if ((actor = getActor(roleId)) instanceof SpecialActor) {
						SpecialActor.start((SpecialActor) actor);
						setState(16);
						finished = false;
						break scan;
					}
					if (actor.type == 1) {
						actor.clearFlags(Actor.REMOVED);
						actor.respawn();
						setState(14);
						finished = false;
						break scan;
					}
					int px = (tileX << 4) + 8;
					int py = (tileY << 4) + 8;
					if (actor != null) {
						actor.setFlags(Actor.VISIBLE);
						actor.clearFlags(Actor.REMOVED);
						actor.setPosition((short) px, (short) py);
						actor.setDirection(Actor.directionOf(direction));
						actor.placeAt(px, py);
						if (actor.hasAttribute(2)) {
							actor.stop();
						}
					}
					break;
				}
				case 4: {
					System.out.println("DEBUG >>\u3000runScript():\u5220\u9664\u89d2\u8272 conductID=" + conductId);
					Actor role;
					if ((role = getRole(readConductArg(conductId, 0))) != null) {
						role.remove(false);
					}
					break;
				}
				case 5: {
					System.out.println("DEBUG >>\u3000runScript():\u4fee\u6539\u89d2\u8272\u52a8\u4f5c conductID="
							+ conductId);
					int roleId = readConductArg(conductId, 0);
					int action = readConductArg(conductId, 1);
					Actor role;
					if ((role = getRole(roleId)) != null) {
						role.setAction(action);
					}
					break;
				}
				case 6:
					System.out.println("DEBUG >>\u3000runScript():\u89d2\u8272\u5c5e\u6027 conductID=" + conductId);
					readConductArg(conductId, 0);
					readConductArg(conductId, 1);
					readConductArg(conductId, 2);
					break;
				case 10:
					System.out.println("DEBUG >>\u3000runScript():\u5bf9\u8bdd conductID=" + conductId);
					dialogType = (short) readConductArg(conductId, 0);
					dialogNpc = (short) readConductArg(conductId, 1);
					dialogSide = (short) readConductArg(conductId, 2);
					dialogPortrait = (short) readConductArg(conductId, 3);
					dialogTextIndex = (short) readConductArg(conductId, 4);
					setState(5);
					playerActor.stop();
					playerActor.setSpeed(0);
					playerActor.setAction(ActionTable.ids[0][0]);
					finished = false;
					break scan;
				case 15: {
					System.out.println("DEBUG >>\u3000runScript():\u4efb\u52a1\u72b6\u6001\u503c conductID="
							+ conductId);
					int index = readConductArg(conductId, 0);
					int option = readConductArg(conductId, 1);
					byte value = (byte) readConductArg(conductId, 2);
					boolean add = option == 0;
					// A value of exactly 1 records the scene in the bits above 10 and the actor id
					// below, e.g. scene 2 and actor 5 give 2053.
					if (1 == value) {
						taskTimes[index] = (short) (sceneNumber << 10 | scriptActor.id);
					}
					if (add) {
						taskValues[index] += value;
					} else {
						taskValues[index] = (short) value;
					}
					break;
				}
				case 16: {
					System.out.println("DEBUG >>\u3000runScript():\u7cfb\u7edf\u53d8\u91cf conductID=" + conductId);
					int index = readConductArg(conductId, 0);
					int option = readConductArg(conductId, 1);
					int value = readConductArg(conductId, 2);
					// System variable 8 is not written; the conduct only makes the script yield
					// for one frame.
					if (index == 8) {
						finished = false;
						break scan;
					}
					// Option 0 adds the value, any other option assigns it.
					if (option == 0) {
						vars[index] += value;
					} else {
						vars[index] = (short) value;
					}
					break;
				}
				case 22: {
					int type = readConductArg(conductId, 0);
					int value = readConductArg(conductId, 1);
					System.out.println(">>\u5c4f\u5e55\u63a7\u5236\uff1atype=" + type + ", value=" + value);
					// Type 2 maps values 0 to 4 onto bar transitions 4, 5, 0, 2 and 1, type 3
					// picks the page flip direction, types 4 and 5 fade in or out with the value
					// passed to startFade.
					switch (type) {
						case 2:
							switch (value) {
								case 0:
									startTransition(4);
									break;
								case 1:
									startTransition(5);
									break;
								case 2:
									startTransition(0);
									break;
								case 3:
									startTransition(2);
									break;
								case 4:
									startTransition(1);
									break;
								default:
									break;
							}
							break;
						case 3:
							switch (value) {
								case 0:
									startPageFlip((byte) 0);
									break;
								case 1:
									startPageFlip((byte) 1);
									break;
								default:
									break;
							}
							break;
						case 4:
							startFade((byte) 1, 0, value);
							break;
						case 5:
							startFade((byte) 0, 0, value);
							break;
						default:
							break;
					}
					break;
				}
				case 23: {
					int tileX = readConductArg(conductId, 0);
					int tileY = readConductArg(conductId, 1);
					int speed = readConductArg(conductId, 2);
					System.out.println(">>\u5c4f\u5e55\u79fb\u81f3\u67d0\u70b9\uff1ax=" + tileX + ", y=" + tileY
							+ ", sp=" + speed);
					// The camera then moves in state 15 and comes back to state 13 when it
					// arrives.
					targetX = (tileX << 4) + 8 << 8;
					targetY = (tileY << 4) + 8 << 8;
					setState(15);
					finished = false;
					break scan;
				}
				case 24: {
					int roleId = readConductArg(conductId, 0);
					System.out.println(">>\u8ddf\u968f\u5bf9\u8c61\uff1aroleID=" + roleId);
					Actor follow = getRole(roleId);
					// Unlike conducts 23 and 25, the camera jumps to the followed actor at once
					// and the script continues.
					follow.cameraMode = 1548;
					follow.focusCamera();
					updateCameraPosition(false);
					TileMap.update(cameraX, cameraY, true);
					break;
				}
				case 25: {
					int roleId = readConductArg(conductId, 0);
					int speed = readConductArg(conductId, 1);
					System.out.println(">>\u955c\u5934\u79fb\u81f3\u89d2\u8272\uff1aroleID=" + roleId + ", sp=" + speed);
					Actor role = getRole(roleId);
					// The actor position is already in fixed point, the same unit as targetX.
					targetX = role.x;
					targetY = role.y;
					setState(15);
					finished = false;
					break scan;
				}
				case 26: {
					int time = readConductArg(conductId, 0);
					System.out.println(">>\u6267\u884c\u5ef6\u65f6\uff1apauseTime=" + time);
					pauseTicks = time / FRAME_TIME;
					finished = false;
					break scan;
				}
				default:
					System.out.println("DEBUG >>\u3000runScript(): no match the conduct!");
					break;
			}
		}
		// Reached only when the loop ran out of conducts without break scan.
		if (finished) {
			scriptActor.scriptRunning = false;
			scriptActor = null;
			scriptBytes = null;
			setState(returnState);
		}
	}

	private static void drawScriptScene(Graphics g) {
		drawGameScene(g);
	}

	/** Moves the camera towards the target and ends when close enough */
	private static void updateCamera() {
		// camFixed moves 10 pixels per frame, since setState gave the velocity a length of 2560,
		// 10 << 8; the move ends when the Manhattan distance is under 12800, 50 pixels, and the
		// script resumes.
		camFixedX += camVelX;
		camFixedY += camVelY;
		setCameraFocus(camFixedX >> 8, camFixedY >> 8);
		updateFrame();
		if (Math.abs(camFixedX - targetX) + Math.abs(camFixedY - targetY) < 12800) {
			setState(13);
		}
	}

	private static void drawCameraScene(Graphics g) {
		drawGameScene(g);
	}

	private static void initScene() {
		// Scenes with flag 1 get fresh shells for all 80 slots, with the player shell in slot 0; a
		// Player made earlier is reused.
		if (hasFlag((byte) 1)) {
			for (int i = 0; i < actors.length; i++) {
				actors[i] = new BasicActor();
			}
			if (playerActor == null) {
				playerActor = new Player();
			}
			actors[0] = playerActor;
		}
		initActorPool();
		// Each actor starts unbound and gets the block mask of its load box, which updateActors
		// tests against the view.
		for (int i = 0; i < actorCount; i++) {
			actorSlot[i] = -1;
			Actor.loadBox(i, Actor.tmpBox);
			actorMasks[i] = tileMask(Actor.tmpBox);
		}
		if (hasFlag((byte) 1)) {
			for (int i = 0; i < effectSlots.length; i++) {
				effectSlots[i] = 0;
			}
			// After initActorPool the free list starts at slot 0, so scene actor 0 binds to slot
			// 0, the player shell.
			spawnActor(0, true);
			playerActor.activate();
			startPageFlip((byte) 0);
			playerActor.focusCamera();
			updateCameraPosition(false);
		}
		cameraReset = true;
		slideMode = 0;
		slideIndex = 0;
		// Keys are cleared so a key held during loading does not act in the first frame.
		Keys.clear();
		TileMap.update(cameraX, cameraY, cameraReset);
		System.gc();
	}

	private static void switchToScene(int scene) {
		// previousScene records the outgoing scene before the load starts.
		previousScene = sceneNumber;
		sceneNumber = scene;
		setState(3);
	}

	private static void clearScreen(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
	}

	/** First call stops the main loop, the next one destroys the MIDlet */
	public static void exitGame() {
		if (running) {
			running = false;
			return;
		}
		Midlet.instance.notifyDestroyed();
		Midlet.instance.destroyApp(true);
	}

	public static final void resetWipe() {}

	/**
	 * Only x and y come from the arguments; the frame is fixed at 6 by 35 with a 5 by 34 fill that
	 * shrinks by one pixel of height per frame, so after about 35 frames the height drops below 0
	 * and side 2 both stops and completes it. A second call while one runs returns.
	 */
	public static void setupWipe(boolean absolute, int x, int y, int width, int height, int stepX, int stepY,
			int maxHeight, int maxWidth, int startHeight, int startWidth, int stopSide, int doneSide) {
		if (wipeActive) {
			System.out.println("-------------\u5df2\u7ecf\u6709\u4e00\u4e2a\u69fd\u5b58\u5728\uff01--------------");
			return;
		}
		wipeAbsolute = false;
		wipeX = x;
		wipeY = y;
		wipeStepX = 0;
		wipeStepY = 1;
		wipeMaxH = 35;
		wipeMaxW = 6;
		wipeH = 34;
		wipeW = 5;
		wipeColor = 255;
		wipeActive = true;
		wipeDone = false;
		wipeStopSide = 2;
		wipeDoneSide = 2;
		wipeDir = 1;
	}

	public static boolean isWipeDone() {
		return wipeDone;
	}

	public static void stopWipe() {
		wipeActive = false;
	}

	private static void drawWipe(Graphics g) {
		// Direction 0 grows the fill from one pixel inside the top-left corner; otherwise the fill
		// is anchored to the bottom-right corner of the frame.
		if (!wipeActive) {
			return;
		}
		wipeH += wipeDir == 0 ? wipeStepY : -wipeStepY;
		wipeW += wipeDir == 0 ? wipeStepX : -wipeStepX;
		if (wipeH > wipeMaxH - 1) {
			wipeH = wipeMaxH - 1;
			if (wipeStopSide == 3) {
				wipeActive = false;
			}
			if (wipeDoneSide == 3) {
				wipeDone = true;
			}
		} else if (wipeH < 0) {
			wipeH = 0;
			if (wipeStopSide == 2) {
				wipeActive = false;
			}
			if (wipeDoneSide == 2) {
				wipeDone = true;
			}
		}
		if (wipeW >= wipeMaxW - 1) {
			wipeW = wipeMaxW - 1;
			if (wipeStopSide == 1) {
				wipeActive = false;
			}
			if (wipeDoneSide == 1) {
				wipeDone = true;
			}
		} else if (wipeW <= 0) {
			wipeW = 0;
			if (wipeStopSide == 0) {
				wipeActive = false;
			}
			if (wipeDoneSide == 0) {
				wipeDone = true;
			}
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.drawRect(!wipeAbsolute ? wipeX - cameraX : wipeX, !wipeAbsolute ? wipeY - cameraY : wipeY, wipeMaxW,
				wipeMaxH);
		g.setColor(wipeColor);
		int drawX;
		int drawY;
		if (wipeDir == 0) {
			drawX = wipeX + 1;
			drawY = wipeY + 1;
		} else {
			drawX = wipeX + wipeMaxW - wipeW;
			drawY = wipeY + wipeMaxH - wipeH;
		}
		g.fillRect(!wipeAbsolute ? drawX - cameraX : drawX, !wipeAbsolute ? drawY - cameraY : drawY, wipeW, wipeH);
	}

	private static void applyShake(Graphics g) {
		// The offset flips sign each frame; the post-decrement lets a shakeTimer of n run for n +
		// 1 frames.
		if (shaking) {
			g.translate(0, shakeOffset);
			shakeOffset = -shakeOffset;
			if (shakeTimer-- == 0) {
				shaking = false;
			}
		}
	}

	public final void paint(Graphics graphics) {
		// The graphics objects are stored for the static draw helpers, and keys are sampled once
		// so every check in this frame sees the same state. Each branch updates first and draws
		// only if the state did not change, so a new state is never drawn before its first update.
		screenGraphics = graphics;
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		effectFlags = effectSlots;
		stateTimer++;
		graphics.setFont(Res.menuFont);
		Keys.update();
		if (state == 4) {
			elapsed++;
		}
		switch (state) {
			// logo
			case 0:
				// The progress record is loaded at frame 5, and the logo leaves for the title
				// after about a dozen frames.
				if (frameCounter == 5) {
					try {
						saveProgress(false);
					} catch (Exception e) {}
				}
				if (frameCounter++ > 10) {
					setState(1);
				}
				if (state == 0) {
					clearScreen(graphics, 16777215);
					graphics.drawImage(backgroundImage, 120, 160, 3);
				}
				break;
			// sound question and title
			case 1:
				switch (introPhase) {
					case 0:
						if (Keys.isPressed(4096) || Keys.isPressed(16384)) {
							soundEnabled = true;
							introPhase++;
						} else if (Keys.isPressed(8192)) {
							soundEnabled = false;
							introPhase++;
						}
						break;
					case 1:
						if (Keys.anyPressed()) {
							setState(2);
						}
						break;
					default:
						break;
				}
				if (state == 1) {
					clearScreen(graphics, 0);
					switch (introPhase) {
						case 0: {
							// The lines are centred vertically: (320 - lines * fontHeight) >> 1;
							// anchor 17 is TOP plus HCENTER and 36 and 40 put the answers in the
							// bottom corners.
							int y = 320 - introTexts[introPhase].length * Res.fontHeight >> 1;
							graphics.setColor(16777215);
							for (int i = 0; i < introTexts[introPhase].length; i++) {
								graphics.drawString(introTexts[introPhase][i], 120, y, 17);
								y += Res.fontHeight;
							}
							graphics.setColor(16777215);
							graphics.drawString("C\u00f3", 0, 320, 36);
							graphics.drawString("Ko", 240, 320, 40);
							break;
						}
						case 1:
							graphics.drawImage(backgroundImage, 120, 160, 3);
							if (++blinkCounter % 9 != 0) {
								graphics.setColor(16777215);
								graphics.drawString("Ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", 120, 290,
										65);
							}
							break;
						default:
							break;
					}
				}
				break;
			// main menu
			case 2: {
				// Each key matching keyMasks[keyIndex] advances the sequence; the check reads
				// keyIndex before incrementing it, so the fourth match toggles unlockAll.
				if (Keys.isPressed(keyMasks[keyIndex])) {
					if (keyIndex++ >= 3) {
						unlockAll = !unlockAll;
						keyIndex = 0;
					}
				} else if (Keys.anyPressed()) {
					keyIndex = 0;
				}
				moveMenuCursor(menuMap.length);
				if (Keys.isPressed(20480)) {
					stateTimer = -1;
					switch (menuCursor) {
						case 0:
							// A new game clears all 100 system variables and 50 task values before
							// loading scene 0.
							for (int i = 0; i < 100; i++) {
								vars[i] = 0;
							}
							for (int i = 0; i < 50; i++) {
								taskValues[i] = 0;
							}
							loadMode = 0;
							switchToScene(0);
							break;
						case 1:
							setState(17);
							break;
						case 2:
							setState(9);
							break;
						case 3:
							setState(11);
							break;
						case 4:
							setState(10);
							break;
						case 5:
							setState(12);
							break;
						default:
							break;
					}
				}
				if (state == 2) {
					clearScreen(graphics, 0);
					graphics.drawImage(backgroundImage, 120, 160, 3);
					// Animation 32 is loaded by setState(2) and painted in three layers:
					// background cycle, the item under menuCursor and a two-frame blink.
					animations[32].paint(graphics, 0, stateTimer % 10, 120, 160, false);
					animations[32].paint(graphics, 1, menuCursor, 120, 120, false);
					animations[32].paint(graphics, 2, stateTimer % 2, 120, 120, false);
				}
				break;
			}
			// loading
			case 3:
				previousScene = -1;
				// The bar advances by Res.loadSpeed each frame and waits at 100 until the Loader
				// thread started by setState(3) has done loadStep 100.
				if ((loadProgress = Math.min(loadProgress + Res.loadSpeed, 100)) >= 100 && loadStep >= 100) {
					loadProgress = 0;
					switch (loadMode) {
						case 0:
							initScene();
							setState(4);
							break;
						case 1:
							setState(4);
							break;
						case 2:
							initScene();
							// A transport places the player at the stored position; pendingMove
							// then sends the game back to state 13 to finish the script.
							playerActor.placeAt(pendingX, pendingY);
							playerActor.setDirection(Actor.directionOf(pendingDir));
							loadMode = 0;
							if (pendingMove) {
								pendingMove = false;
								setState(13);
								break;
							}
							setState(4);
							break;
						default:
							break;
					}
					elapsed = 0;
					for (int i = 0; i < 7; i++) {
						savedVars[i] = 0;
					}
					for (int i = 19; i < 30; i++) {
						vars[i] = 0;
					}
					// The loaded state is snapshotted so updateGameContinue can restart the scene
					// from it.
					syncActorsToScene();
					Keys.clear();
					updateCameraPosition(false);
				}
				if (state == 3) {
					clearScreen(graphics, 0);
					int width = loadProgress * loadW / 100;
					graphics.drawImage(loadingImage, loadX, loadY, 0);
					Util.fillAlpha(graphics, loadX + width, loadY, loadW - width, loadH, Integer.MIN_VALUE);
					graphics.setColor(16777215);
					graphics.drawString("\u0110ang t\u1ea3i ..." + loadProgress, 120, 318, 33);
				}
				break;
			// game
			case 4:
				updateRunning();
				if (state == 4) {
					drawScene(graphics);
				}
				break;
			// dialog
			case 5:
				switch (dialogType) {
					case 1:
						// auto advance after a while
						if (Keys.isPressed(16384)) {
							pressTimer = 0;
							break;
						}
						// After 19 frames without input the 0x4000 bit is set in Keys.state, the
						// same value as the 16384 mask tested below.
						if (++pressTimer > 18) {
							pressTimer = 0;
							Keys.state |= 0x4000;
						}
						break;
					case 2:
						if (Keys.isPressed(2)) {
							// Selection wraps between 1 and optionCount - 1, so option 0 is never
							// reached with the keys.
							if (++selectedOption >= optionCount) {
								selectedOption = 1;
							}
							Keys.clear();
							break;
						}
						if (Keys.isPressed(1)) {
							if (--selectedOption <= 0) {
								selectedOption = optionCount - 1;
							}
							Keys.clear();
						}
						break;
					default:
						break;
				}
				if (Keys.isPressed(16384)) {
					// When the whole text has been shown the script resumes; otherwise the next
					// page starts where the last one stopped, in the colour it ended with.
					if (charEnd == dialogString.length()) {
						setState(13);
					} else {
						charStart = charEnd;
						charEnd = dialogString.length();
						textColor = lastColor;
					}
					Keys.clear();
				}
				if (state == 5) {
					drawDialog(graphics);
				}
				break;
			// pause menu
			case 6:
				updatePauseMenu();
				if (state == 6) {
					drawPauseMenu(graphics);
				}
				break;
			// game completed
			case 7:
				if (state == 7) {
					drawStoryText(graphics);
				}
				break;
			// game over
			case 8:
				updateGameContinue();
				if (state == 8) {
					drawGameContinue(graphics);
				}
				break;
			// help
			case 9:
				if (Keys.isPressed(8192)) {
					setState(previousState);
				}
				if (Keys.isPressed(8)) {
					if (pageIndex < pageCount - 1) {
						pageIndex++;
					}
				} else if (Keys.isPressed(4) && pageIndex > 0) {
					pageIndex--;
				}
				if (state == 9) {
					drawPagedList(graphics);
				}
				break;
			// about
			case 10:
				if (Keys.isPressed(8192)) {
					setState(previousState);
				}
				if (state == 10) {
					drawCredits(graphics);
				}
				break;
			// options
			case 11:
				if (Keys.isPressed(8192)) {
					setState(previousState);
				}
				if (Keys.isPressed(4096)) {
					if (menuCursor == 0) {
						hardMode = !hardMode;
					}
					if (menuCursor == 1) {
						soundEnabled = !soundEnabled;
					}
				}
				// The options cursor is clamped to rows 0 and 1 instead of wrapping.
				if (Keys.isPressed(5)) {
					menuCursor--;
					menuCursor = menuCursor <= 0 ? 0 : menuCursor;
				}
				if (Keys.isPressed(10)) {
					menuCursor++;
					menuCursor = menuCursor > 0 ? 1 : menuCursor;
				}
				if (state == 11) {
					drawOptionsMenu(graphics);
				}
				break;
			// quit confirmation
			case 12:
				if (Keys.isPressed(4096)) {
					// The first call only stops the main loop; run then calls exitGame again,
					// which destroys the MIDlet.
					exitGame();
				} else if (Keys.isPressed(8192)) {
					setState(previousState);
				}
				if (state == 12) {
					drawQuitConfirm(graphics);
				}
				break;
			// script
			case 13:
				runScript();
				if (state == 13) {
					drawScriptScene(graphics);
				}
				break;
			// cutscene
			case 14:
				tickScene();
				if (state == 14) {
					drawTickScene(graphics);
				}
				break;
			// camera move
			case 15:
				updateCamera();
				if (state == 15) {
					drawCameraScene(graphics);
				}
				break;
			case 16:
				SpecialActor.render(graphics);
				return;
			// level selection
			case 17:
				if (state == 17) {
					drawLevelMenu(graphics);
				}
				break;
			case 18:
				graphics.setClip(0, 0, 240, 320);
				applyShake(graphics);
				Util.fillAlpha(graphics, 0, 0, 240, 320, Integer.MIN_VALUE);
				effectActor.loadFrameBox(1, Actor.tmpBox);
				// The effect actor is placed relative to the player's frame box in fixed point,
				// shifted 10 and 40 pixels; after 8 frames the game resumes.
				effectActor.x = playerActor.x + (playerActor.frameBox[8] << 8) - (Actor.tmpBox[2] << 8) - 2560;
				effectActor.y = playerActor.y + (playerActor.frameBox[1] << 8) - (Actor.tmpBox[3] << 8) - 10240;
				if (stateTimer == 1) {
					effectActor.setAction(0);
				}
				drawActors(graphics);
				effectActor.beginUpdate();
				effectActor.paint(graphics);
				if (stateTimer > 8) {
					setState(4);
				}
				break;
			default:
				break;
		}
	}

	/** Leaves the current state and initialises the new one */
	public static void setState(int toState) {
		// Leaving the loading state saves the progress record with the scene just loaded. Cleanup
		// uses the state being left, initialisation the state being entered, and the assignment to
		// state comes last so the preparation still sees the old value.
		previousState = state;
		if (state == 3) {
			lastScene = sceneNumber;
			saveProgress(true);
		}
		textLines = null;
		menuCursor = 0;
		switch (previousState) {
			case 0:
				backgroundImage = null;
				break;
			case 1:
				backgroundImage = null;
				break;
			case 2:
				Sound.stop();
				break;
			case 3:
				loadingImage = null;
				break;
			case 5:
				dialogActor = null;
				dialogString = null;
				signCount = 0;
				dialogSigns = null;
				dialogBoxes = null;
				optionStarts = null;
				break;
			case 6:
				menuCursor = 0;
				break;
			case 8:
				textLines = null;
				break;
			case 9:
				textLines = null;
				pageIndex = 0;
				break;
			case 10:
				textLines = null;
				break;
			default:
				break;
		}
		pendingState = toState;
		switch (toState) {
			case 0:
				backgroundImage = Util.loadImage("logo");
				break;
			case 1:
				if (backgroundImage == null) {
					backgroundImage = Util.loadImage("beijing01");
				}
				introPhase = 0;
				blinkCounter = 0;
				break;
			case 2:
				sceneNumber = -1;
				previousScene = -1;
				Keys.clear();
				Sound.play(0, -1);
				if (backgroundImage == null) {
					backgroundImage = Util.loadImage("beijing01");
				}
				loadAnimation(32);
				break;
			case 3:
				loadStep = 0;
				loadProgress = 0;
				// The loading image is centred, e.g. a 200 pixel wide image gets x 20.
				loadW = (loadingImage = Util.loadImage("loading")).getWidth();
				loadH = loadingImage.getHeight();
				loadX = (240 - loadW) / 2;
				loadY = (320 - loadH) / 2;
				new Loader().start();
				break;
			case 4:
				Keys.clear();
				if (uiImage == null) {
					uiImage = Util.loadImage("ui");
				}
				break;
			case 5:
				dialogActor = getRole(dialogNpc);
				// Text and signs come from the base tables for base script groups and from the
				// scene tables otherwise; signs are triples, so signCount is the array length
				// divided by 3.
				if (scriptActor.scriptGroup < baseGroupCount) {
					dialogString = baseTexts[dialogTextIndex];
					dialogSigns = baseSigns[dialogTextIndex];
				} else {
					dialogString = sceneTexts[dialogTextIndex];
					dialogSigns = sceneSigns[dialogTextIndex];
				}
				signCount = dialogSigns.length / 3;
				scriptActor.setSpeed(0);
				playerActor.setSpeed(0);
				charStart = 0;
				charEnd = dialogString.length();
				textColor = 16777215;
				switch (dialogType) {
					case 0:
					case 1:
						dialogBoxes = dialogSide == 0 ? DialogFrame.boxes(0) : DialogFrame.boxes(1);
						break;
					case 2: {
						selectedOption = 1;
						optionCount = 1;
						// Signs of type 0 and 6 start options; e.g. type 0 signs at characters 5
						// and 12 in a 20 character text give optionCount 3 and optionStarts {0, 5,
						// 12, 20}.
						for (int i = 0; i < signCount; i++) {
							if (dialogSigns[i * 3 + 1] == 0 || dialogSigns[i * 3 + 1] == 6) {
								optionCount++;
							}
						}
						(optionStarts = new int[optionCount + 1])[optionCount] = dialogString.length();
						int next = 1;
						for (int i = 0; i < signCount; i++) {
							if (dialogSigns[i * 3 + 1] == 0 || dialogSigns[i * 3 + 1] == 6) {
								optionStarts[next++] = dialogSigns[i * 3];
							}
						}
						firstOptionVisible = dialogSigns[1] == 6;
						int[][] boxes;
						dialogBoxes = new int[(boxes = DialogFrame.boxes(2)).length][5];
						for (int i = 0; i < boxes.length; i++) {
							System.arraycopy(boxes[i], 0, dialogBoxes[i], 0, boxes[i].length);
						}
						// grow the frame upwards for more than two options
						if (optionCount > 2) {
							dialogBoxes[0][2] = boxes[0][2]
									- Res.fontHeight * (optionCount - (firstOptionVisible ? 0 : 1) - 3);
						}
						break;
					}
					case 3:
						dialogBoxes = DialogFrame.boxes(3);
						textColor = 7729884;
						break;
					default:
						break;
				}
				break;
			case 6:
				Keys.clear();
				break;
			case 7:
				Keys.clear();
				if (textLines == null) {
					textLines = wrapText("Leonardo tr\u1edf v\u1ec1 gia \u0111\u00ecnh \u1ea5m \u00e1p c\u1ee7a anh, v\u00e0 anh em c\u1ee7a m\u00ecnh v\u00e0 ng\u01b0\u1eddi gi\u00e1o vi\u00ean y\u00eau qu\u00fd c\u1ee7a m\u00ecnh \u0111\u1ec3 th\u01b0\u1edfng th\u1ee9c chi\u1ebfc b\u00e1nh ngon nh\u1ea5t ... ... | | Trong khi tr\u00f2 ch\u01a1i k\u1ebft th\u00fac, v\u00e0 c\u00e2u chuy\u1ec7n c\u1ee7a ch\u00fang t\u00f4i v\u1eabn ti\u1ebfp t\u1ee5c, c\u00e1c NinJa R\u00f9a s\u1ebd ti\u1ebfp t\u1ee5c ch\u1ed1ng t\u1ed9i ph\u1ea1m v\u00e0 duy tr\u00ec h\u00f2a b\u00ecnh trong th\u00e0nh ph\u1ed1, trong t\u01b0\u01a1ng lai v\u00e0 ch\u00fang t\u00f4i s\u1ebd l\u00e0m vi\u1ec7c \u0111\u1ec3 \u0111\u00e1p \u1ee9ng Teenage Mutant Ninja Turtles. C\u1ea3m \u01a1n b\u1ea1n \u0111\u00e3 ch\u01a1i tr\u00f2 ch\u01a1i n\u00e0y, \u0111\u00e2y l\u00e0 ph\u1ea7n th\u01b0\u1edfng l\u1edbn nh\u1ea5t cho ch\u00fang t\u00f4i, l\u00e0m vui l\u00f2ng mong \u0111\u1ee3i t\u00e1c ph\u1ea9m m\u1edbi!",
							Res.textFont, 160);
				}
				System.out.println("Debug >> initGamePass()");
				break;
			case 8:
				System.out.println("game continue");
				Keys.clear();
				if (textLines == null) {
					textLines = wrapText("B\u1ea1n \u0111\u00e3 ch\u1ebft, | c\u00f3 n\u00ean ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i?",
							Res.textFont, 230);
				}
				break;
			case 9:
				if (textLines == null) {
					textLines = wrapText("[Game] | d\u1eabn m\u1ed9t h\u00e0nh \u0111\u1ed9ng phong ph\u00fa v\u00e0 thi\u1ebft th\u1ef1c, | v\u00e0 c\u00f3 th\u1ec3 m\u1ed7i t\u1ea5n c\u00f4ng | gi\u1eadn d\u1eef hay n\u0103ng l\u01b0\u1ee3ng \u0111\u1ec3 b\u1ed5 sung s\u00e1ch, | c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c \u0111\u1ea7y gi\u1eadn d\u1eef qua vi\u1ec7c ph\u00e1t h\u00e0nh c\u1ee7a ni\u1ebft b\u00e0n, | m\u1ea1nh m\u1ebd. N\u1ebfu nhi\u1ec1u cu\u1ed9c t\u1ea5n c\u00f4ng | v\u00e0 k\u1ef9 n\u0103ng \u0111\u1eb7c bi\u1ec7t v\u00e0 th\u1eadm ch\u00ed c\u1ea3 si\u00eau gi\u1ebft | c\u00f4ng ngh\u1ec7 s\u1eed d\u1ee5ng k\u1ebft h\u1ee3p v\u1edbi s\u1ee9c m\u1ea1nh c\u1ee7a phi th\u01b0\u1eddng ... ... | [] ch\u00ednh ho\u1ea1t \u0111\u1ed9ng | | c\u00e1c ph\u00edm m\u0169i t\u00ean (ho\u1eb7c ph\u00edm 2): nh\u1ea3y | d\u01b0\u1edbi c\u00e1c ph\u00edm \u0111\u1ecbnh h\u01b0\u1edbng (ho\u1eb7c ph\u00edm 8) : ng\u1ed3i x\u1ed5m | ph\u00edm m\u0169i t\u00ean tr\u00e1i ho\u1eb7c ph\u1ea3i (ho\u1eb7c 4 kh\u00f3a 8): sang tr\u00e1i ho\u1eb7c b\u00ean ph\u1ea3i | ph\u00edm m\u0169i t\u00ean tr\u00e1i ho\u1eb7c ph\u1ea3i (ph\u00edm 8 ho\u1eb7c 4) nh\u1ea5p \u0111\u00fap chu\u1ed9t v\u00e0o: sang tr\u00e1i ho\u1eb7c ph\u1ea3i \u0111\u1ec3 ch\u1ea1y | 7 ho\u1eb7c m\u1ed9t ch\u00eca kh\u00f3a \u0111\u1eb7c bi\u1ec7t 9: sang tr\u00e1i ho\u1eb7c b\u00ean ph\u1ea3i tr\u01b0\u1ee3t | \u0111\u1eb7c bi\u1ec7t key 1: t\u1ea5n c\u00f4ng (C\u0169ng l\u01b0u \u00fd r\u1eb1ng trong c\u00e1c ho\u1ea1t \u0111\u1ed9ng s\u1ebd \u0111\u01b0\u1ee3c h\u01b0\u1edfng c\u00e1c n\u00fat nh\u1ea3y, b\u00e1o ch\u00ed | si\u00eau ni\u1ebft b\u00e0n: Jitui tr\u00e1nh |: | \u0111\u1eb7c bi\u1ec7t quan tr\u1ecdng t\u1ea5n c\u00f4ng 3 d\u1ea5u g\u1ea1ch ngang ch\u00ednh 0 quan tr\u1ecdng s\u1ebd \u0111\u01b0\u1ee3c \u00e1m s\u00e1t, c\u00f3 m\u1ed9t s\u1ed1 chuy\u1ec3n \u0111\u1ed9ng \u0111\u1eb7c bi\u1ec7t \u0111\u1ec3 kh\u00e1m ph\u00e1 v\u1ea5n \u0111\u1ec1 n\u00e0y ph\u1ee5 thu\u1ed9c v\u00e0o c\u00e1c c\u1ea7u th\u1ee7 m\u00ecnh)",
							Res.textFont, 230);
				}
				break;
			case 10:
				if (textLines == null) {
					textLines = wrapText("Gi\u1edbi thi\u1ec7u | | D\u1ecbch v\u1ee5 kh\u00e1ch h\u00e0ng \u0110i\u1ec7n tho\u1ea1i: 0123456789",
							Res.textFont, 230);
				}
				break;
			case 15: {
				// The camera centre is converted to fixed point and given a velocity of length
				// 2560 towards the target.
				camFixedX = cameraX + 120 << 8;
				camFixedY = cameraY + 160 << 8;
				int angle = Util.angleOf(targetX - camFixedX, targetY - camFixedY);
				camVelX = Util.xOf(2560, angle);
				camVelY = Util.yOf(2560, angle);
				break;
			}
			case 16:
				SpecialActor.prepare();
				break;
			case 18:
				(effectActor = new BasicActor()).type = 28;
				effectActor.frameDelay = 25;
				break;
			default:
				break;
		}
		state = toState;
		frameCounter = 0;
		stateTimer = 0;
	}

	public final void run() {
		// serviceRepaints makes paint finish before the wait, so update and drawing run inside
		// paint and the thread only paces frames by yielding until FRAME_TIME has passed.
		while (running) {
			long endTime = System.currentTimeMillis() + FRAME_TIME;
			repaint();
			serviceRepaints();
			while (endTime > System.currentTimeMillis()) {
				Thread.yield();
			}
		}
		if (!running) {
			exitGame();
		}
	}

	private static void updateFrame() {
		updateActors();
		// A cutscene moves the camera itself, state 15 jumps to the focus set by updateCamera, and
		// other states follow smoothly; the map is updated afterwards with the reset flag, which
		// is then cleared.
		if (cutsceneIndex >= 0) {
			advanceCutscene();
		} else if (state == 15) {
			updateCameraPosition(false);
		} else {
			updateCameraPosition(true);
		}
		TileMap.update(cameraX, cameraY, cameraReset);
		cameraReset = false;
	}

	/** Takes a free shell from the pool and binds it to the scene actor */
	public static Actor spawnActor(int actorId, boolean activating) {
		// The shell may refuse in bind, in which case null is returned and the slot stays free; a
		// negative actorId binds a shell without a scene record. A bound slot is pushed onto the
		// front of the active list.
		Debug.check(freeHead >= 0, "No available actor shells!");
		Debug.check(actorId < 0 || actorSlot[actorId] < 0, "actor #" + actorId + " has been already activated.");
		short slot;
		if ((slot = (short) freeHead) < 0) {
			return null;
		}
		if (actors[slot].bind(slot, actorId, activating)) {
			if (actorId >= 0) {
				actorSlot[actorId] = slot;
			}
			if ((freeHead = nextActive[slot]) >= 0) {
				prevActive[freeHead] = -1;
			}
			nextActive[slot] = activeHead;
			if (activeHead >= 0) {
				prevActive[activeHead] = slot;
			}
			activeHead = slot;
			Debug.actorActivated();
			return actors[slot];
		}
		return null;
	}

	public static Actor getActor(int actorId) {
		// An actor outside the view is forced active; this expects a free shell to exist.
		if (actorSlot[actorId] < 0) {
			spawnActor(actorId, true).activate();
		}
		return actors[actorSlot[actorId]];
	}

	/** Returns the shell in the slot to the free list */
	public static Actor releaseActor(int slot) {
		// Unlinks the slot from the doubly linked active list and pushes it onto the front of the
		// free list; if unbind refuses, nothing changes and null is returned.
		int actorId;
		Debug.check((actorId = actors[slot].id) < 0 || actorSlot[actorId] >= 0,
				"actor " + actorId + " has not been activated yet.");
		if (actors[slot].unbind()) {
			if (actorId >= 0) {
				actorSlot[actorId] = -1;
			}
			if (prevActive[slot] >= 0) {
				nextActive[prevActive[slot]] = nextActive[slot];
			} else {
				activeHead = nextActive[slot];
			}
			if (nextActive[slot] >= 0) {
				prevActive[nextActive[slot]] = prevActive[slot];
			}
			prevActive[slot] = -1;
			nextActive[slot] = freeHead;
			if (freeHead >= 0) {
				prevActive[freeHead] = slot;
			}
			freeHead = slot;
			Debug.activeActors--;
			if (Debug.enabled) {
				Debug.log(" -- _active_actors_count " + Debug.activeActors);
			}
			return actors[slot];
		}
		return null;
	}

	/** Puts all slots into the free list */
	private static void initActorPool() {
		if (Debug.enabled) {
			Debug.activeActors = 0;
		}
		// Chains slots 0 to 79 into the free list, marks every shell unbound and empties the
		// active list.
		for (int i = 0; i < 80; i++) {
			nextActive[i] = i + 1;
			prevActive[i] = i - 1;
			actors[i].slot = -1;
		}
		prevActive[0] = -1;
		nextActive[79] = -1;
		activeHead = -1;
		freeHead = 0;
	}

	/** Bit mask of the 256 pixel map blocks covered by the box (left, top, right, bottom) */
	public static long tileMask(short[] box) {
		// Blocks are 256 by 256 pixels, numbered row by row, with one bit each; e.g. a map 1024
		// wide has 4 columns, so a box from x 300 to 600 in the top row sets bits 1 and 2, mask 6.
		// The map must have at most 64 blocks for the bits to stay distinct.
		long mask = 0L;
		int maxX = TileMap.mapWidth - 1 >> 8;
		int maxY = TileMap.mapHeight - 1 >> 8;
		int right;
		if ((right = box[2] >> 8) > maxX) {
			right = maxX;
		}
		int bottom;
		if ((bottom = box[3] >> 8) > maxY) {
			bottom = maxY;
		}
		int top;
		if ((top = box[1] >> 8) < 0) {
			top = 0;
		}
		int left;
		if ((left = box[0] >> 8) < 0) {
			left = 0;
		}
		int rowSize = maxX + 1;
		long rowBit = 1L << top * rowSize;
		for (; top <= bottom; top++) {
			for (int x = left; x <= right; x++) {
				mask |= rowBit << x;
			}
			rowBit <<= rowSize;
		}
		return mask;
	}

	public static short[] copyActorBox(int actorId, short[] outBox) {
		// The box of an actor is stored at offset 10 of its record.
		System.arraycopy(actorData, actorOffsets[actorId] + 10, outBox, 0, 4);
		return outBox;
	}

	public static void unionBox(short[] box, short[] other) {
		// Grows box in place to enclose other.
		box[0] = box[0] < other[0] ? box[0] : other[0];
		box[1] = box[1] < other[1] ? box[1] : other[1];
		box[2] = box[2] > other[2] ? box[2] : other[2];
		box[3] = box[3] > other[3] ? box[3] : other[3];
	}

	/** Moves the camera to the focus point, at most 30 pixels per step when smooth */
	public static void updateCameraPosition(boolean smooth) {
		// The target is the screen centre and the corner is clamped into the map, at most mapWidth
		// - 241 and mapHeight - 321. Only scenes with flag 1, 2 or 4 move the camera, but viewRect
		// is rebuilt in every case.
		int px;
		if ((px = camTargetX - 120) < 0) {
			px = 0;
		}
		if (px >= TileMap.mapWidth - 240) {
			px = TileMap.mapWidth - 240 - 1;
		}
		int py;
		if ((py = camTargetY - 160) < 0) {
			py = 0;
		}
		if (py >= TileMap.mapHeight - 320) {
			py = TileMap.mapHeight - 320 - 1;
		}
		if (hasFlag((byte) 1) || hasFlag((byte) 2) || hasFlag((byte) 4)) {
			if (smooth) {
				int dx = px - cameraX;
				int dy = py - cameraY;
				int adx = dx >= 0 ? dx : -dx;
				int ady = dy >= 0 ? dy : -dy;
				// The longer axis is limited to 30 and the other scaled by the slope in 8-bit
				// fixed point, then half is applied; e.g. dx 100 and dy 40 give slope 102, limited
				// deltas 30 and 11, and a move of 15 and 5.
				if (adx > ady) {
					if (adx > 30) {
						int slope = (dy << 8) / dx;
						dy = (dx = dx > 0 ? 30 : -30) * slope >> 8;
					}
				} else if (adx < ady && ady > 30) {
					int slope = (dx << 8) / dy;
					dx = (dy = dy > 0 ? 30 : -30) * slope >> 8;
				}
				cameraX += dx / 2;
				cameraY += dy / 2;
			} else {
				cameraX = px;
				cameraY = py;
				camTargetX = px + 120;
				camTargetY = py + 160;
			}
		}
		viewRect[0] = (short) cameraX;
		viewRect[1] = (short) cameraY;
		viewRect[2] = (short) (cameraX + 240);
		viewRect[3] = (short) (cameraY + 320);
	}

	public static void setCameraFocus(int x, int y) {
		camTargetX = x;
		camTargetY = y;
	}

	public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int width, int height, int x, int y,
			int anchor, int transform) {
		// rotateMap converts the stored transform code into the MIDP Sprite transform passed to
		// drawRegion; the source rectangle is clipped to the image's right and bottom edges.
		int rotation = rotateMap[transform];
		if (srcX < 0) {
			srcX = 0;
		}
		if (srcY < 0) {
			srcY = 0;
		}
		if (srcX + width > img.getWidth()) {
			width -= srcX + width - img.getWidth();
		}
		if (srcY + height > img.getHeight()) {
			height -= srcY + height - img.getHeight();
		}
		g.setClip(0, 0, TileMap.screenWidth, TileMap.screenHeight);
		g.clipRect(0, 0, TileMap.screenWidth, TileMap.screenHeight);
		g.drawRegion(img, srcX, srcY, width, height, rotation, x, y, anchor);
	}

	private static void loadCutscenes(DataInputStream dis) throws IOException {
		// Layout: a byte count, then per cutscene a short length, a byte actor count and per actor
		// a short id, a byte frame count and 9 bytes per frame.
		cutsceneLengths = new short[cutsceneCount = dis.readByte()];
		cutsceneSizes = new byte[cutsceneCount];
		cutsceneActors = new short[cutsceneCount][];
		cutsceneData = new byte[cutsceneCount][][];
		for (int i = 0; i < cutsceneCount; i++) {
			cutsceneLengths[i] = dis.readShort();
			byte count = dis.readByte();
			cutsceneSizes[i] = count;
			cutsceneActors[i] = new short[count];
			cutsceneData[i] = new byte[count][];
			for (int j = 0; j < count; j++) {
				cutsceneActors[i][j] = dis.readShort();
				byte frames = dis.readByte();
				cutsceneData[i][j] = new byte[frames * 9];
				dis.readFully(cutsceneData[i][j]);
			}
		}
	}

	public static int findCutscene(int actorId) {
		// Returns the first cutscene that lists the actor, or -1.
		for (int i = 0; i < cutsceneCount; i++) {
			for (int j = 0; j < cutsceneSizes[i]; j++) {
				if (cutsceneActors[i][j] == actorId) {
					return i;
				}
			}
		}
		return -1;
	}

	public static void endCutscene() {
		// Ends the cutscene, removes its actor and switches the bars off; a player that took part
		// keeps only the flag bits in 0x300000ff and regains physics and control.
		cutsceneIndex = -1;
		cutsceneStep = -1;
		short slot;
		if ((slot = actorSlot[cutsceneActorId]) >= 0) {
			actors[slot].remove(false);
		}
		cutsceneActorId = -1;
		cutsceneActor = null;
		startTransition(3);
		cutsceneTexts = null;
		if (playerActor.cutsceneOrder >= 0) {
			if (playerActor.action == ActionTable.ids[0][0]) {
				playerActor.stop();
				playerActor.setSpeed(0);
			}
			playerActor.flags &= 0x300000ff;
			playerActor.setFlags(Actor.PHYSICS | Actor.CONTROLLED);
		}
	}

	private static void advanceCutscene() {
		// The first call clears every active actor's order, forces each listed actor active with
		// its order and frame 0, and starts the bars unless property 16398 is 2 or higher.
		if (cutsceneStep < 0) {
			// first frame of the cutscene
			for (int slot = activeHead; slot >= 0; slot = nextActive[slot]) {
				actors[slot].cutsceneOrder = -1;
			}
			cutsceneStep = 0;
			cutsceneTimer = 0;
			for (int i = 0; i < cutsceneSizes[cutsceneIndex]; i++) {
				Actor actor = getActor(cutsceneActors[cutsceneIndex][i]);
				actor.cutsceneOrder = i;
				actor.cutsceneFrame = 0;
				actor.updateCutscene();
			}
			cutsceneTexts = null;
			if (cutsceneActor.getProperty(16398) == 0 || cutsceneActor.getProperty(16398) == 1) {
				startTransition(0);
			}
			return;
		}
		if (frameSkip) {
			if (++cutsceneTimer % 3 == 0) {
				cutsceneStep++;
			}
		} else {
			// Both branches keep cutsceneTimer at 3 per step, so readers of the timer see the same
			// pace.
			cutsceneTimer += 3;
			cutsceneStep++;
		}
		if (cutsceneStep >= cutsceneLengths[cutsceneIndex]) {
			// At the end, state 14 goes back to the state it came from.
			endCutscene();
			if (state == 14) {
				setState(previousState);
			}
		} else if (cutsceneActor.getProperty(16398) != 2 && cutsceneActor.getProperty(16398) != 1) {
			camTargetX = cutsceneActor.x >> 8;
			camTargetY = cutsceneActor.y >> 8;
			if (cutsceneActor.cutsceneFrame == 0) {
				updateCameraPosition(true);
			} else {
				updateCameraPosition(false);
			}
		} else {
			updateCameraPosition(true);
			if (cutsceneActor.getProperty(16398) == 1) {
				playerActor.focusCamera();
			}
		}
	}

	public static void setFrameSkip(boolean skip) {
		frameSkip = skip;
	}

	/** Performs the next step of loading a scene, progress runs up to 100 */
	private static int loadNextStep() {
		// Work happens at steps 1 (unload), 14 (map), 59 (animations) and 89 (scripts, texts and
		// scene data); the other steps only count so the bar can move between them.
		if (loadStep < 14) {
			if (loadStep == 1) {
				unloadScene(true);
			}
			loadStep++;
		} else if (loadStep < 15) {
			TileMap.load(sceneNumber);
			loadStep = 15;
		} else if (loadStep < 59) {
			loadStep++;
		} else if (loadStep < 60) {
			int scene = sceneNumber;
			int prev = previousScene;
			// load only animations the previous scene did not have
			long diffHigh = (prev == -1 ? 0L : animMasks[prev << 1]) ^ animMasks[scene << 1];
			long diffLow = (prev == -1 ? 0L : animMasks[(prev << 1) + 1]) ^ animMasks[(scene << 1) + 1];
			long needHigh = diffHigh & animMasks[scene << 1];
			long needLow = diffLow & animMasks[(scene << 1) + 1];
			if (needHigh != 0L || needLow != 0L) {
				try {
					DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/bin/animation.bin"));
					int[] offsets = new int[dis.readShort() + 1];
					for (int i = 0; i < offsets.length; i++) {
						offsets[i] = dis.readInt();
					}
					for (int i = 0; i < animCount; i++) {
						long bits;
						if (i < 64) {
							bits = needHigh;
						} else {
							bits = needLow;
						}
						if ((bits & 1L << 63 - (i < 64 ? i : i - 64)) != 0L && animations[i] == null) {
							animations[i] = Animation.read(dis);
							System.out.println("DEBUG >>\u3000\tread animation[" + i + "].");
						} else {
							dis.skip(offsets[i + 1] - offsets[i]);
						}
					}
					dis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			loadStep = 60;
		} else if (loadStep < 89) {
			loadStep++;
		} else if (loadStep < 90) {
			int level = sceneNumber;
			try {
				DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/bin/script.bin"));
				// Level 0 of script.bin is the shared base, so scene n is level n + 1.
				level++;
				loadScripts(dis, level);
				loadDialogs(dis, level);
				dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadScene(sceneNumber);
			loadStep = 90;
		} else if (loadStep < 100) {
			loadStep++;
		}
		return loadStep;
	}

	/** Frees the data of the current scene */
	private static void unloadScene(boolean full) {
		// Also nulls the base scripts and texts, so the next load reads level 0 again.
		actorData = null;
		actorOffsets = null;
		actorSlot = null;
		actorMasks = null;
		TileMap.release();
		for (int i = 0; i < animCount; i++) {
			if (animations[i] != null) {
				animations[i].release();
				animations[i] = null;
				System.out.println("" + i + "].");
			}
		}
		cutsceneLengths = null;
		cutsceneSizes = null;
		cutsceneActors = null;
		cutsceneData = null;
		cutsceneIndex = -1;
		cutsceneStep = -1;
		cutsceneActorId = -1;
		cutsceneActor = null;
		baseConditions = null;
		baseConducts = null;
		sceneConditions = null;
		sceneConducts = null;
		baseTexts = null;
		sceneTexts = null;
		System.gc();
	}

	private static void loadConfig() {
		try {
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/bin/config.bin"));
			// Layout: byte scene count, scene count + 1 int offsets, byte animation count, two
			// longs per scene, byte table size, then the three config tables interleaved; counts
			// are signed bytes. Any failure is swallowed and leaves later arrays unset.
			sceneOffsets = new int[(sceneTotal = dis.readByte()) + 1];
			for (int i = 0; i < sceneOffsets.length; i++) {
				sceneOffsets[i] = dis.readInt();
			}
			animCount = dis.readByte();
			if (animations == null) {
				animations = new Animation[animCount];
			}
			animMasks = new long[sceneTotal << 1];
			for (int i = 0; i < animMasks.length; i++) {
				animMasks[i] = dis.readLong();
			}
			configA = new byte[configSize = dis.readByte()];
			configB = new byte[configSize];
			configC = new byte[configSize];
			for (int i = 0; i < configSize; i++) {
				configA[i] = dis.readByte();
				configB[i] = dis.readByte();
				configC[i] = dis.readByte();
			}
			dis.close();
		} catch (Exception e) {
		}
	}

	private static void loadScene(int scene) {
		try {
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/bin/scenes.bin"));
			// Layout at the scene offset: a short, int flags, a short, short actor count, actor
			// count + 1 byte offsets halved into short indexes, the actor shorts, then the
			// cutscenes; e.g. offsets 0, 20 and 44 give actorOffsets 0, 10 and 22 and 22 shorts of
			// data.
			dis.skip(sceneOffsets[scene]);
			dis.readShort();
			sceneFlags = dis.readInt();
			dis.readShort();
			actorSlot = new short[actorCount = dis.readShort()];
			int[] offsets = new int[actorCount + 1];
			actorOffsets = new short[actorCount + 1];
			actorMasks = new long[actorCount];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = dis.readInt();
				actorOffsets[i] = (short) (offsets[i] >> 1);
			}
			actorData = new short[offsets[actorCount] >> 1];
			for (int i = 0; i < actorData.length; i++) {
				actorData[i] = dis.readShort();
			}
			loadCutscenes(dis);
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean loadAnimation(int index) {
		// Reads one animation by skipping the ones before it; returns true when the index exists
		// even if it was already loaded.
		try {
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/bin/animation.bin"));
			int[] offsets = new int[dis.readShort() + 1];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = dis.readInt();
			}
			for (int i = 0; i < animCount; i++) {
				if (i == index) {
					if (animations[i] == null) {
						animations[i] = Animation.read(dis);
						System.out.println("DEBUG >>\u3000\tread animation[" + i + "].");
					}
					dis.close();
					return true;
				}
				dis.skip(offsets[i + 1] - offsets[i]);
			}
			dis.close();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/** Stores the state of the loaded scene so that it can be restarted */
	public static void syncActorsToScene() {
		// Takes the restart snapshot: savedVars 0 to 6, each active actor's masked flags written
		// into property 2, then the actor records, which must fit the 4000 shorts of
		// actorDataCopy.
		for (int i = 18; i < savedActorVars.length; i++) {
			savedActorVars[i] = savedVars[i - 18];
		}
		for (int slot = activeHead; slot >= 0; slot = nextActive[slot]) {
			actors[slot].clearFlags(Actor.REMOVED);
			actors[slot].setProperty((short) 2, actors[slot].flags & 0x300000ff);
		}
		System.arraycopy(actorData, 0, actorDataCopy, 0, actorData.length);
	}

	public final void hideNotify() {
		// Hiding during play opens the pause menu; in the main menu it only records the fact.
		if (state == 2) {
			pausedInMenu = true;
			return;
		}
		if (state == 4) {
			pausedInGame = true;
			setState(6);
		}
	}

	public final void showNotify() {
		if (pausedInMenu) {
			pausedInMenu = false;
			return;
		}
		if (pausedInGame) {
			pausedInGame = false;
		}
	}

	public final void keyPressed(int keyCode) {
		// Keys.state holds a bit per held key, set here and cleared on release.
		Keys.setState(Keys.state | Keys.toMask(keyCode));
	}

	public final void keyReleased(int keyCode) {
		Keys.setState(Keys.state & ~Keys.toMask(keyCode));
	}

	private static void startPageFlip(byte direction) {
		flipDir = direction;
		setEffect(1, 2);
	}

	public static short toShort(byte high, byte low) {
		// The low byte is masked so its sign does not spread, e.g. high 1 and low -1 give 0x01FF,
		// 511.
		return (short) (high << 8 | low & 0xff);
	}

	/**
	 * @param mode
	 *            1 fades in from black, otherwise fades out
	 */
	private static void startFade(byte mode, int unused, int frames) {
		// The step is 17850 / frames, e.g. frames 1785 give 10 alpha per frame and about 26
		// frames; frames must not be 0.
		if (mode == 1) {
			fadeAlpha = 0;
		} else {
			fadeAlpha = 255;
		}
		fadeMode = mode;
		fadeStep = 17850 / frames;
		setEffect(1, 10);
	}

	/** Starts a black bar effect, type 3 switches it off */
	public static void startTransition(int type) {
		// Types: 1 opens from covered, 2 closes, 4 slides bars in, 5 slides them out, 0 shows
		// fixed 64 and 32 pixel bars, 3 switches the bars off.
		if (type == 1) {
			slideMode = 1;
			slideIndex = 11;
			setEffect(1, 8);
			return;
		}
		if (type == 2) {
			slideMode = 2;
			slideIndex = 0;
			setEffect(1, 8);
			return;
		}
		if (type == 4) {
			slideTop = 0;
			slideBottom = 0;
			slideMode = 4;
			slideIndex = 0;
			setEffect(1, 8);
			return;
		}
		if (type == 5) {
			slideTop = 64;
			slideBottom = 32;
			slideMode = 5;
			slideIndex = 11;
			setEffect(1, 8);
			return;
		}
		if (type == 0) {
			slideIndex = 0;
			slideTop = 64;
			slideBottom = 32;
			slideMode = 0;
			setEffect(1, 8);
			return;
		}
		if (type == 3) {
			slideTop = 0;
			slideBottom = 0;
			slideIndex = 0;
			setEffect(0, 8);
		}
	}

	public static void setEffect(int value, int index) {
		// Indexes outside 0..18 are ignored; switching on 12 or 13 presets the bar state as modes
		// 1 and 2, although only index 8 draws the bars.
		if (index >= 0 && index < 19) {
			if (value > 0) {
				if (index == 12) {
					slideMode = 1;
					slideIndex = 11;
				} else if (index == 13) {
					slideMode = 2;
					slideIndex = 0;
				}
			}
			effectSlots[index] = value;
		}
	}

	private static void drawRain(Graphics g) {
		// The first call seeds drops 8 pixels apart and draws nothing; nextInt() % 6 gives -5 to
		// 5, so about 1 drop in 11 is type 0, a short dot moving 3 left and 5 down, the rest long
		// streaks moving 5 left and 7 down.
		Random rand = new Random();
		if (!rainInit) {
			for (int i = 0; i < rainCount; i++) {
				particleX[i] = i << 3;
				particleY[i] = rand.nextInt() % 100 * 320 / 100 + cameraY;
				particleSpeed[i] = rainBase + rand.nextInt() % 6;
				particleDrift[i] = Math.abs(rainDrift + rand.nextInt() % 5);
				particleType[i] = (byte) (rand.nextInt() % 6);
			}
			rainInit = true;
			return;
		}
		g.setColor(167, 167, 167);
		if (windOn && windTimer <= 1) {
			windTimer = windBase + rand.nextInt() % 80;
			windDir = Math.abs(rand.nextInt() % 5);
		}
		for (int i = 0; i < rainCount; i++) {
			if (windOn) {
				if (particleType[i] == 0) {
					particleY[i] += 5;
					particleX[i] -= 3;
				} else {
					particleY[i] += 7;
					particleX[i] -= 5;
				}
				// Drops wrap inside the view like snow.
				particleY[i] = (particleY[i] - cameraY + 320) % 320 + cameraY;
				particleX[i] = (particleX[i] - cameraX + 240) % 240 + cameraX;
				int move;
				if ((move = rand.nextInt() % 10) > 8) {
					particleDrift[i]++;
				}
				if (move < 2) {
					particleDrift[i]--;
				}
				// The drift wanders at random and is kept between 0 and 5, values above 5 being
				// set to 4.
				if (particleDrift[i] < 0) {
					particleDrift[i] = 0;
				}
				if (particleDrift[i] > 5) {
					particleDrift[i] = 4;
				}
			}
			if (particleType[i] == 0) {
				g.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX - 1,
						particleY[i] - cameraY + 1);
			} else {
				g.drawLine(particleX[i] - cameraX, particleY[i] - cameraY, particleX[i] - cameraX - 7,
						particleY[i] - cameraY + 13);
			}
		}
	}

	/** Lets all waiting boxes shrink away */
	private static void closeAnimBoxes() {
		// Only boxes waiting in state 1 switch to closing.
		if (effectParams == null) {
			return;
		}
		for (int i = 0; i < effectCount; i++) {
			if (effectParams[i][0] == 1) {
				effectParams[i][0] = 3;
			}
		}
	}

	/** Box states: 1 waiting, 2 opening, 3 closing, 4 pulsing */
	private static void drawAnimBoxes(Graphics g) {
		// Each frame advances every box boxSteps units but draws it only on the last one. Opening
		// counts the insets down in 8-pixel units until both are 0 and the box waits; closing
		// counts them up to size / 16 - 1, e.g. 9 for a width of 160, then hides it. Pulsing moves
		// one pixel per unit up to size / 4 - 1 and back.
		g.setClip(0, 0, 240, 320);
		if (effectParams == null) {
			return;
		}
		for (int i = 0; i < effectCount; i++) {
			switch (effectParams[i][0]) {
				case 1: {
					int x = effectParams[i][1];
					int y = effectParams[i][2];
					int width = effectParams[i][3];
					int height = effectParams[i][4];
					drawBoxOutline(g, x, y, width, height, 0);
					// effectTick is shared by all boxes and reset by any box that is moving, so
					// the text waits until every box has stopped.
					if (++effectTick > 3) {
						textPending = true;
					}
					break;
				}
				case 2:
					effectTick = 0;
					textPending = false;
					for (int j = 0; j < boxSteps; j++) {
						int deltX = effectParams[i][6] << 3;
						int deltY = effectParams[i][7] << 3;
						if (j == boxSteps - 1) {
							int x = effectParams[i][1] + deltX;
							int y = effectParams[i][2] + deltY;
							int width = effectParams[i][3] - deltX * 2;
							int height = effectParams[i][4] - deltY * 2;
							drawBoxOutline(g, x, y, width, height, 0);
						}
						if (effectParams[i][6] > 0) {
							effectParams[i][6]--;
						}
						if (effectParams[i][7] > 0) {
							effectParams[i][7]--;
						}
						if (effectParams[i][6] == 0 && effectParams[i][7] == 0) {
							effectParams[i][0] = 1;
						}
					}
					break;
				case 3:
					effectTick = 0;
					textPending = false;
					for (int j = 0; j < boxSteps; j++) {
						int deltX = effectParams[i][6] << 3;
						int deltY = effectParams[i][7] << 3;
						if (j == boxSteps - 1) {
							int x = effectParams[i][1] + deltX;
							int y = effectParams[i][2] + deltY;
							int width = effectParams[i][3] - deltX * 2;
							int height = effectParams[i][4] - deltY * 2;
							drawBoxOutline(g, x, y, width, height, 0);
						}
						if (effectParams[i][6] < effectParams[i][3] / 2 / 8 - 1) {
							effectParams[i][6]++;
						}
						if (effectParams[i][7] < effectParams[i][4] / 2 / 8 - 1) {
							effectParams[i][7]++;
						}
						if (effectParams[i][6] == effectParams[i][3] / 2 / 8 - 1
								&& effectParams[i][7] == effectParams[i][4] / 2 / 8 - 1) {
							effectParams[i][0] = 0;
						}
					}
					break;
				case 4:
					effectTick = 0;
					// Pulsing moves the inset 1 px per step and 3 steps per frame. boxSteps
					// stays 3 afterwards for every box.
					boxSteps = 3;
					if (effectParams[i][8] == 0) {
						for (int j = 0; j < boxSteps; j++) {
							int deltX = effectParams[i][6];
							int deltY = effectParams[i][7];
							if (j == boxSteps - 1) {
								int x = effectParams[i][1] + deltX;
								int y = effectParams[i][2] + deltY;
								int width = effectParams[i][3] - deltX * 2;
								int height = effectParams[i][4] - deltY * 2;
								drawBoxOutline(g, x, y, width, height, effectParams[i][0]);
							}
							if (effectParams[i][6] < effectParams[i][3] / 4 - 1) {
								effectParams[i][6]++;
							}
							if (effectParams[i][7] < effectParams[i][4] / 4 - 1) {
								effectParams[i][7]++;
							}
							if (effectParams[i][6] == effectParams[i][3] / 4 - 1
									&& effectParams[i][7] == effectParams[i][4] / 4 - 1) {
								effectParams[i][8] = 1;
							}
						}
						break;
					}
					for (int j = 0; j < boxSteps; j++) {
						int deltX = effectParams[i][6];
						int deltY = effectParams[i][7];
						if (j == boxSteps - 1) {
							int x = effectParams[i][1] + deltX;
							int y = effectParams[i][2] + deltY;
							int width = effectParams[i][3] - deltX * 2;
							int height = effectParams[i][4] - deltY * 2;
							drawBoxOutline(g, x, y, width, height, effectParams[i][0]);
						}
						if (effectParams[i][6] > 0) {
							effectParams[i][6]--;
						}
						if (effectParams[i][7] > 0) {
							effectParams[i][7]--;
						}
						if (effectParams[i][6] == 0 && effectParams[i][7] == 0) {
							effectParams[i][8] = 0;
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/** Translucent box with a double border */
	private static void drawBoxOutline(Graphics g, int x, int y, int width, int height, int type) {
		if (type != 4) {
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
			int[] xPoints = new int[4];
			int[] yPoints = new int[4];
			xPoints[0] = x;
			yPoints[0] = y;
			xPoints[1] = x + width;
			yPoints[1] = y;
			xPoints[2] = x + width;
			yPoints[2] = y + height;
			xPoints[3] = x;
			yPoints[3] = y + height;
			dg.fillPolygon(xPoints, 0, yPoints, 0, 4, 1337903564);
			g.setColor(8947848);
			g.drawLine(x, y - 4, x + width, y - 4);
			g.drawLine(x, y + height + 3, x + width, y + height + 3);
			g.drawLine(x - 4, y, x - 4, y + height);
			g.drawLine(x + width + 3, y, x + width + 3, y + height);
			g.setColor(14211288);
			g.drawLine(x, y - 3, x + width, y - 3);
			g.drawLine(x, y + height + 2, x + width, y + height + 2);
			g.drawLine(x - 3, y, x - 3, y + height);
			g.drawLine(x + width + 2, y, x + width + 2, y + height);
		}
	}

	/** Splits text into lines at '|' and where the width would be exceeded */
	private static String[] wrapText(String text, Font font, int width) {
		// Width is checked before each character is appended, so a line never exceeds it; '|'
		// forces a break and keeps empty lines. E.g. "ab|cd" gives {"ab", "cd"}, a trailing empty
		// line is dropped, and empty text gives null.
		Vector lines = new Vector(10, 5);
		StringBuffer line = new StringBuffer();
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c;
			if ((c = text.charAt(i)) == '|') {
				lines.addElement(line.toString());
				line.delete(0, line.length());
			} else {
				if (font.stringWidth(line.toString()) + font.charWidth(c) > width) {
					lines.addElement(line.toString());
					line.delete(0, line.length());
				}
				line.append(c);
			}
		}
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		int count;
		if ((count = lines.size()) > 0) {
			String[] result = new String[count];
			for (int k = 0; k < count; k++) {
				result[k] = (String) lines.elementAt(k);
			}
			return result;
		}
		return null;
	}

	/**
	 * @param shadowColor
	 *            negative for no outline
	 */
	private static void drawText(String text, int x, int y, int baseColor, int shadowColor, int anchor) {
		// An x of -1 centres the text; the outline is four copies shifted one pixel in each
		// direction, left out for a negative shadow colour.
		if (x == -1) {
			x = (240 - Res.textFont.stringWidth(text)) / 2;
		}
		screenGraphics.setFont(Res.textFont);
		screenGraphics.setClip(0, 0, 240, 320);
		if (shadowColor >= 0) {
			screenGraphics.setColor(shadowColor);
			screenGraphics.drawString(text, x + 1, y, anchor);
			screenGraphics.drawString(text, x - 1, y, anchor);
			screenGraphics.drawString(text, x, y + 1, anchor);
			screenGraphics.drawString(text, x, y - 1, anchor);
		}
		screenGraphics.setColor(baseColor);
		screenGraphics.drawString(text, x, y, anchor);
	}

	private static void drawTextLines(String[] lines, int x, int y, int baseColor, int shadowColor, int anchor) {
		for (int i = 0; i < lines.length; i++) {
			// Lines are spaced by Res.lineHeight.
			drawText(lines[i], x, y + Res.lineHeight * i, baseColor, shadowColor, anchor);
		}
	}

	/** Saves or restores the reached level and the last scene */
	private static void saveProgress(boolean save) {
		RecordStore record = null;
		// Loading first sets the defaults 1 and 0, so a missing or unreadable record leaves them.
		// The store is created if absent and holds one two-byte record; errors are ignored and the
		// store is closed separately.
		if (!save) {
			levelsReached = 1;
			lastScene = 0;
		}
		try {
			RecordEnumeration enums = (record = RecordStore.openRecordStore("r", true)).enumerateRecords(null, null,
					false);
			if (save) {
				// The single record holds two bytes, levelsReached and lastScene, so both must stay
				// within 0..127.
				byte[] data = new byte[2];
				data[0] = (byte) levelsReached;
				data[1] = (byte) lastScene;
				if (enums.hasNextElement()) {
					record.setRecord(enums.nextRecordId(), data, 0, 2);
				} else {
					record.addRecord(data, 0, 2);
				}
			} else if (enums.hasNextElement()) {
				byte[] data;
				levelsReached = (data = record.getRecord(enums.nextRecordId()))[0];
				lastScene = data[1];
			}
			enums.destroy();
		} catch (Exception e) {}
		try {
			if (record != null) {
				record.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static void setActorScripts(Actor actor) {
		int group;
		// A negative group leaves the actor's scripts unchanged.
		if ((group = actor.scriptGroup) >= 0) {
			if (group < baseGroupCount) {
				actor.conditions = baseConditions[group];
				actor.conducts = baseConducts[group];
				return;
			}
			actor.conditions = sceneConditions[group - baseGroupCount];
			actor.conducts = sceneConducts[group - baseGroupCount];
		}
	}

	private static void loadScripts(DataInputStream dis, int level) throws IOException {
		// Layout: a short level count and count + 1 int offsets relative to the end of the table.
		// On the first load level 0 is read and the gap to the level skipped; e.g. offsets {0,
		// 120, 300, 480} and level 2 read 120 bytes, skip 180 and read level 2. The stream is left
		// at the end, where the texts follow.
		boolean baseLoaded = baseConditions != null;
		short length;
		int[] offsets = new int[(length = dis.readShort()) + 1];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = dis.readInt();
		}
		if (baseLoaded) {
			dis.skip(offsets[level]);
			loadScriptLevel(dis, level, false);
		} else {
			loadScriptLevel(dis, 0, true);
			dis.skip(offsets[level] - offsets[1]);
			loadScriptLevel(dis, level, false);
		}
		dis.skip(offsets[length] - offsets[level + 1]);
	}

	private static void loadScriptLevel(DataInputStream dis, int level, boolean loadBase) throws IOException {
		short count;
		// Each group read here is a list of sub-scripts with matching condition and conduct
		// blocks; the base count becomes baseGroupCount.
		byte[][][] conditions = new byte[count = dis.readShort()][][];
		byte[][][] conducts = new byte[count][][];
		System.out.println("DEBUG >>\u3000\nread level:" + --level + ", AScript count is " + count);
		for (int i = 0; i < count; i++) {
			loadSubScripts(dis);
			conditions[i] = tmpConditions;
			conducts[i] = tmpConducts;
			tmpConditions = null;
			tmpConducts = null;
		}
		if (loadBase) {
			baseConditions = conditions;
			baseConducts = conducts;
			baseGroupCount = (short) conditions.length;
			return;
		}
		sceneConditions = conditions;
		sceneConducts = conducts;
	}

	private static void loadSubScripts(DataInputStream dis) throws IOException {
		short count;
		// All condition blocks are read first, then all conduct blocks, in matching order.
		tmpConditions = new byte[count = dis.readShort()][];
		tmpConducts = new byte[count][];
		System.out.println("DEBUG >>\u3000\ta script: sub script count is " + count);
		for (int i = 0; i < count; i++) {
			tmpConditions[i] = readConditionBlock(dis);
		}
		for (int i = 0; i < count; i++) {
			tmpConducts[i] = readConductBlock(dis);
		}
	}

	private static byte[] readConductBlock(DataInputStream dis) throws IOException {
		int units;
		// An int length is followed by length + 1 bytes; byte 0 is the conduct count that
		// runActorScript takes as opCount. The hex string only feeds the printout.
		byte[] block = new byte[(units = dis.readInt()) + 1];
		dis.readFully(block);
		byte count = block[0];
		System.out.println("DEBUG >>\u3000\t\tConduct:  count: " + count);
		System.out.println("DEBUG >>\u3000\t\t\tunits: ");
		String hexDebugStr = "";
		for (int i = 1; i < units + 1; i++) {
			hexDebugStr = hexDebugStr + Integer.toHexString(block[i]) + " ";
		}
		System.out.println("\t\t\t\t" + hexDebugStr);
		return block;
	}

	private static byte[] readConditionBlock(DataInputStream dis) throws IOException {
		int units;
		// An int length is followed by length + 2 bytes: the precondition type, the unit count,
		// then the units.
		byte[] block = new byte[(units = dis.readInt()) + 2];
		dis.readFully(block);
		byte scriptType = block[0];
		byte count = block[1];
		System.out.println("\t\tConditon:  scriptType: " + scriptType + " count: " + count);
		System.out.println("\t\t\tunits: ");
		String hexDebugStr = "";
		for (int i = 2; i < units + 2; i++) {
			hexDebugStr = hexDebugStr + Integer.toHexString(block[i]) + " ";
		}
		System.out.println("\t\t\t\t" + hexDebugStr);
		return block;
	}

	private static void loadDialogs(DataInputStream dis, int level) throws IOException {
		// Same offset layout as the scripts; each text is a short sign count, that many shorts and
		// a UTF string.
		boolean baseLoaded = baseTexts != null;
		short length;
		int[] offsets = new int[(length = dis.readShort()) + 1];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = dis.readInt();
		}
		if (baseLoaded) {
			dis.skip(offsets[level]);
			short count;
			sceneTexts = new String[count = dis.readShort()];
			sceneSigns = new short[count][];
			for (int i = 0; i < count; i++) {
				short signs = dis.readShort();
				sceneSigns[i] = new short[signs];
				for (int k = 0; k < signs; k++) {
					sceneSigns[i][k] = dis.readShort();
				}
				String str = dis.readUTF();
				sceneTexts[i] = str;
				System.out.println("DEBUG >>\u3000read " + (level - 1) + " text " + i + ": " + str);
			}
		} else {
			short count;
			baseTexts = new String[count = dis.readShort()];
			baseSigns = new short[count][];
			for (int i = 0; i < count; i++) {
				short signs = dis.readShort();
				baseSigns[i] = new short[signs];
				for (int k = 0; k < signs; k++) {
					baseSigns[i][k] = dis.readShort();
				}
				String str = dis.readUTF();
				baseTexts[i] = str;
				System.out.println("DEBUG >>\u3000read level-1 text " + i + ": " + str);
			}
			dis.skip(offsets[level] - offsets[1]);
			short count2;
			sceneTexts = new String[count2 = dis.readShort()];
			sceneSigns = new short[count2][];
			for (int i = 0; i < count2; i++) {
				short signs = dis.readShort();
				sceneSigns[i] = new short[signs];
				for (int k = 0; k < signs; k++) {
					sceneSigns[i][k] = dis.readShort();
				}
				String str = dis.readUTF();
				sceneTexts[i] = str;
				System.out.println("read " + (level - 1) + " text " + i + ": " + str);
			}
		}
		dis.skip(offsets[length] - offsets[level + 1]);
	}

	/** Starts the first script of the actor whose preconditions and conditions hold */
	public static void runActorScript(Actor actor) {
		// The search starts at scriptStart, so after a match the next call begins after it; e.g.
		// with 3 scripts, a match at 1 sets scriptStart to 2. Without any match scriptStart
		// returns to 0.
		for (int i = actor.scriptStart; i < actor.conditions.length; i++) {
			actor.condition = actor.conditions[i];
			// Preconditions: 0 player near, 1 talk key and near, 2 actor defeated, 3 player
			// defeated; other types pass straight to the conditions.
			switch (actor.condition[0]) {
				case 0:
					if (isNearPlayer(actor)) {
						System.out.println("DEBUG >>\u3000script precondition:\u4e3b\u89d2\u9760\u8fd1NPC");
						break;
					}
					continue;
				case 1:
					if (Keys.isPressed(16384) && isNearPlayer(actor)) {
						System.out.println(
								"DEBUG >>\u3000script precondition:\u73a9\u5bb6\u5bf9\u6b64\u5bf9\u8c61\u8bf4\u8bdd\u65f6");
						break;
					}
					continue;
				case 2:
					if (!actor.testFlags(Actor.DEFEATED)) {
						continue;
					}
					break;
				case 3:
					if (playerActor.testFlags(Actor.DEFEATED)) {
						System.out.println(
								"script precondition:\u5f53\u73a9\u5bb6\u6218\u6597\u5931\u8d25\u65f6, actorID=" + actor.id);
						break;
					}
					continue;
				default:
					break;
			}
			// Offset 1 holds the unit count that checkConditions reads first.
			actor.conditionPos = 1;
			if (checkConditions(actor)) {
				actor.scriptStart = (short) ((i + 1) % actor.conditions.length);
				actor.scriptRunning = true;
				byte[] conducts = actor.conducts[i];
				// The current state is stored before setState(13) so runScript can return to it.
				returnState = (byte) state;
				scriptActor = actor;
				scriptBytes = conducts;
				opIndex = 0;
				bytePos = 0;
				opCount = scriptBytes[bytePos++];
				setState(13);
				return;
			}
		}
		actor.scriptStart = 0;
	}

	/** Checks the condition units of the current condition until one fails */
	private static boolean checkConditions(Actor actor) {
		// Stops at the first false unit; each unit reads its arguments through condArgSizes.
		boolean result = true;
		int checked = 0;
		byte unitCount = actor.condition[actor.conditionPos++];
		while (result && checked < unitCount) {
			checked++;
			byte conditionId;
			switch (conditionId = actor.condition[actor.conditionPos++]) {
				case 5: {
					int index = readConditionArg(actor, conditionId, 0);
					int op = readConditionArg(actor, conditionId, 1);
					int value = readConditionArg(actor, conditionId, 2);
					result = compareValues(taskValues[index], op, value);
					break;
				}
				case 6: {
					if (actor.attributes == null) {
						result = false;
						break;
					}
					int index = readConditionArg(actor, conditionId, 0);
					int op = readConditionArg(actor, conditionId, 1);
					int value = readConditionArg(actor, conditionId, 2);
					// Attribute 10 is compared by its low 16 bits.
					if (index == 10) {
						result = compareValues(playerActor.attributes[index] & 0xffff, op, value);
						break;
					}
					result = compareValues(playerActor.attributes[index], op, value);
					break;
				}
				case 7: {
					readConditionArg(actor, conditionId, 0);
					int op = readConditionArg(actor, conditionId, 1);
					int value = readConditionArg(actor, conditionId, 2);
					System.out.println("Ti\u1ebft \u0111i\u1ec1u ki\u1ec7n, \u0111\u00e3 kh\u00f4ng \u0111\u1ea1t \u0111\u01b0\u1ee3c!");
					result = compareValues(0, op, value);
					break;
				}
				case 8: {
					int index = readConditionArg(actor, conditionId, 0);
					int op = readConditionArg(actor, conditionId, 1);
					int value = readConditionArg(actor, conditionId, 2);
					result = compareValues(vars[index], op, value);
					break;
				}
				case 9: {
					int textIndex = readConditionArg(actor, conditionId, 0);
					int option;
					// The text at textIndex holds the expected option number; a match resets
					// selectedOption to -1 so it fires once.
					if ((option = Integer.parseInt(sceneTexts[textIndex].trim())) <= 0 || option > 4) {
						System.out.println("WARNNING >> checkCondition(): \u5bf9\u8bdd\u4e2d\u5305\u542b ,textIndex="
								+ option + " maybe illegal!");
					}
					if (result = selectedOption == option) {
						selectedOption = -1;
					}
					break;
				}
				case 10: {
					readConditionArg(actor, conditionId, 0);
					int key = readConditionArg(actor, conditionId, 1);
					boolean pressed;
					// Key codes 0 to 4 map to key masks and 99 always passes.
					switch (key) {
						case 0:
							pressed = Keys.isPressed(16384);
							break;
						case 1:
							pressed = Keys.isPressed(4);
							break;
						case 2:
							pressed = Keys.isPressed(8);
							break;
						case 3:
							pressed = Keys.isPressed(1);
							break;
						case 4:
							pressed = Keys.isPressed(2);
							break;
						case 99:
							pressed = true;
							break;
						default:
							pressed = false;
							break;
					}
					result = pressed;
					break;
				}
				default:
					System.out.println("ERRROR >> checkCondition(): invalid conditionID=" + conditionId
							+ "\n\tScript.bin export error!");
					break;
			}
		}
		return result;
	}

	private static int readConditionArg(Actor actor, int conditionId, int argIndex) {
		// Argument sizes come from condArgSizes and conditionPos advances past each value.
		byte size = condArgSizes[conditionId][argIndex];
		int value = Util.readValue(actor.condition, actor.conditionPos, size);
		actor.conditionPos += size;
		return value;
	}

	private static boolean isNearPlayer(Actor actor) {
		Actor player = playerActor;
		// Attribute 64 uses a box touch test; otherwise the Manhattan distance must be under
		// 12288, 48 pixels in fixed point.
		if (actor.hasAttribute(64)) {
			return actor.touches(player);
		}
		return Math.abs(actor.x - player.x) + Math.abs(actor.y - player.y) < 12288;
	}

	/** Operators: 0 &gt;, 1 &gt;=, 2 ==, 3 &lt;=, 4 &lt;, 5 != */
	private static boolean compareValues(int value, int op, int target) {
		switch (op) {
			case 0:
				return value > target;
			case 1:
				return value >= target;
			case 2:
				return value == target;
			case 3:
				return value <= target;
			case 4:
				return value < target;
			case 5:
				return value != target;
			default:
				return false;
		}
	}

	private static void drawDialog(Graphics g) {
		// The portrait is centred in box 0; a choice dialog draws its options and returns without
		// the text pass, while narration draws only the text.
		drawGameScene(g);
		switch (dialogType) {
			case 0:
			case 1:
				if (dialogSide == 0) {
					DialogFrame.paint(g, 0);
					drawPublicFrame(g, dialogPortrait, dialogBoxes[0][1] + (dialogBoxes[0][3] >> 1),
							dialogBoxes[0][2] + (dialogBoxes[0][4] >> 1));
					break;
				}
				DialogFrame.paint(g, 1);
				drawPublicFrame(g, dialogPortrait, dialogBoxes[0][1] + (dialogBoxes[0][3] >> 1),
						dialogBoxes[0][2] + (dialogBoxes[0][4] >> 1));
				break;
			case 2: {
				DialogFrame.paint(g, 2);
				int[] box = dialogBoxes[0];
				int x = box[1];
				int y = box[2];
				int width = box[3];
				for (int k = firstOptionVisible ? 0 : 1; k < optionCount; k++) {
					if (selectedOption == k) {
						g.setColor(16711680);
						g.fillRect(x, y, width, Res.fontHeight);
						g.setColor(-16711681);
					} else {
						g.setColor(textColor);
					}
					String option = dialogString.substring(optionStarts[k], optionStarts[k + 1]);
					// Only a selected option too wide for the frame scrolls with drawMarquee;
					// others are clipped to their row.
					if (selectedOption == k && Res.menuFont.stringWidth(option) >= width) {
						Util.drawMarquee(g, option, x, y, width, Res.fontHeight);
					} else {
						g.setClip(x, y, width, Res.fontHeight);
						g.drawString(option, x, y, 20);
						g.setClip(0, 0, 240, 320);
					}
					y += Res.fontHeight;
				}
				return;
			}
			case 3:
				break;
			default:
				return;
		}
		drawDialogText(g, 2, -1, dialogBoxes[1]);
	}

	private static void drawPublicFrame(Graphics g, int frame, int x, int y) {
		if (frame == -1) {
			return;
		}
		byte animIndex;
		// The portrait animation index comes from configA[34]; the offsets box is sized by the
		// frame count of the first animation used.
		if ((animIndex = configA[34]) >= 0 && animIndex <= animCount) {
			Animation anim;
			if ((anim = animations[animIndex]) == null) {
				System.out.println(
						">>drawPublicFrame(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!! Or you dont select this animation into this scene! Or has error in load animation");
				return;
			}
			if (frameCoordsBox == null) {
				frameCoordsBox = new short[anim.frameCount][2];
			}
			anim.getFrameOffset((short) frame, frameCoordsBox[frame]);
			anim.paintFrame(g, frame, frameCoordsBox[frame][0], x, y, false);
			return;
		}
		System.out.println(">>drawPublicFrame(): \"PUBLIC\" animation wasn't loaded!");
	}

	/** Draws the dialog text from charStart, at most two lines, applying the text signs */
	private static void drawDialogText(Graphics g, int type, int title, int[] boxSpec) {
		// Text starts 4 pixels inside the box and wraps when a character would pass its right
		// edge; for each character the signs are scanned for one at that index. At the start of a
		// third line charEnd becomes that index, which ends the loop.
		int x = boxSpec[1] + 4;
		int y = boxSpec[2] + 4;
		int lines = 0;
		g.setColor(textColor);
		for (int i = charStart; i < charEnd; i++) {
			boolean lineBreak = false;
			int pos = 0;
			int sign = 0;
			while (sign < signCount) {
				if (i != dialogSigns[pos]) {
					pos += 3;
					sign++;
					continue;
				}
				switch (dialogSigns[pos + 1]) {
					case 0:
						lineBreak = true;
						break;
					case 1: {
						short colorIndex;
						if ((colorIndex = dialogSigns[pos + 2]) == -1) {
							g.setColor(16777215);
							break;
						}
						g.setColor(textColors[colorIndex]);
						break;
					}
					case 2: {
						short fontIndex;
						if ((fontIndex = dialogSigns[pos + 2]) == -1) {
							g.setFont(Res.menuFont);
							break;
						}
						int height = g.getFont().getHeight();
						g.setFont(fonts[fontIndex]);
						// The line moves up by half the height gained by the larger font.
						y -= g.getFont().getHeight() - height >> 1;
						break;
					}
					case 4:
					case 5:
					case 6:
						break;
					default:
						System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[pos + 1]);
						break;
				}
				break;
			}
			char c = dialogString.charAt(i);
			if (lineBreak || x + g.getFont().charWidth(c) > boxSpec[1] + boxSpec[3]) {
				lines++;
				x = boxSpec[1] + 4;
				y += Res.fontHeight;
				if (lines >= 2) {
					charEnd = i;
					continue;
				}
			}
			g.drawChar(c, x, y, 20);
			x += g.getFont().charWidth(c);
			// Drawing the last character marks the whole text as shown.
			if (i == dialogString.length() - 1) {
				charEnd = dialogString.length();
			}
		}
		lastColor = g.getColor();
	}

	/** Returns the actor with the id, activating it if needed */
	private static Actor getRole(int actorId) {
		// A negative id returns null; an inactive actor is forced active.
		if (actorId < 0) {
			return null;
		}
		Actor role = null;
		if (actorSlot[actorId] != -1) {
			role = actors[actorSlot[actorId]];
		}
		if (role == null) {
			role = getActor(actorId);
			System.out.println(
					">>\u8ddf\u968f\u5bf9\u8c61\u4e0d\u5728\u6fc0\u6d3b\u533a\u57df\u9700\u8981\u5f3a\u5236\u6fc0\u6d3b\uff1aroleID="
							+ actorId);
		}
		if (role == null) {
			System.out.println(
					"runScript()->getObject(): \u89d2\u8272\u6ca1\u6709\u521b\u5efa,\u8bf7\u68c0\u6d4b\u662f\u5426actived\uff01actorID="
							+ actorId);
		}
		return role;
	}

	private static int readConductArg(int conductId, int argIndex) {
		// Argument sizes come from conductArgSizes and bytePos advances past each value.
		byte size = conductArgSizes[conductId][argIndex];
		int value = Util.readValue(scriptBytes, bytePos, size);
		bytePos += size;
		return value;
	}

	/** Keeps the values the active actors want saved for the scene */
	private static final void cacheActorData(int scene) {
		// Actors with the tested flags and a save key pair store their listed properties and
		// attributes in order; the key packs the scene in 6 bits above a 24-bit id, e.g. scene 2
		// and id 7 give "33554439".
		int slot = activeHead;
		while (slot >= 0) {
			Actor actor;
			byte[][] keys;
			if ((actor = actors[slot]) != null && actor.testFlags(-2147483628) && (keys = actor.getSaveData()) != null) {
				if (keys.length != 2) {
					System.out.println("ERROR: " + actor
							+ ", \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4");
					slot = nextActive[slot];
					continue;
				}
				int propCount = keys[0] == null ? 0 : keys[0].length;
				int attrCount = keys[1] == null ? 0 : keys[1].length;
				short[] values = new short[propCount + attrCount];
				int pos = 0;
				if (keys[0] != null) {
					for (int i = 0; i < propCount; i++) {
						values[pos++] = actor.getProperty(keys[0][i]);
					}
				}
				if (keys[1] != null) {
					for (int i = 0; i < attrCount; i++) {
						values[pos++] = actor.attributes[keys[1][i]];
					}
				}
				saveCache.put(String.valueOf((scene & 0x3f) << 24 | actor.id & 0xffffff), values);
			}
			slot = nextActive[slot];
		}
	}

	/**
	 * Loading step reached so far.
	 */
	public static int getLoadStep() {
		return loadStep;
	}

	/**
	 * Runs one loading step and returns its number.
	 */
	public static int advanceLoad() {
		return loadNextStep();
	}
}
