/*
 * Writes the game data under src/main/resources: bin/ (config, animations, scenes, scripts,
 * dialogs, tile maps), img/ (placeholder images, one flat colour each) and snd/ (a silent tune).
 * Run from the project folder: java tools/GenerateData.java
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class GenerateData {
	/**
	 * Every output path is relative to the working directory, so running from elsewhere writes the
	 * tree there.
	 */
	static final String OUT = "src/main/resources/";

	// actor types
	static final int PLAYER = 0, DIRECTOR = 1, ENEMY = 2, NPC = 3, GOAL = 4, SPECIAL = 5, EFFECT = 28;

	// animations
	static final int A_PLAYER = 0, A_ENEMY = 1, A_NPC = 2, A_GOAL = 3, A_SPECIAL = 4, A_EFFECT = 5, A_PORTRAIT = 6,
			A_DIRECTOR = 7, A_MENU = 32, ANIM_COUNT = 33;

	public static void main(String[] args) throws IOException {
		new File(OUT + "bin").mkdirs();
		new File(OUT + "img").mkdirs();
		new File(OUT + "snd").mkdirs();
		images();
		sound();
		// Scenes are built first because config.bin needs their byte offsets inside scenes.bin.
		byte[][] scenes = { scene0(), scene1(), scene2(), scene3() };
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		// One extra slot holds the total length, so scene i spans offsets[i] up to offsets[i + 1];
		// if scene 0 were 500 bytes, scene 1 would start at 500.
		int[] offsets = new int[scenes.length + 1];
		for (int i = 0; i < scenes.length; i++) {
			offsets[i] = all.size();
			all.write(scenes[i]);
		}
		offsets[scenes.length] = all.size();
		write("bin/scenes.bin", all.toByteArray());
		config(offsets);
		animations();
		scripts();
		// Each block is col1, row1, col2, row2, inclusive; { 20, 14, 26, 14 } is one row of seven
		// blocks, columns 20 to 26 on row 14.
		map(0, 100, new int[][] { { 20, 14, 26, 14 }, { 50, 16, 51, 17 }, { 86, 15, 93, 15 } });
		map(1, 80, new int[][] { { 30, 15, 36, 15 } });
		map(2, 40, new int[][] { { 18, 16, 19, 17 } });
		// With no blocks, scene 3's map is only sky and the ground rows.
		map(3, 30, new int[0][]);
	}

	// ---- images and sound ----

	static void images() throws IOException {
		image("logo", 160, 80, 0xff8b1a1a);
		image("beijing01", 240, 320, 0xff1a2a4a);
		image("loading", 200, 24, 0xffe08020);
		// Alpha 0 in an ARGB image makes this sheet fully transparent.
		image("ui", 100, 36, 0x00000000);
		image("player", 48, 48, 0xff30a030);
		image("enemy", 48, 48, 0xffc03030);
		image("npc", 48, 48, 0xff3060c0);
		image("goal", 16, 48, 0xffe0d020);
		image("special", 96, 96, 0xff9040c0);
		image("effect", 60, 60, 0xfff0a040);
		image("portrait", 48, 48, 0xffd0b090);
		image("director", 8, 8, 0xff808080);
		image("menu", 160, 40, 0xff40c0c0);
	}

	/**
	 * Every pixel gets the same colour, so each sheet is one flat rectangle of the given size.
	 */
	static void image(String name, int w, int h, int argb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, argb);
			}
		}
		ImageIO.write(img, "png", new File(OUT + "img/" + name + ".png"));
	}

	/** Half a second of silence, 8 kHz 8 bit mono */
	static void sound() throws IOException {
		int samples = 4000;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write("RIFF".getBytes());
		// The RIFF size is everything after this field: "WAVE", the 24-byte fmt chunk and the
		// 8-byte data header (36 bytes), plus the samples.
		le(b, 36 + samples, 4);
		b.write("WAVEfmt ".getBytes());
		// The fmt fields follow: chunk length 16, PCM format 1, one channel, 8000 samples per
		// second, byte rate 8000 (rate × 1 channel × 1 byte), block align 1, 8 bits.
		le(b, 16, 4);
		le(b, 1, 2);
		le(b, 1, 2);
		le(b, 8000, 4);
		le(b, 8000, 4);
		le(b, 1, 2);
		le(b, 8, 2);
		b.write("data".getBytes());
		le(b, samples, 4);
		for (int i = 0; i < samples; i++) {
			// 8-bit PCM samples are unsigned, so 128 is the midpoint and every sample is silent.
			b.write(128);
		}
		write("snd/0.wav", b.toByteArray());
	}

	/**
	 * Writes the n low bytes of v, least significant first; the header size 4036 (0x0FC4) with n =
	 * 4 gives C4 0F 00 00.
	 */
	static void le(ByteArrayOutputStream b, int v, int n) {
		for (int i = 0; i < n; i++) {
			b.write(v >> 8 * i & 0xff);
		}
	}

	// ---- config.bin ----

	static void config(int[] sceneOffsets) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// The scene count is one less than the offsets, since the last offset is the end of
		// scenes.bin.
		d.writeByte(sceneOffsets.length - 1);
		for (int o : sceneOffsets) {
			d.writeInt(o);
		}
		d.writeByte(ANIM_COUNT);
		// Every scene loads these animations; perScene adds extras, one entry per scene in scene
		// order, so only scene 0 also loads the special actor.
		int[] common = { A_PLAYER, A_PORTRAIT, A_EFFECT, A_DIRECTOR, A_NPC, A_GOAL, A_ENEMY };
		int[][] perScene = { { A_SPECIAL }, {}, {}, {} };
		for (int[] extra : perScene) {
			// Each scene gets a 128-bit set of animation ids spread over two longs.
			long[] mask = new long[2];
			for (int a : common) {
				// The shift count is 63 - a % 64, so bits count from the most significant end:
				// A_PLAYER (0) is the top bit of mask[0] and A_SPECIAL (4) is bit 59.
				mask[a / 64] |= 1L << 63 - a % 64;
			}
			for (int a : extra) {
				mask[a / 64] |= 1L << 63 - a % 64;
			}
			d.writeLong(mask[0]);
			d.writeLong(mask[1]);
		}
		// per actor type: animation (configA), walk speed in px (configB), damage of its hits (configC)
		int size = 35;
		// Rows not assigned below stay { 0, 0, 0 }, as new byte arrays are zero-filled.
		byte[][] cfg = new byte[size][3];
		cfg[PLAYER] = new byte[] { A_PLAYER, 4, 0 };
		cfg[DIRECTOR] = new byte[] { A_DIRECTOR, 2, 0 };
		cfg[ENEMY] = new byte[] { A_ENEMY, 2, 8 };
		cfg[NPC] = new byte[] { A_NPC, 2, 0 };
		cfg[GOAL] = new byte[] { A_GOAL, 0, 0 };
		cfg[SPECIAL] = new byte[] { A_SPECIAL, 0, 0 };
		cfg[EFFECT] = new byte[] { A_EFFECT, 0, 0 };
		cfg[34] = new byte[] { A_PORTRAIT, 0, 0 };
		// The count byte is followed by exactly 35 × 3 bytes, one row per actor type index 0 to
		// 34.
		d.writeByte(size);
		for (byte[] c : cfg) {
			d.write(c);
		}
		write("bin/config.bin", b.toByteArray());
	}

	// ---- animation.bin ----

	/** A frame: sheet rectangle, top left from the feet, body box, attack box */
	static int[] frame(int sx, int sy, int w, int h, int ox, int oy, int[] body, int[] attack) {
		// Slots 0–3 hold the sheet rectangle, 4–5 the draw offset, 6–9 the body box and 10–13 the
		// attack box.
		int[] f = new int[14];
		f[0] = sx;
		f[1] = sy;
		f[2] = w;
		f[3] = h;
		f[4] = ox;
		f[5] = oy;
		System.arraycopy(body, 0, f, 6, 4);
		// A null attack leaves slots 10–13 at 0.
		if (attack != null) {
			System.arraycopy(attack, 0, f, 10, 4);
		}
		return f;
	}

	/** A standing frame of w x h with its body box and no attack */
	static int[] stand(int w, int h) {
		// stand(24, 40) gives offset (-12, -40) and body box (-12, -40, 12, 0), so the image is
		// centred over the feet point.
		return frame(0, 0, w, h, -w / 2, -h, new int[] { -w / 2, -h, w / 2, 0 }, null);
	}

	static byte[] animation(String sheet, int[][] frames, int[][] actions) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// writeUTF prefixes the sheet name with its 2-byte length, then the frame count and 14
		// shorts per frame follow.
		d.writeUTF(sheet);
		d.writeShort(frames.length);
		for (int[] f : frames) {
			for (int v : f) {
				d.writeShort(v);
			}
		}
		// Action and per-action frame counts are single bytes, then each action lists frame
		// indexes as shorts.
		d.writeByte(actions.length);
		for (int[] a : actions) {
			d.writeByte(a.length);
			for (int v : a) {
				d.writeShort(v);
			}
		}
		return b.toByteArray();
	}

	static void animations() throws IOException {
		// Ids with no animation stay null and are skipped when writing.
		byte[][] anims = new byte[ANIM_COUNT][];
		int[] body = { -10, -40, 10, 0 };
		// player: stand, walk, run, jump, crouch, slide, attack, dash attack, super, hurt, lost
		anims[A_PLAYER] = animation("player", new int[][] { stand(24, 40), frame(0, 0, 24, 38, -12, -38, body, null),
				frame(0, 0, 24, 36, -12, -40, body, null), frame(0, 0, 24, 24, -12, -24, new int[] { -10, -24, 10, 0 }, null),
				frame(0, 0, 36, 20, -18, -20, new int[] { -18, -20, 18, 0 }, null),
				frame(0, 0, 40, 40, -12, -40, body, new int[] { 10, -36, 34, -16 }),
				frame(0, 0, 46, 36, -12, -36, body, new int[] { 10, -34, 40, -8 }),
				frame(0, 0, 40, 16, -20, -16, new int[] { -20, -16, 20, 0 }, null) },
				new int[][] { { 0 }, { 0, 1 }, { 2, 1 }, { 2 }, { 3 }, { 4, 4, 4 }, { 0, 5, 5, 0 }, { 6, 6, 6 },
						{ 0, 2, 0, 2 }, { 3, 3 }, { 7 } });
		// others: stand, walk, attack, hurt, defeated
		anims[A_ENEMY] = animation("enemy", new int[][] { stand(24, 40), frame(0, 0, 24, 38, -12, -38, body, null),
				frame(0, 0, 40, 40, -12, -40, body, new int[] { 8, -34, 28, -16 }),
				frame(0, 0, 40, 16, -20, -16, new int[] { -20, -16, 20, 0 }, null) },
				new int[][] { { 0 }, { 0, 1 }, { 0, 2, 2, 0 }, { 1, 1 }, { 3 } });
		// NPC actions follow the same five slots as the enemy, but attack, hurt and defeated all
		// reuse the standing frame.
		anims[A_NPC] = animation("npc", new int[][] { stand(24, 40), frame(0, 0, 24, 38, -12, -38, body, null) },
				new int[][] { { 0 }, { 0, 1 }, { 0 }, { 0 }, { 0 } });
		anims[A_GOAL] = animation("goal", new int[][] { stand(16, 48) }, new int[][] { { 0 } });
		anims[A_SPECIAL] = animation("special",
				new int[][] { stand(96, 96), frame(0, 0, 80, 96, -40, -96, new int[] { -40, -96, 40, 0 }, null) },
				new int[][] { { 0, 1 } });
		// drawn by state 18 at the player less its own size: this offset puts it over the player
		anims[A_EFFECT] = animation("effect", new int[][] { frame(0, 0, 60, 60, 16, 90, new int[] { 0, 0, 60, 60 }, null),
				frame(0, 0, 60, 60, 16, 90, new int[] { 0, 0, 60, 60 }, null) }, new int[][] { { 0, 1 } });
		// portraits: player, friend, stranger, centred on the frame box
		anims[A_PORTRAIT] = animation("portrait", new int[][] { frame(0, 0, 48, 48, -24, -24, new int[4], null),
				frame(0, 0, 40, 48, -20, -24, new int[4], null), frame(0, 0, 44, 44, -22, -22, new int[4], null) },
				new int[][] { { 0, 1, 2 } });
		anims[A_DIRECTOR] = animation("director", new int[][] { stand(8, 8) }, new int[][] { { 0 } });
		// menu: 10 frames of the emblem, a label per item (wider for later ones), 2 cursor frames
		int[][] menuFrames = new int[18][];
		for (int i = 0; i < 10; i++) {
			// Each emblem frame is 2 px wider and 1 px further left, so it stays centred: i = 9
			// gives width 158 at -79.
			menuFrames[i] = frame(0, 0, 140 + 2 * i, 30, -70 - i, 40, new int[4], null);
		}
		for (int i = 0; i < 6; i++) {
			// Label i is 40 + 20 × i wide with its offset at minus half that; i = 5 gives 140 at
			// -70.
			menuFrames[10 + i] = frame(0, 0, 40 + 20 * i, 24, -20 - 10 * i, -12, new int[4], null);
		}
		// The two cursor frames sit 4 px apart, so cycling action 2 makes the cursor move.
		menuFrames[16] = frame(0, 0, 8, 24, -110, -12, new int[4], null);
		menuFrames[17] = frame(0, 0, 8, 24, -106, -12, new int[4], null);
		anims[A_MENU] = animation("menu", menuFrames,
				new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, { 10, 11, 12, 13, 14, 15 }, { 16, 17 } });
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// The index is ANIM_COUNT + 1 int offsets counted from the end of the index, the last one
		// being the total data size.
		d.writeShort(ANIM_COUNT);
		int offset = 0;
		for (int i = 0; i <= ANIM_COUNT; i++) {
			d.writeInt(offset);
			// A null entry adds nothing, so it gets the same offset as the next one: ids 8 to 32
			// all share A_MENU's start, leaving ids 8 to 31 zero-length.
			if (i < ANIM_COUNT && anims[i] != null) {
				offset += anims[i].length;
			}
		}
		for (byte[] a : anims) {
			if (a != null) {
				d.write(a);
			}
		}
		write("bin/animation.bin", b.toByteArray());
	}

	// ---- scenes.bin ----

	/**
	 * An actor record of 16 shorts (see Actor): type, spare, load flags, x, y, direction, script
	 * group, layer, HP, status, load box, parameter, attribute bits.
	 */
	static int[] actor(int type, int flags, int x, int y, int group, int hp, int param) {
		// Direction is always 1 and the layer 5 for the player, 3 otherwise; the load box spans x
		// ± 24 and y - 64 to y + 8, so (40, 288) gives (16, 224, 64, 296).
		return new int[] { type, 0, flags, x, y, 1, group, type == PLAYER ? 5 : 3, hp, 0, x - 24, y - 64, x + 24, y + 8,
				param, 0 };
	}

	/** A cutscene: length in steps, then per actor its id and frames (start, x, y, action, dir, visible) */
	static Object[] cutscene(int length, Object... actorsAndFrames) {
		// The rest must alternate an Integer actor id and an int[][] of frames, as scene() casts
		// them and throws ClassCastException on anything else.
		Object[] c = new Object[actorsAndFrames.length + 1];
		c[0] = length;
		System.arraycopy(actorsAndFrames, 0, c, 1, actorsAndFrames.length);
		return c;
	}

	static byte[] scene(int number, List<int[]> actors, Object[]... cutscenes) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(number);
		d.writeInt(1); // flag 1: actors and player
		d.writeShort(0);
		d.writeShort(actors.size());
		// Offsets are in bytes, 2 per short, so each 16-short actor takes 32 and scene 0's 14
		// actors start at 0, 32, … 448.
		int offset = 0;
		for (int i = 0; i <= actors.size(); i++) {
			d.writeInt(offset);
			if (i < actors.size()) {
				offset += actors.get(i).length * 2;
			}
		}
		for (int[] a : actors) {
			for (int v : a) {
				d.writeShort(v);
			}
		}
		// A scene with no cutscenes still writes a count byte of 0.
		d.writeByte(cutscenes.length);
		for (Object[] c : cutscenes) {
			d.writeShort((Integer) c[0]);
			// Each actor in a cutscene takes one id and one frame array, hence half the remaining
			// entries.
			d.writeByte((c.length - 1) / 2);
			for (int i = 1; i < c.length; i += 2) {
				d.writeShort((Integer) c[i]);
				int[][] frames = (int[][]) c[i + 1];
				d.writeByte(frames.length);
				for (int[] f : frames) {
					// A frame record is 9 bytes: start step, x and y as shorts, then action,
					// direction and visibility as bytes.
					d.writeShort(f[0]);
					d.writeShort(f[1]);
					d.writeShort(f[2]);
					d.writeByte(f[3]);
					d.writeByte(f[4]);
					d.writeByte(f[5]);
				}
			}
		}
		return b.toByteArray();
	}

	static byte[] scene0() throws IOException {
		List<int[]> a = new ArrayList<>();
		a.add(actor(PLAYER, 0x0c, 40, 288, -1, 100, 0)); // 0
		a.add(actor(NPC, 0x08, 160, 288, 1, 100, 0)); // 1 friend: dialogs and a choice
		a.add(actor(ENEMY, 0x48, 460, 288, -1, 40, 0)); // 2 comes back when out of view
		a.add(actor(ENEMY, 0x08, 640, 288, 2, 40, 0)); // 3 its defeat counts in task 0
		a.add(actor(NPC, 0x04, 40, 288, 0, 100, 0)); // 4 watcher: what happens when the player loses
		a.add(actor(NPC, 0x08, 760, 288, 3, 100, 0)); // 5 teleport: up near it jumps past the wall
		a.add(actor(DIRECTOR, 0x00, 1300, 288, -1, 100, 0)); // 6 starts cutscene 0, skippable
		a.add(actor(NPC, 0x08, 1340, 288, -1, 100, 0)); // 7 walks in the cutscene
		a.add(actor(NPC, 0x08, 1440, 240, 4, 100, 0)); // 8 door to scene 1, on the platform
		a.add(actor(NPC, 0x08, 300, 288, 5, 100, 0)); // 9 hermit: hands the screen to the special actor
		a.add(actor(SPECIAL, 0x0a, 330, 288, -1, 100, 40)); // 10 special actor, 40 frames
		a.add(actor(NPC, 0x08, 1000, 288, 6, 100, 0)); // 11 lookout: camera moves and an ambush
		a.add(actor(GOAL, 0x08, 1570, 288, -1, 100, 0)); // 12 clears the scene
		a.add(actor(ENEMY, 0x0a, 1096, 288, -1, 40, 0)); // 13 ambush, added by the lookout
		// Actor 6 stays invisible while it moves from 1300 to 1450 by step 38; actor 7 walks from
		// 1340 to 1480 by step 36, then stands with direction 0 at step 37.
		return scene(0, a, cutscene(40, 6, new int[][] { { 0, 1300, 288, 0, 1, 0 }, { 38, 1450, 288, 0, 1, 0 } }, 7,
				new int[][] { { 0, 1340, 288, 1, 1, 1 }, { 36, 1480, 288, 1, 1, 1 }, { 37, 1480, 288, 0, 0, 1 } }));
	}

	static byte[] scene1() throws IOException {
		List<int[]> a = new ArrayList<>();
		a.add(actor(PLAYER, 0x0c, 40, 288, -1, 100, 0)); // 0
		a.add(actor(NPC, 0x04, 40, 288, 0, 100, 0)); // 1 watcher
		a.add(actor(ENEMY, 0x08, 400, 288, -1, 40, 0)); // 2
		a.add(actor(NPC, 0x08, 600, 288, 1, 100, 0)); // 3 starts the cutscene and the screen effects
		a.add(actor(DIRECTOR, 0x02, 600, 288, -1, 100, 1)); // 4 cutscene 0, added by 3, camera on the player
		a.add(actor(GOAL, 0x08, 1240, 288, -1, 100, 0)); // 5
		// Actor 4 stays hidden at 600 while actor 3 walks from 600 to 700 by step 28 of 30.
		return scene(1, a, cutscene(30, 4, new int[][] { { 0, 600, 288, 0, 1, 0 } }, 3,
				new int[][] { { 0, 600, 288, 1, 1, 1 }, { 28, 700, 288, 1, 1, 1 } }));
	}

	static byte[] scene2() throws IOException {
		List<int[]> a = new ArrayList<>();
		a.add(actor(PLAYER, 0x0c, 40, 288, -1, 100, 0)); // 0
		a.add(actor(NPC, 0x04, 40, 288, 0, 100, 0)); // 1 watcher
		a.add(actor(ENEMY, 0x08, 200, 288, -1, 40, 0)); // 2
		a.add(actor(ENEMY, 0x08, 420, 288, -1, 40, 0)); // 3
		a.add(actor(GOAL, 0x08, 600, 288, -1, 100, 0)); // 4
		return scene(2, a);
	}

	/** The last scene, which the level menu does not offer */
	static byte[] scene3() throws IOException {
		List<int[]> a = new ArrayList<>();
		a.add(actor(PLAYER, 0x0c, 40, 288, -1, 100, 0)); // 0
		a.add(actor(NPC, 0x04, 40, 288, 0, 100, 0)); // 1 watcher
		a.add(actor(ENEMY, 0x08, 300, 288, -1, 100, 0)); // 2 the strongest enemy
		a.add(actor(GOAL, 0x08, 440, 288, -1, 100, 0)); // 3
		return scene(3, a);
	}

	// ---- tile maps ----

	/** Sky, ground in the bottom three rows, and blocks given as col1, row1, col2, row2 */
	static void map(int scene, int columns, int[][] blocks) throws IOException {
		// Row count is fixed at 21; the file is a 20-byte header then one kind byte per tile, so
		// scene 0's 100 columns give 2100 tile bytes.
		int rows = 21;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(columns);
		d.writeShort(rows);
		// Each kind is an RGB colour and a byte, 0 for the sky kind and 1 for the other two; tile
		// bytes index this array.
		int[][] kinds = { { 0x5878b0, 0 }, { 0x705030, 1 }, { 0x985838, 1 } };
		d.writeByte(kinds.length);
		for (int[] k : kinds) {
			d.writeInt(k[0]);
			d.writeByte(k[1]);
		}
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				// Rows 18 to 20 are the bottom three, given kind 1.
				int kind = r >= 18 ? 1 : 0;
				for (int[] k : blocks) {
					// Bounds are inclusive on both ends, and a block also overrides ground rows it
					// covers.
					if (c >= k[0] && c <= k[2] && r >= k[1] && r <= k[3]) {
						kind = 2;
					}
				}
				d.writeByte(kind);
			}
		}
		write("bin/map" + scene + ".bin", b.toByteArray());
	}

	// ---- script.bin: scripts, then dialogs ----

	/** Condition block: precondition, then units (id and args as in GameCanvas.condArgSizes) */
	static byte[] cond(int pre, int[]... units) throws IOException {
		// The head holds the precondition and unit count; units() adds a size prefix before it.
		return units(new byte[] { (byte) pre, (byte) units.length }, units, true);
	}

	/** Conduct block: the conducts (id and args as in GameCanvas.conductArgSizes) */
	static byte[] conducts(int[]... units) throws IOException {
		return units(new byte[] { (byte) units.length }, units, false);
	}

	/**
	 * Indexed by condition id: 1 means a byte argument, anything else a short; ids 0 to 4 take no
	 * arguments.
	 */
	static final int[][] COND_SIZES = { {}, {}, {}, {}, {}, { 2, 1, 2 }, { 2, 1, 2 }, { 2, 1, 2 }, { 2, 1, 2 }, { 2 },
			{ 1, 1 } };

	static final int[][] CONDUCT_SIZES = { { 2, 1, 1 }, { 2, 2, 2, 1 }, { 1, 2, 2, 1 }, { 2, 2, 2, 1 }, { 2 }, { 2, 1 },
			{ 2, 2, 1 }, { 1, 2, 2 }, { 1, 2, 2 }, { 1, 2, 2 }, { 1, 2, 1, 2, 2 }, { 2, 2, 1, 2 }, { 2, 2, 1 },
			{ 2, 1 }, { 1 }, { 2, 1, 2 }, { 2, 1, 2 }, { 1 }, { 1 }, { 1 }, { 2, 2 }, { 2, 2, 2 }, { 1, 2 },
			{ 2, 2, 2 }, { 2 }, { 2, 2 }, { 2 } };

	static byte[] units(byte[] head, int[][] units, boolean condition) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		for (int[] u : units) {
			// An id beyond the table throws ArrayIndexOutOfBoundsException.
			int[] sizes = (condition ? COND_SIZES : CONDUCT_SIZES)[u[0]];
			// A unit with the wrong number of arguments throws here rather than writing a block
			// misaligned for everything after it.
			if (sizes.length != u.length - 1) {
				throw new IllegalArgumentException("unit " + u[0] + " takes " + sizes.length + " arguments");
			}
			d.writeByte(u[0]);
			for (int i = 0; i < sizes.length; i++) {
				if (sizes[i] == 1) {
					d.writeByte(u[i + 1]);
				} else {
					// writeShort keeps the low 16 bits, so the -1 in conduct 10 is written as
					// 0xFFFF.
					d.writeShort(u[i + 1]);
				}
			}
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		// The size counts only the unit bytes, not the head after it: cond(3, { 8, 21, 2, 0 })
		// gives size 6 (1 + 2 + 1 + 2), then bytes 3 and 1, 12 bytes in all.
		out.writeInt(body.size());
		out.write(head);
		out.write(body.toByteArray());
		return b.toByteArray();
	}

	/** A script group: its sub scripts as pairs of condition and conduct blocks */
	static byte[] group(byte[]... pairs) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// All condition blocks come first, then all conduct blocks in the same order, so sub
		// script i uses the i-th of each.
		d.writeShort(pairs.length / 2);
		for (int i = 0; i < pairs.length; i += 2) {
			d.write(pairs[i]);
		}
		for (int i = 1; i < pairs.length; i += 2) {
			d.write(pairs[i]);
		}
		return b.toByteArray();
	}

	static byte[] block(byte[]... groups) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// Groups follow back to back with no offset table, each sized only by its own blocks.
		d.writeShort(groups.length);
		for (byte[] g : groups) {
			d.write(g);
		}
		return b.toByteArray();
	}

	/** A dialog text: the string, then its signs as (char index, type, value) */
	static byte[] texts(Object... textsAndSigns) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(textsAndSigns.length / 2);
		for (int i = 0; i < textsAndSigns.length; i += 2) {
			int[] signs = (int[]) textsAndSigns[i + 1];
			// The count is of shorts, three per sign, so text 0's array is 12 shorts holding 4
			// signs; the string follows its signs.
			d.writeShort(signs.length);
			for (int s : signs) {
				d.writeShort(s);
			}
			d.writeUTF((String) textsAndSigns[i]);
		}
		return b.toByteArray();
	}

	static byte[] table(byte[][] blocks) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(blocks.length);
		int offset = 0;
		// Same index layout as animation.bin: count + 1 int offsets relative to the data, the last
		// being its total size.
		for (int i = 0; i <= blocks.length; i++) {
			d.writeInt(offset);
			if (i < blocks.length) {
				offset += blocks[i].length;
			}
		}
		for (byte[] block : blocks) {
			d.write(block);
		}
		return b.toByteArray();
	}

	static void scripts() throws IOException {
		// Block 0 (shared), group 0: when the player loses, fade to black once (var 21).
		byte[] base = block(group(cond(3, new int[] { 8, 21, 2, 0 }),
				conducts(new int[] { 16, 21, 1, 1 }, new int[] { 22, 4, 700 }, new int[] { 26, 700 })));
		// Scene 0, groups 1..6.
		byte[] scene0 = block(
				// 1 friend: talk (task 0 still 0): a dialog and a choice; option 1 or 2 answers; after
				// the enemy is beaten, thanks
				group(cond(1, new int[] { 5, 0, 2, 0 }),
						conducts(new int[] { 10, 0, 1, 0, 1, 0 }, new int[] { 10, 2, 1, 0, 1, 1 }),
						cond(4, new int[] { 9, 2 }),
						conducts(new int[] { 10, 1, 1, 1, 0, 3 }, new int[] { 15, 1, 1, 1 }),
						cond(4, new int[] { 9, 4 }),
						conducts(new int[] { 10, 3, 1, 0, -1, 5 }, new int[] { 0, 1, 1, 0 }),
						cond(1, new int[] { 5, 0, 1, 1 }), conducts(new int[] { 10, 0, 1, 0, 1, 6 })),
				// 2 enemy 3 defeated: task 0 + 1, then removed
				group(cond(2), conducts(new int[] { 15, 0, 0, 1 }, new int[] { 4, 3 })),
				// 3 teleport pad: up while near jumps the player past the wall
				group(cond(0, new int[] { 10, 0, 3 }), conducts(new int[] { 2, 0, 56, 17, 1 })),
				// 4 door (while HP > 0): bars in, to scene 1, bars out, narration there
				group(cond(0, new int[] { 6, 0, 0, 0 }), conducts(new int[] { 22, 2, 0 }, new int[] { 2, 1, 4, 17, 1 },
						new int[] { 22, 2, 1 }, new int[] { 10, 3, 0, 0, -1, 0 })),
				// 5 hermit: talk hands the screen to the special actor, which then goes; the hermit
				// waves and sets var 22
				group(cond(1), conducts(new int[] { 3, 10, 20, 17, 1 }, new int[] { 4, 10 }, new int[] { 5, 9, 1 },
						new int[] { 16, 22, 1, 1 }, new int[] { 26, 350 })),
				// 6 lookout, once (var 23): camera back to the platform, to the teleport pad and back
				// to the player; it walks off and an enemy is added
				group(cond(0, new int[] { 8, 23, 2, 0 }),
						conducts(new int[] { 16, 23, 1, 1 }, new int[] { 23, 23, 13, 10 }, new int[] { 25, 5, 10 },
								new int[] { 24, 0 }, new int[] { 0, 11, 1, 0 }, new int[] { 1, 11, 58, 17, 0 },
								new int[] { 3, 13, 68, 17, 0 }, new int[] { 26, 700 })));
		// Scene 1, group 1: near it once (var 24): cutscene, fades, page flip, bars out
		byte[] scene1 = block(group(cond(0, new int[] { 8, 24, 2, 0 }),
				conducts(new int[] { 16, 24, 1, 1 }, new int[] { 3, 4, 37, 17, 1 }, new int[] { 22, 4, 700 },
						new int[] { 26, 700 }, new int[] { 22, 5, 700 }, new int[] { 22, 3, 1 }, new int[] { 22, 2, 2 },
						new int[] { 26, 700 }, new int[] { 22, 2, 4 })));
		// An empty block is just a group count of 0.
		byte[] scene2 = block();
		byte[] scene3 = block();
		byte[] baseTexts = texts("...", new int[0]);
		String question = "B\u1ea1n s\u1eb5n s\u00e0ng ch\u01b0a?";
		String yes = "C\u00f3, t\u00f4i s\u1eb5n s\u00e0ng";
		String no = "Kh\u00f4ng";
		// Option signs are placed by the lengths of question and yes, so their char indexes stay
		// right if those strings change.
		byte[] texts0 = texts(
				// 0: two pages, a colour and a font sign, a line break
				"Xin ch\u00e0o! Ph\u00eda tr\u01b0\u1edbc c\u00f3 k\u1ebb th\u00f9. H\u00e3y d\u00f9ng ph\u00edm 1 \u0111\u1ec3 t\u1ea5n c\u00f4ng v\u00e0 ph\u00edm 0 khi n\u0103ng l\u01b0\u1ee3ng \u0111\u1ea7y.",
				new int[] { 12, 1, 3, 30, 1, -1, 32, 0, 0, 44, 2, 1 },
				// 1: a question and two options, the first option sign (6) keeping the question shown
				question + yes + no, new int[] { question.length(), 6, 0, question.length() + yes.length(), 0, 0 },
				// 2 and 4: the option numbers that conditions 9 compare
				"1", new int[0],
				// 3: said by itself
				"T\u1ed1t l\u1eafm! H\u00e3y ti\u1ebfn l\u00ean.", new int[] { 0, 1, 2 }, "2", new int[0],
				// 5: narration
				"Anh ta quay \u0111i v\u00e0 kh\u00f4ng n\u00f3i g\u00ec n\u1eefa.", new int[0],
				// 6: after the enemy is beaten
				"C\u1ea3m \u01a1n b\u1ea1n!", new int[0]);
		byte[] texts1 = texts("Th\u00e0nh ph\u1ed1 v\u1ec1 \u0111\u00eam.", new int[0]);
		// An empty dialog table is just a text count of 0.
		byte[] texts2 = texts();
		byte[] texts3 = texts();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Two tables are written back to back, scripts then dialogs; entry 0 is shared and entries
		// 1 to 4 belong to scenes 0 to 3.
		b.write(table(new byte[][] { base, scene0, scene1, scene2, scene3 }));
		b.write(table(new byte[][] { baseTexts, texts0, texts1, texts2, texts3 }));
		write("bin/script.bin", b.toByteArray());
	}

	static void write(String name, byte[] data) throws IOException {
		// An existing file is overwritten; try-with-resources closes the stream even if writing
		// fails.
		try (FileOutputStream out = new FileOutputStream(OUT + name)) {
			out.write(data);
		}
	}
}
