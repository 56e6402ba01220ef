/*
 * Runs a small side-scrolling platform game: run() alternates between runMenu, a state machine
 * keyed on menuState, and playGame, which loads one level's resources and then runs the per-frame
 * loop until the level is finished, the player pauses, or the game is over. Each frame reads the
 * keys into player[14] and scrolls the camera. It then walks the grid cells that cover the view to
 * update and draw each level object once, which also rebuilds the platform list that
 * groundDistance and markPlatformContact use, and finally runs updatePlayer. Player, objects and
 * particles are plain int arrays with fixed slot meanings, kept in static fields that the update
 * methods share. Progress, settings and high scores go to three record stores.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public class Game {
	/**
	 * Set to the screen width in pixels by the constructor, then to the width in 8-pixel tiles by
	 * load(); later code uses screenCols << 3 for pixels and screenCols << 2 for the horizontal
	 * centre.
	 */
	public static int screenCols;
	public static int screenRows;
	/**
	 * Set by updateExit when the exit is reached; it ends playGame's per-frame loop.
	 */
	private static boolean levelComplete = false;
	/**
	 * Gameplay frame counter, incremented once per frame in playGame; objects store it in slot 1
	 * so each is updated once per frame, and hurt and death times are measured against it.
	 */
	private int frame = 0;
	// particle slots: type, facing, x, y, vx, vy, counter (positions in 1/256 px)
	private static int[][] particles;
	/**
	 * Ring buffer of free particle slot indices: particleHead counts allocations and particleTail
	 * counts frees, so head minus tail is the number in use and "& 7" wraps both into the 8
	 * entries.
	 */
	private static byte[] freeParticles;
	private static int particleHead;
	private static int particleTail;
	/**
	 * Grid size in cells of 8 by 8 tiles (64 pixels square), which is why playGame turns camera
	 * pixels into cells with >> 6.
	 */
	private static int gridWidth;
	private static int gridHeight;
	/**
	 * Per-cell singly linked lists: gridHeads holds the first entry of each cell or -1, gridNext
	 * chains entries, and gridObjects maps an entry to an index into objects, so an object can
	 * appear in many cells.
	 */
	private static short[] gridHeads;
	private static short[] gridNext;
	private static byte[] gridObjects;
	// level objects: type, last updated frame, x, y, then type specific values
	private static int[][] objects;
	// player state: x, y, vx, vy, lives, ..., state flags at 11, input at 14
	private static int[] player;
	/**
	 * Death animation state; deathX, deathY and deathSpeed are in 1/256 pixel, as set by
	 * hurtPlayer and advanced in updatePlayer.
	 */
	public static boolean deathFall = false;
	public static int deathX = 0;
	public static int deathY = 0;
	public static int deathSpeed = 0;
	/**
	 * Map size in tiles; readMap stores each as a power of two read from the level file.
	 */
	private static int mapWidth;
	private static int mapHeight;
	/**
	 * Indices into objects of the platforms met during this frame's grid pass; reset to zero each
	 * frame before the pass and read afterwards by groundDistance and markPlatformContact, with
	 * room for 16.
	 */
	private static int platformCount;
	private static int[] platforms;
	/**
	 * One shape number per tile id, used as a row index into HEIGHT_PROFILES.
	 */
	private static byte[] tileShapes;
	/**
	 * Each row is one tile shape with one value per pixel column. groundDistance splits a value
	 * into a high nibble, the row inside the tile where the distance becomes zero, and a low
	 * nibble, the row from which the probe counts as past the tile and is measured against the
	 * tile below. For example 128 (0x80) has low nibble 0, so every row falls through to the next
	 * tile, while 8 (0x08) keeps every row inside the tile.
	 */
	private static final int[][] HEIGHT_PROFILES = {{128, 128, 128, 128, 128, 128, 128, 128}, {8, 8, 8, 8, 8, 8, 8, 8},
			{1, 1, 1, 1, 1, 1, 1, 1}, {1, 18, 35, 52, 69, 86, 103, 120}, {120, 103, 86, 69, 52, 35, 18, 1},
			{35, 18, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 18, 35}, {1, 1, 1, 18, 35, 52, 69, 103},
			{120, 104, 88, 72, 56, 40, 24, 8}, {120, 120, 104, 104, 88, 88, 72, 72}, {56, 56, 40, 40, 24, 24, 8, 8},
			{8, 24, 40, 56, 72, 88, 104, 120}, {8, 8, 24, 24, 40, 40, 56, 56}, {72, 72, 88, 88, 104, 104, 120, 120},
			{8, 24, 24, 40, 40, 56, 56, 72}, {72, 88, 88, 104, 104, 120, 120, 128}, {51, 51, 51, 51, 51, 51, 51, 51},
			{18, 18, 35, 35, 52, 52, 69, 69}, {86, 86, 103, 103, 120, 120, 128, 128},
			{128, 128, 128, 128, 128, 128, 1, 1}};
	private static TileRenderer renderer;
	private static GameScreen canvas;
	public static int menuIndex;
	public static int skipLoad;
	private static int scrollOffset = 0;
	private static int visibleLines = 0;
	public static int menuState = 0;
	/**
	 * Strings from the /str resource grouped by index; several menus use their menuState value as
	 * the group, and group 7 holds shared labels.
	 */
	private static String[][] texts;
	public static int soundOn;
	/**
	 * Highest level index offered in the level menu; raised in playGame after a level is finished
	 * and persisted by saveSettings.
	 */
	private static int unlockedLevel;
	private static int volume;
	private static Random random;
	/**
	 * Reseeded with 42 at the start of playGame, so the random start offsets and directions
	 * readObjects gives enemies repeat on every play.
	 */
	private static Random levelRandom;
	public static int level;
	private static int startX;
	private static int startY;
	/**
	 * Number of items (pickup kind 3) the exit requires; compared with player[19] in updateExit
	 * and drawn as remaining icons in the HUD.
	 */
	private static int targetCount;
	private static int cameraOffsetX;
	private static int cameraOffsetY;
	/**
	 * Camera lead eased by updatePlayer so more of the level is visible ahead of the player and,
	 * while down is held on the ground, below.
	 */
	private static int cameraLeadX;
	private static int cameraLeadY;
	Sound sound = null;
	String nameEntry = "";
	char currentChar = ' ';
	long lastKeyTime;
	int lastKey = 999;
	byte charCycle = 0;
	boolean cursorVisible;
	String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * 99 means no menu slide is running; 0 and 1 are the two slide directions set by left and
	 * right in runMenu.
	 */
	public int slideDirection = 99;
	public int slideOffset = 0;
	private int slideFrame = 0;
	private static int menuTicks = 0;
	private boolean restoreSave;
	int objectCount = 0;
	/**
	 * playGame jitters the camera while frame < shakeStart + 8; -16 keeps that range in the past
	 * for a new level.
	 */
	int shakeStart = -16;
	private boolean itemCollected;
	boolean enemyHit = false;
	private boolean messageVisible = false;
	/**
	 * Position and object index of the flyer (type 13) last seen patrolling this frame, reset to
	 * zero each frame and read by updateDropper.
	 */
	int targetX = 0;
	int targetY = 0;
	int targetIndex = 0;
	private static int messageVariant = 0;
	/**
	 * Zero when idle; updateCheckpoint sets it to 1 and playGame shows the checkpoint banner and
	 * counts it up until it passes 20.
	 */
	int checkpointTimer = 0;
	/**
	 * Exact byte lengths of the per-level /til and /alt resources, indexed by level; loadResource
	 * reads exactly this many bytes.
	 */
	public static short[] tileDataSizes = {3392, 3968, 3200, 3968};
	public static short[] shapeDataSizes = {53, 62, 50, 62};
	static int score = 0;
	int lives;
	int airSpeed = 0;
	/**
	 * Four-entry table kept sorted from best to worst; newScoreRank is the free slot left by
	 * checkHighScore for insertHighScore to fill.
	 */
	static byte newScoreRank;
	static String[] highScoreNames = {"XXX", "XXX", "XXX", "XXX"};
	static short[] highScores = {0, 0, 0, 0};
	/**
	 * Mode last passed to setSoftKeys, or -1 after clearSoftKeys.
	 */
	static byte softKeyMode = -1;
	static String leftSoftKey = "";
	static String rightSoftKey = "";

	/**
	 * Eight particle slots, all free: the free list starts holding 0..7 and both counters start at
	 * zero.
	 */
	private static void initParticles() {
		particles = new int[8][7];
		freeParticles = new byte[8];
		particleHead = 0;
		particleTail = 0;
		for (int index = 0; index < 8; index++) {
			freeParticles[index] = (byte) index;
		}
	}

	/**
	 * A particle is only created when fewer than 8 are in use; for example with particleHead 10
	 * and particleTail 2 all slots are taken and the call is silently dropped. Positions and
	 * velocities are in 1/256 pixel.
	 */
	private static void spawnParticle(int type, int facing, int x, int y, int vx, int vy, int counter) {
		if (particleHead < particleTail + 8) {
			int[] particle = particles[freeParticles[particleHead++ & 7]];
			particle[0] = type;
			particle[1] = facing;
			particle[2] = x;
			particle[3] = y;
			particle[4] = vx;
			particle[5] = vy;
			particle[6] = counter;
		}
	}

	private static void spawnParticle(int type, int facing, int x, int y, int vx, int vy) {
		spawnParticle(type, facing, x, y, vx, vy, 0);
	}

	/**
	 * Type 0 marks the slot unused so updateParticles and checkShotHit skip it; the index is
	 * pushed back on the free ring.
	 */
	private static void freeParticle(int index) {
		particles[index][0] = 0;
		freeParticles[particleTail++ & 7] = (byte) index;
	}

	/**
	 * Cells cover 8 by 8 tiles, so a 256 by 32 tile map gives a 32 by 4 grid. The entry arrays
	 * hold 350 links and objects holds 80 rows of 11 values; readObjects fills both.
	 */
	private static final void initGrid() {
		gridWidth = mapWidth >> 3;
		gridHeight = mapHeight >> 3;
		gridHeads = null;
		gridHeads = new short[gridWidth * gridHeight];
		for (int index = 0; index < gridWidth * gridHeight; index++) {
			gridHeads[index] = -1;
		}
		gridNext = null;
		gridNext = new short[350];
		gridObjects = null;
		gridObjects = new byte[350];
		objects = null;
		objects = new int[80][11];
	}

	/**
	 * Three lives, 5 shots in player[7] and the running score carried into player[8]; resetPlayer
	 * then places the player at the level start.
	 */
	private static final void initPlayer() {
		player = new int[20];
		player[4] = 3;
		player[7] = 5;
		player[12] = 0;
		player[8] = score;
	}

	/**
	 * Places the player at the start with zero speed, full lives and counters cleared; flags value
	 * 16 leaves only the controllable bit set, facing right.
	 */
	private static final void resetPlayer() {
		player[0] = startX;
		player[1] = startY;
		player[2] = 0;
		player[3] = 0;
		player[4] = 3;
		player[6] = 0;
		player[15] = 0;
		player[17] = 0;
		player[16] = 0;
		player[18] = 0;
		player[19] = 0;
		player[7] = 5;
		player[9] = 0;
		player[10] = 0;
		player[11] = 16;
	}

	private final void hurtPlayer(int time, boolean knockRight) {
		hurtPlayer(time, knockRight, false);
	}

	/**
	 * Ignored while the invulnerable bit 8 is set. The hurt frame goes to player[9], from which
	 * updatePlayer ends invulnerability 64 frames and restores control 24 frames later. With
	 * knockback the player is thrown at 668 sideways and 1180 upward (1/256 pixel per frame). When
	 * the last life is lost the death fall starts from the player position scaled to 1/256 pixel.
	 */
	private final void hurtPlayer(int time, boolean knockRight, boolean knockback) {
		if ((player[11] & 8) == 0) {
			player[9] = time;
			player[4]--;
			if (player[4] > 0) {
				if (knockback) {
					player[2] = knockRight ? 668 : -668;
					player[3] = -1180;
				}
				// Setting bit 8 makes the player invulnerable and clearing bit 16 removes control
				// until updatePlayer gives it back.
				player[11] |= 8;
				player[11] &= ~0x10;
			} else {
				deathFall = true;
				deathSpeed = -1280;
				deathX = player[0] << 8;
				deathY = player[1] << 8;
			}
		}
	}

	/**
	 * Reads two exponents and then the tile map as big-endian shorts; for example bytes 8 and 5
	 * give a 256 by 32 tile map. Errors are printed and swallowed, leaving the map unset.
	 */
	private void readMap(DataInputStream stream) throws IOException {
		try {
			renderer.map = null;
			System.gc();
			mapWidth = 1 << stream.readUnsignedByte();
			mapHeight = 1 << stream.readUnsignedByte();
			renderer.mapWidth = mapWidth;
			renderer.mapHeight = mapHeight;
			renderer.mapPixelWidth = mapWidth << 3;
			renderer.mapPixelHeight = mapHeight << 3;
			renderer.map = readShorts(stream, mapWidth * mapHeight);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error Reading the MAP initMAP Function");
		}
	}

	// 65535 outside the map, 65534 above it
	private int tileAt(int x, int y) {
		// Takes pixel coordinates. The two sentinels cannot clash with map values because a short
		// read from the map lies in -32768..32767; negative values mark tiles whose shape is
		// mirrored.
		if (x >= 0 && x < mapWidth << 3 && y < mapHeight << 3) {
			if (y < 0) {
				return 65534;
			}
			return renderer.map[(x >> 3) + (y >> 3) * mapWidth];
		}
		return 65535;
	}

	private static void initPlatforms() {
		platforms = new int[16];
	}

	/**
	 * Returns the profile value for the pixel column under x: outside the sides or bottom counts
	 * as the solid value 8, above the map as the open value 128.
	 */
	private int heightAt(int x, int y) {
		int tile = tileAt(x, y);
		if (tile == 65535) {
			return 8;
		}
		if (tile == 65534) {
			return 128;
		}
		// Mirrored tiles strip the high bit to find the shape and read the profile columns in
		// reverse order.
		if (tile < 0) {
			return HEIGHT_PROFILES[tileShapes[tile & 0x7fff]][7 - (x & 7)] & 0xff;
		}
		return HEIGHT_PROFILES[tileShapes[tile]][x & 7] & 0xff;
	}

	/**
	 * Returns the vertical distance in pixels from the probe point down to the nearest surface:
	 * positive is a gap, zero is standing on it, negative is inside it. Mode 0 probes for the
	 * player, mode 5 for particles against platform tops and undersides, and mode 6 checks tiles
	 * only. The first platform that matches decides the result; otherwise the tile profiles do.
	 */
	private int groundDistance(int time, int x, int y, int mode) {
		int facingLeft = (player[11] & 1) != 0 ? 1 : 0;
		for (int index = 0; index < platformCount; index++) {
			int[] platform = objects[platforms[index]];
			// Player probes use y between 38 and 22 pixels above a platform because the player's y
			// sits 30 pixels above a falling platform's top and 23 above the others'.
			if (mode != 6) {
				int px = platform[2];
				int py = platform[3];
				switch (platform[0]) {
					case 1:
						if (mode == 5) {
							if (x >= px - 16 - (facingLeft != 0 ? 0 : 4) && x <= px + 16 + (facingLeft != 0 ? 4 : 0) && y >= py - 8
									&& y <= py) {
								return py - y - 2;
							}
							break;
						}
						// The catch range reaches 4 extra pixels to the right when facing left and
						// to the left when facing right.
						if (x >= px - 16 - (facingLeft != 0 ? 0 : 4) && x <= px + 16 + (facingLeft != 0 ? 4 : 0) && y >= py - 38
								&& y <= py - 30) {
							int distance = py - y - 30;
							// Pressing up while standing on a falling platform (type 1) sets its
							// counter to 16, so playGame stops treating it as solid from the next
							// frame.
							if (distance == 0 && (player[11] & 0x10) != 0 && (player[14] & 1) != 0 && player[3] >= 0) {
								platform[4] = 16;
							}
							return distance;
						}
						break;
					case 5:
						{
							int offset = oscillation(platform[4], platform[5], platform[6]);
							if (mode == 5) {
								if (x >= px + offset - 4 && x <= px + offset + platform[8] + 4 && y >= py && y <= py + 8) {
									return -(py - y + 8);
								}
								break;
							}
							// Horizontal movers (type 5) shift their span by the current
							// oscillation offset; vertical movers (type 6) shift their height
							// instead.
							if (x > px + offset && x <= px + offset + platform[8] && y >= py - 30 && y <= py - 22) {
								return py - y - 23;
							}
							break;
						}
					case 6:
						{
							int offset = oscillation(platform[4], platform[5], platform[6]);
							if (mode == 5) {
								if (x >= px - 4 && x <= px + platform[8] + 4 && y >= py + offset && y <= py + offset + 8) {
									return -(py + offset - y + 8);
								}
								break;
							}
							if (x > px && x < px + platform[8] && y >= py + offset - 30 && y <= py + offset - 22) {
								return py + offset - y - 23;
							}
							break;
						}
					case 7:
						if (mode == 5) {
							// Type 7 is only solid while player[12] matches its value in slot 9.
							if (x >= px - 4 && x <= px + platform[8] + 4 && y >= py && y <= py + 8 && player[12] == platform[9]) {
								return -(py - y + 8);
							}
							break;
						}
						if (x > px && x < px + platform[8] && y >= py - 30 && y <= py - 22 && player[12] == platform[9]) {
							return py - y - 23;
						}
						break;
					default:
						break;
				}
			}
		}
		// Mode 0 moves the probe 27 pixels down from the player's y to the feet.
		if (mode == 0) {
			y += 27;
		}
		int height = heightAt(x, y);
		int surface = height >> 4;
		int row = y & 7;
		// Past the low-nibble row the probe measures to the tile below; for example with an open
		// 128 tile over a solid 8 tile and row 3, the result is (8 >> 4) + 8 - 3 = 5 pixels.
		if (row >= (height & 0xf)) {
			return (heightAt(x, y + 8) >> 4) + 8 - row;
		}
		// A zero surface can continue a slope from the tile above when that tile's low nibble is
		// 8, giving a negative surface row.
		if (surface == 0) {
			int above = heightAt(x, y - 8);
			if ((above & 0xf) == 8) {
				surface = (above >> 4) - 8;
			}
		}
		return surface - row;
	}

	/**
	 * Returns the shape number of the tile under the point, or one of the two sentinel values
	 * unchanged.
	 */
	private int shapeAt(int x, int y) {
		int tile = tileAt(x, y);
		if (tile != 65535 && tile != 65534) {
			return tileShapes[tile & 0x7fff];
		}
		return tile;
	}

	// 3 means no slope
	private int slopeAt(int x, int y) {
		// Returns +1 or -1 for sloped shapes, with the sign flipped for mirrored tiles, and 3
		// otherwise; updatePlayer adds slope * 24 to vx on a slope, so the player drifts along it.
		int tile = tileAt(x, y);
		if (tile != 65535 && tile != 65534) {
			int slope;
			switch (tileShapes[tile & 0x7fff]) {
				case 3:
				case 11:
					slope = 1;
					break;
				case 8:
					slope = -1;
					break;
				case 17:
				case 18:
				case 19:
					slope = 1;
					break;
				default:
					return 3;
			}
			return (tile & 0x8000) == 0 ? slope : -slope;
		}
		return 3;
	}

	/**
	 * Movement of the oscillation between the previous tick and this one, used in playGame to
	 * carry the player with a moving platform.
	 */
	private int oscillationDelta(int time, int range, int phase) {
		return oscillation(time, range, phase) - oscillation(time - 1, range, phase);
	}

	// back and forth between 0 and range
	private int oscillation(int time, int range, int phase) {
		// A zero range also avoids a modulo by zero below.
		if (range == 0) {
			return 0;
		}
		// The position advances 2 per tick over a cycle of twice the range; for example range 16,
		// phase 0, time 10 gives 20 % 32 = 20, mirrored to 32 - 20 = 12.
		int position = (time * 2 + phase) % (range << 1);
		if (position < range) {
			return position;
		}
		return (range << 1) - position;
	}

	/**
	 * Settings and high scores are read from the record stores here, before load() and run().
	 */
	public Game(GameScreen mainCanvas, TileRenderer mainRenderer) {
		canvas = mainCanvas;
		renderer = mainRenderer;
		screenCols = GameScreen.screenWidth;
		screenRows = GameScreen.screenHeight;
		loadSettings();
		loadHighScores();
	}

	/**
	 * Each step bumps GameScreen.loadProgress and repaints synchronously so the loading screen
	 * advances between the slow steps.
	 */
	public void load() {
		try {
			renderer.charWidth = 7;
			renderer.charHeight = 10;
			// Glyphs are 7 by 10 pixels, matching the 7-pixel advance drawString uses.
			GameScreen.loadProgress++;
			canvas.repaint();
			canvas.serviceRepaints();
			renderer.tileSize = 8;
			renderer.allocateImages();
			GameScreen.loadProgress++;
			canvas.repaint();
			canvas.serviceRepaints();
			random = new Random();
		} catch (Exception e) {
			e.printStackTrace();
		}
		GameScreen.loadProgress++;
		canvas.repaint();
		canvas.serviceRepaints();
		try {
			// The /str layout is a group count byte, then per group a line count byte followed by
			// that many UTF strings.
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/str"));
			texts = new String[stream.readByte()][];
			for (int group = 0; group < texts.length; group++) {
				texts[group] = new String[stream.readByte()];
				for (int line = 0; line < texts[group].length; line++) {
					texts[group][line] = stream.readUTF();
				}
			}
			stream.close();
		} catch (Exception e) {
			System.out.println("Exception in reading STR " + e);
		}
		GameScreen.loadProgress++;
		canvas.repaint();
		canvas.serviceRepaints();
		random = new Random();
		GameScreen.loadProgress++;
		canvas.repaint();
		canvas.serviceRepaints();
		screenCols = GameScreen.screenWidth >> 3;
		screenRows = GameScreen.screenHeight >> 3;
		initPlatforms();
		GameScreen.loadProgress++;
		canvas.repaint();
		canvas.serviceRepaints();
		canvas.repaint();
		canvas.serviceRepaints();
		// Menu state 14 is the sound prompt runMenu shows first: select turns sound on, back turns
		// it off.
		menuState = 14;
		setSoftKeys(3);
		renderer.loadImage(0, "0");
		renderer.fontImageIndex = 0;
		renderer.loadImage(1, "1");
		renderer.altFontImageIndex = 1;
		GameScreen.loadProgress++;
		canvas.repaint();
		canvas.serviceRepaints();
	}

	private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
		byte[] data = new byte[length];
		stream.readFully(data);
		return data;
	}

	/**
	 * Returns null when the resource cannot be read in full, because readFully throws on short
	 * data and the IOException is swallowed.
	 */
	public byte[] loadResource(String path, int length) {
		byte[] data = null;
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
			data = readBytes(stream, length);
			stream.close();
		} catch (IOException e) {}
		return data;
	}

	private static short[] readShorts(DataInputStream stream, int length) throws IOException {
		short[] values = new short[length];
		for (int index = 0; index < length; index++) {
			values[index] = stream.readShort();
		}
		return values;
	}

	public int drawString(String text, int x, int y, int font, int anchor, int wave) {
		int extraHeight = 0;
		try {
			int left;
			switch (anchor) {
				// Centring uses the 7-pixel advance: a 6-letter string at x 64 starts at 64 - 21 =
				// 43.
				case 17:
					left = x - text.length() * 7 / 2;
					break;
				case 36:
					left = x;
					y -= 10;
					break;
				case 40:
					left = x - text.length() * 7;
					y -= 10;
					break;
				default:
					left = x;
					break;
			}
			for (int index = 0; index < text.length(); index++) {
				char ch = text.charAt(index);
				int charY = y;
				// While a menu slide runs, wave text bobs each glyph by 0 to 4 pixels on an
				// 8-frame cycle offset by its position in the string.
				if (slideDirection != 99 && wave == 1) {
					charY = y + Math.abs(4 - (slideFrame + index) % 8);
				}
				renderer.addChar(left, charY, ch, font, wave);
				left += 7;
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("DrawString Function  " + e);
		}
		return extraHeight;
	}

	private boolean isUp() {
		return canvas.keys[Canvas.UP];
	}

	private boolean isRight() {
		return canvas.keys[Canvas.RIGHT];
	}

	private boolean isLeft() {
		return canvas.keys[Canvas.LEFT];
	}

	private boolean isDown() {
		return canvas.keys[Canvas.DOWN];
	}

	private boolean isFire() {
		return canvas.keys[Canvas.FIRE];
	}

	private boolean isGameD() {
		return canvas.keys[Canvas.GAME_D];
	}

	private boolean isGameC() {
		return canvas.keys[Canvas.GAME_C];
	}

	/**
	 * Slots 13, 14 and 15 of the key array are used for keys outside the Canvas game actions:
	 * number 0, select and back.
	 */
	private boolean isNum0() {
		return canvas.keys[13];
	}

	private boolean isSelect() {
		return canvas.keys[14];
	}

	/**
	 * A pause request from the MIDlet counts as one back press and is cleared here so it is seen
	 * once.
	 */
	private boolean isBack() {
		if (GameScreen.midlet.paused) {
			GameScreen.midlet.paused = false;
			return true;
		}
		return canvas.keys[15];
	}

	/**
	 * Packs the keys as bits: 1 up, 2 right, 4 down, 8 left, 16 fire, 32 select, 64 back, 256 and
	 * 512 the extra game keys, 1024 number 0; updatePlayer reads these bits from player[14].
	 */
	private int readInput() {
		return (isUp() ? 1 : 0) | (isRight() ? 2 : 0) | (isDown() ? 4 : 0) | (isLeft() ? 8 : 0) | (isFire() ? 16 : 0) | (isGameD() ? 256 : 0)
				| (isGameC() ? 512 : 0) | (isNum0() ? 1024 : 0) | (isSelect() ? 32 : 0) | (isBack() ? 64 : 0);
	}

	private void clearKeys() {
		for (int index = 0; index < canvas.keys.length; index++) {
			canvas.keys[index] = false;
		}
	}

	/**
	 * Runs one menu frame every 35 ms until a choice leaves the loop. Menu state 17 returns to
	 * run() to start play, state 9 with select quits the MIDlet, and other states only change
	 * menuState, soft keys and what is drawn. Back, select and fire are handled in that order, so
	 * a state set by one block is seen by the next in the same frame.
	 */
	private void runMenu() {
		menuIndex = 0;
		int done = 0;
		String[] lines = {""};
		while (done == 0) {
			long startTime = System.currentTimeMillis();
			menuTicks++;
			renderer.beginFrame();
			// Keys are dropped while a slide runs, so a new choice waits until the current item
			// has settled.
			if (slideDirection != 99) {
				clearKeys();
			}
			boolean up = isUp();
			boolean down = isDown();
			boolean right = isRight();
			boolean left = isLeft();
			boolean fire = isFire();
			boolean select = isSelect();
			boolean back = canvas.keys[15];
			// States 0 to 4 are the sliding carousels where left and right step menuIndex with
			// wrap-around; state 5 is the scrolling list where up and down move scrollOffset.
			boolean sliding = menuState == 0 || menuState == 1 || menuState == 2 || menuState == 3 || menuState == 4;
			boolean scrolling = menuState == 5;
			if (up && scrolling) {
				scrollOffset--;
				if (scrollOffset <= 0) {
					scrollOffset = 0;
				}
			} else if (down && scrolling) {
				scrollOffset++;
				if (scrollOffset >= texts[menuState].length - visibleLines) {
					scrollOffset = texts[menuState].length - visibleLines;
				}
			} else if (right && sliding) {
				// State 4 does not slide, so left and right have no effect there.
				if (menuState != 4) {
					menuIndex = menuIndex < texts[menuState].length - 1 ? menuIndex + 1 : 0;
					slideDirection = 1;
					slideOffset = 0;
				}
			} else if (left && sliding && menuState != 4) {
				menuIndex = menuIndex > 0 ? menuIndex - 1 : texts[menuState].length - 1;
				slideDirection = 0;
				slideOffset = 0;
			}
			// Back in the level menu (3) returns to state 2. States 7, 8, 9 and 11 and the sliding
			// states other than 0 and 1 return to the main menu. States 0 and 1 and the
			// non-sliding rest are handled one by one below.
			if (back) {
				if (menuState == 3) {
					menuState = 2;
					menuIndex = 0;
				} else if (menuState != 11 && menuState != 7 && menuState != 8 && menuState != 9 && (!sliding || menuState == 0 || menuState == 1)) {
					if (menuState == 14) {
						renderer.loadImage(2, "3");
						soundOn = 0;
						menuState = 12;
						setSoftKeys(5);
						saveSettings();
						menuIndex = 0;
					} else if (menuState == 10) {
						menuState = 4;
						setSoftKeys(1);
					} else if (menuState == 5) {
						menuState = 1;
						setSoftKeys(0);
					} else if (menuState == 6) {
						setSoftKeys(4);
						showScore();
						// checkHighScore has already shifted lower entries down; name entry in
						// state 13 fills the freed slot.
						if (checkHighScore() == 1) {
							menuState = 13;
							setSoftKeys(6);
							nameEntry = "";
						} else {
							menuState = 0;
							setSoftKeys(0);
							menuIndex = 0;
						}
					}
				} else {
					menuState = 0;
					setSoftKeys(0);
					menuIndex = 0;
				}
				clearKeys();
			}
			// Each select case clears key 14 itself so the fire-or-select block below does not act
			// on the same press.
			if (select) {
				switch (menuState) {
					case 5:
						canvas.keys[14] = false;
						select = false;
						setSoftKeys(4);
						showScore();
						System.out.println("Check for this?");
						if (checkHighScore() == 1) {
							System.out.println("Check for Insert() ");
							menuState = 13;
							setSoftKeys(6);
							nameEntry = "";
							System.out.println("Releasing all pngs");
							skipLoad = 0;
							break;
						}
						System.out.println("Releasing all pngs");
						releaseLevel();
						skipLoad = 0;
						System.out.println("And this do i c this?");
						renderer.loadImage(2, "3");
						menuState = 0;
						setSoftKeys(0);
						menuIndex = 0;
						break;
					// Select on the game-over screen starts play again with restoreSave set, so
					// playGame reloads the level and then the saved checkpoint.
					case 6:
						canvas.keys[14] = false;
						select = false;
						done = 1;
						frame = 0;
						restoreSave = true;
						menuState = 17;
						break;
					case 9:
						canvas.keys[14] = false;
						GameScreen.midlet.quit();
						return;
					case 10:
						canvas.keys[14] = false;
						select = false;
						resetHighScores();
						menuState = 11;
						setSoftKeys(2);
						break;
					// Select on the sound prompt plays the 74-byte tune from /0.ott through the
					// device Sound class, turns sound on and saves it.
					case 14:
						{
							canvas.keys[14] = false;
							select = false;
							renderer.loadImage(2, "3");
							byte[] tune = loadResource("/0.ott", 74);
							sound = new Sound(tune, 1);
							sound.play(0);
							soundOn = 1;
							menuState = 12;
							setSoftKeys(5);
							saveSettings();
							menuIndex = 0;
							break;
						}
					default:
						break;
				}
			}
			// Fire or select confirms the shown item; in the main menu item 0 starts a new game
			// from level 0, deleting any saved checkpoint and showing the story first.
			if (fire || select) {
				canvas.keys[Canvas.FIRE] = false;
				canvas.keys[14] = false;
				switch (menuState) {
					case 0:
						switch (menuIndex) {
							case 0:
								skipLoad = 0;
								level = 0;
								done = 1;
								frame = 0;
								score = 0;
								menuState = 17;
								messageVisible = false;
								try {
									RecordStore.deleteRecordStore("savedata");
								} catch (Exception e) {}
								renderer.releaseImage(2);
								showStory();
								setSoftKeys(1);
								break;
							case 1:
								menuState = 7;
								visibleLines = 5;
								scrollOffset = 0;
								lines = readMessages(5);
								setSoftKeys(2);
								break;
							case 2:
								loadHighScores();
								menuState = 11;
								setSoftKeys(2);
								break;
							case 3:
								menuState = 4;
								setSoftKeys(1);
								break;
							case 4:
								menuState = 8;
								visibleLines = 5;
								scrollOffset = 0;
								lines = readMessages(6);
								setSoftKeys(2);
								break;
							case 5:
								menuState = 9;
								setSoftKeys(3);
								break;
							default:
								break;
						}
						break;
					case 1:
						if (menuIndex == 0) {
							skipLoad = 1;
							done = 1;
							menuState = 17;
							System.out.println("Going to ingame");
							break;
						}
						if (menuIndex == 1) {
							menuState = 5;
							setSoftKeys(3);
							visibleLines = texts[menuState].length;
							scrollOffset = 0;
						}
						break;
					// A locked level (menuIndex above unlockedLevel) ignores the confirm; an
					// unlocked one starts fresh with score 0 and no checkpoint.
					case 3:
						if (menuIndex <= unlockedLevel) {
							canvas.repaint();
							canvas.serviceRepaints();
							score = 0;
							level = menuIndex;
							done = 1;
							frame = 0;
							menuState = 17;
							messageVisible = false;
							canvas.repaint();
							canvas.serviceRepaints();
							try {
								RecordStore.deleteRecordStore("savedata");
							} catch (Exception e) {}
							if (menuIndex == 0) {
								renderer.releaseImage(2);
								showStory();
							}
						}
						break;
					case 4:
						menuState = 10;
						setSoftKeys(3);
						break;
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 14:
						break;
					// Confirming the splash stops the tune and starts the slide-out that runMenu
					// finishes by switching to the main menu.
					case 12:
						slideFrame = 1;
						clearSoftKeys();
						try {
							if (sound != null) {
								sound.stop();
							}
							sound = null;
						} catch (Exception e) {
							sound = null;
						}
						System.gc();
						break;
					default:
						menuState = 0;
						setSoftKeys(0);
						break;
				}
				// States 1, 3 and 12 keep their menuIndex so the shown item stays put after
				// confirming.
				if (done == 0 && menuState != 1 && menuState != 3 && menuState != 12) {
					menuIndex = 0;
				}
			}
			boolean mainMenu = menuState == 0 || menuState == 1 || menuState == 2 || menuState == 3 || menuState == 4;
			boolean listMenu = menuState == 7 || menuState == 8 || menuState == 14 || menuState == 5;
			if (menuState == 17) {
				return;
			}
			// The splash slide moves slideOffset by 8 per frame; once another step would pass
			// -128, after 16 frames, the main menu takes over and image slot 2 is reloaded.
			if (menuState == 12) {
				renderer.drawImage(renderer.cameraX + (screenCols << 2), renderer.cameraY + (screenRows << 2), 2, 0, 17);
				if (menuIndex == 0) {
					menuIndex = 1;
				}
				if (slideFrame != 0) {
					if (slideOffset - 8 >= -128) {
						slideOffset -= 8;
					} else {
						menuState = 0;
						renderer.releaseImage(2);
						setSoftKeys(0);
						renderer.loadImage(2, "3");
						slideFrame = 0;
						slideOffset = 0;
						menuIndex = 0;
					}
				}
			} else if (mainMenu) {
				renderer.drawShape(255, 255, 150, 0, 0);
				renderer.drawShape(renderer.cameraX, renderer.cameraY, screenCols << 3, screenRows << 3, 5);
				renderer.drawImage(renderer.cameraX + (screenCols << 2), renderer.cameraY + (screenRows << 2), 2, 0, 17);
			} else {
				renderer.drawShape(255, 255, 150, 0, 0);
				renderer.drawShape(renderer.cameraX, renderer.cameraY, screenCols << 3, screenRows << 3, 5);
			}
			if (mainMenu) {
				if (menuState == 3 && menuIndex > unlockedLevel) {
					drawMenuItem(texts[menuState][menuIndex], 1);
				} else {
					drawMenuItem(texts[menuState][menuIndex]);
				}
			} else if (menuState == 14) {
				drawString(texts[7][22], screenCols << 2, (screenRows << 2) - 12, 1, 17, 0);
			} else if (menuState != 7 && menuState != 8) {
				if (listMenu) {
					int top = 35;
					// Lists show visibleLines lines from scrollOffset, 12 pixels apart starting at
					// y 35.
					for (int line = scrollOffset; line < scrollOffset + visibleLines; line++) {
						drawString(texts[menuState][line], screenCols << 2, top + (line - scrollOffset) * 12, 1, 17, 0);
					}
				} else if (menuState == 9) {
					drawString(texts[7][1], screenCols << 2, (screenRows << 2) - 12, 1, 17, 0);
				} else if (menuState == 10) {
					drawString(texts[7][0], screenCols << 2, (screenRows << 2) - 20, 1, 17, 0);
					drawString(texts[7][1], screenCols << 2, screenRows << 2, 1, 17, 0);
				} else if (menuState == 6) {
					int top = 25;
					for (int line = scrollOffset; line < scrollOffset + 2; line++) {
						drawString(texts[menuState][line], screenCols << 2, top + (line - scrollOffset) * 12, 1, 17, 0);
					}
					drawString(texts[menuState][6], screenCols << 2, top + 48, 1, 17, 0);
					drawString(texts[menuState][7], screenCols << 2, top + 60, 1, 17, 0);
				} else if (menuState != 11 && menuState != 16) {
					if (menuState == 13) {
						drawNameEntry();
					}
				} else {
					drawString(texts[7][15], screenCols << 2, 10, 1, 17, 1);
					int headerY = 35;
					drawString(texts[7][16], 20, headerY, 1, 36, 1);
					drawString(texts[7][17], 80, headerY, 1, 36, 1);
					int rowsTop = 50;
					for (int rank = 0; rank < 4; rank++) {
						drawString(highScoreNames[rank], 20, rowsTop + rank * 15, 1, 36, 0);
						drawString("" + highScores[rank], 85, rowsTop + rank * 15, 1, 36, 0);
					}
				}
			} else {
				int top = 25;
				if (menuState == 7) {
					drawString(texts[0][1], screenCols << 2, top - 20, 0, 17, 1);
				} else {
					drawString(texts[0][4], screenCols << 2, top - 20, 0, 17, 1);
				}
				drawTextList(lines, visibleLines, screenCols << 2, top + 5);
			}
			if (menuState == 12) {
				renderer.drawShape(255, 255, 150, 0, 0);
				renderer.drawShape(renderer.cameraX + 2, renderer.cameraY + (screenRows << 3) - 12,
						leftSoftKey.length() * 7 + 2, 10, 5);
				drawString(leftSoftKey, 2, (screenRows << 3) - 2, 1, 36, 1);
			} else {
				drawString(leftSoftKey, 4, (screenRows << 3) - 3, 1, 36, 0);
				drawString(rightSoftKey, (screenCols << 3) - 4, (screenRows << 3) - 3, 1, 40, 0);
			}
			canvas.repaint();
			canvas.serviceRepaints();
			System.gc();
			// Busy-yields until 35 ms have passed since the frame began, about 28 frames per
			// second.
			while (System.currentTimeMillis() - startTime < 35L) {
				Thread.yield();
			}
		}
	}

	/**
	 * Draws up to three letters with the pending letter appended and a cursor under the next
	 * position. The cursor flips on each call, so it blinks at the frame rate.
	 */
	public void drawNameEntry() {
		int x = (screenCols << 2) - 10;
		int y = (screenRows << 2) + 10;
		int cursorWidth = 8;
		drawString(texts[7][18], screenCols << 2, (screenRows << 2) - 24, 0, 17, 0);
		cursorVisible = !cursorVisible;
		if (nameEntry.length() < 3) {
			drawString(nameEntry + currentChar, x, y, 0, 36, 0);
		} else {
			drawString(nameEntry, x, y, 0, 36, 0);
		}
		// Letters advance 8 - 1 = 7 pixels, the same as drawString's glyph advance.
		int textWidth = nameEntry.length() * cursorWidth - nameEntry.length();
		renderer.drawShape(255, 0, 0, 100, 0);
		if (nameEntry.length() == 0 && cursorVisible) {
			renderer.drawShape(renderer.cameraX + x, renderer.cameraY + y + 2, cursorWidth, 2, 5);
		} else if (nameEntry.length() < 3 && cursorVisible) {
			renderer.drawShape(renderer.cameraX + x + textWidth, renderer.cameraY + y + 2, cursorWidth, 2, 5);
		}
		renderer.drawShape(renderer.cameraX + x - 10, renderer.cameraY + y - 15, 40, 20, 4);
		// a pending letter is accepted after two seconds
		if (System.currentTimeMillis() / 1000L - lastKeyTime / 1000L == 2L && currentChar != ' ' && nameEntry.length() < 3) {
			nameEntry = nameEntry + currentChar;
			lastKey = 999;
			currentChar = ' ';
			lastKeyTime = System.currentTimeMillis();
			charCycle = 0;
		}
	}

	private void drawMenuItem(String text) {
		drawMenuItem(text, 0);
	}

	/**
	 * Draws the current carousel item sliding in, greyed by font 0 when locked is non-zero.
	 */
	private void drawMenuItem(String text, int locked) {
		int bottomMargin = 43;
		// The slide runs while the offset is within half the screen width (64 pixels on a
		// 16-column screen), 8 pixels per frame, then slideDirection returns to 99.
		if (Math.abs(slideOffset) <= screenCols << 2) {
			slideOffset += 8;
		} else {
			slideDirection = 99;
		}
		int x = slideOffset;
		if (slideDirection == 99) {
			slideFrame = 0;
			x = screenCols << 2;
		} else {
			slideFrame++;
			// Direction 0 moves the text in from the left edge towards the centre; direction 1
			// moves it in from the right edge by the same amount.
			if (slideDirection == 1) {
				x = (screenCols << 3) - slideOffset;
			}
		}
		// The item equal to texts[4][0] is drawn on two lines, characters 0 to 4 and then from
		// index 6, skipping the character at index 5.
		if (text.equals(texts[4][0])) {
			drawString(text.substring(0, 5), x, (screenRows << 3) - bottomMargin, locked == 0 ? 1 : 0, 17, 0);
			drawString(text.substring(6), x, (screenRows << 3) - bottomMargin + 11, locked == 0 ? 1 : 0, 17, 0);
		} else {
			drawString(text, x, (screenRows << 3) - bottomMargin, locked == 0 ? 1 : 0, 17, 0);
			if (slideDirection == 99) {
				drawString(";", 15, 128 - bottomMargin, 0, 17, 0);
				drawString("$", 113, 128 - bottomMargin, 0, 17, 0);
			}
		}
	}

	/**
	 * Never returns; after the menu loop leaves in state 17 it shows the loading frame and plays,
	 * and a game-over, pause or ending brings control back to the menu.
	 */
	public void run() {
		renderer.loadImage(2, "2");
		renderer.acquire(screenCols, screenRows);
		while (true) {
			canvas.strictDigits = false;
			runMenu();
			if (menuState == 17) {
				drawLoading();
				playGame();
			}
		}
	}

	/**
	 * Draws one loading frame and waits 35 ms so it shows before the level is loaded.
	 */
	private void drawLoading() {
		renderer.beginFrame();
		renderer.drawShape(255, 255, 150, 0, 0);
		renderer.drawShape(renderer.cameraX, renderer.cameraY, screenCols << 3, screenRows << 3, 5);
		drawString(texts[7][11], screenCols << 2, (screenRows << 2) - 5, 1, 17, 0);
		canvas.repaint();
		canvas.serviceRepaints();
		try {
			Thread.sleep(35L);
		} catch (Exception e) {}
	}

	/**
	 * Writes level, player position, counters, facing bit and switch value, then one type-tagged
	 * group per saved object in object order; loadGame must read the same layout. The single
	 * record in "savedata" is added the first time and replaced afterwards, and any failure leaves
	 * the earlier record as it was.
	 */
	private void saveGame() {
		restoreSave = false;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(level);
			out.writeInt(player[0]);
			out.writeInt(player[1]);
			out.writeInt(player[6]);
			out.writeInt(player[15]);
			out.writeInt(player[16]);
			out.writeInt(player[17]);
			out.writeInt(player[18]);
			out.writeInt(player[19]);
			out.writeInt(player[7]);
			out.writeInt(player[8]);
			out.writeInt(player[9]);
			out.writeInt(player[10]);
			out.writeInt(player[11] & 1);
			out.writeInt(player[12]);
			// Objects of types not listed here write nothing, including the exit and the falling
			// platforms.
			for (int index = 0; index < objectCount; index++) {
				int[] obj = objects[index];
				switch (obj[0]) {
					case 2:
					case 3:
					case 5:
					case 6:
					case 7:
					case 8:
						out.writeInt(obj[0]);
						out.writeInt(obj[4]);
						out.writeInt(obj[7]);
						break;
					case 9:
						out.writeInt(obj[0]);
						out.writeInt(obj[6]);
						out.writeInt(obj[7]);
						out.writeInt(obj[8]);
						out.writeInt(obj[9]);
						out.writeInt(obj[10]);
						break;
					case 10:
						out.writeInt(obj[0]);
						out.writeInt(obj[6]);
						break;
					case 11:
					case 12:
						out.writeInt(obj[0]);
						out.writeInt(obj[6]);
						out.writeInt(obj[8]);
						out.writeInt(obj[9]);
						break;
					case 13:
						out.writeInt(obj[0]);
						out.writeInt(obj[6]);
						out.writeInt(obj[7]);
						out.writeInt(obj[8]);
						out.writeInt(obj[9]);
						out.writeInt(obj[10]);
						break;
					case 14:
						out.writeInt(obj[0]);
						out.writeInt(obj[5]);
						out.writeInt(obj[6]);
						break;
					case 17:
						out.writeInt(obj[0]);
						out.writeInt(obj[5]);
						break;
					default:
						break;
				}
			}
			out.flush();
			byte[] data = bytes.toByteArray();
			// The record store is opened with create set, so a first save makes it.
			RecordStore store = RecordStore.openRecordStore("savedata", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			out.close();
			bytes.close();
		} catch (Exception e) {}
	}

	/**
	 * Restores the checkpoint written by saveGame onto a level that loadLevel has just rebuilt;
	 * nothing is restored when the saved level differs from the current one.
	 */
	private void loadGame() {
		ByteArrayInputStream bytes = null;
		DataInputStream in = null;
		restoreSave = false;
		try {
			RecordStore store = RecordStore.openRecordStore("savedata", true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				if (record != null) {
					bytes = new ByteArrayInputStream(record);
					in = new DataInputStream(bytes);
					store.closeRecordStore();
					// The level is the first int of the record, so a save from another level is
					// ignored here.
					if (in.readInt() != level) {
						return;
					}
					player[0] = in.readInt();
					player[1] = in.readInt();
					player[6] = in.readInt();
					player[15] = in.readInt();
					player[16] = in.readInt();
					player[17] = in.readInt();
					player[18] = in.readInt();
					player[19] = in.readInt();
					player[7] = in.readInt();
					player[8] = in.readInt();
					player[9] = in.readInt();
					player[10] = in.readInt();
					int facing = in.readInt();
					player[11] &= ~1;
					if (facing == 1) {
						player[11] |= 1;
					}
					player[12] = in.readInt();
					// Objects are walked in the same order saveGame wrote them; a group is read
					// only when an object's type matches the pending tag, which then advances to
					// the next tag. Reading past the end throws, which this inner catch takes as
					// the end of the record.
					try {
						int type = in.readInt();
						for (int index = 0; index < objectCount; index++) {
							int[] obj = objects[index];
							if (type == obj[0]) {
								switch (type) {
									case 2:
									case 3:
									case 5:
									case 6:
									case 7:
									case 8:
										obj[4] = in.readInt();
										obj[7] = in.readInt();
										break;
									case 9:
										obj[6] = in.readInt();
										obj[7] = in.readInt();
										obj[8] = in.readInt();
										obj[9] = in.readInt();
										obj[10] = in.readInt();
										break;
									case 10:
										obj[6] = in.readInt();
										break;
									case 11:
									case 12:
										obj[6] = in.readInt();
										obj[8] = in.readInt();
										obj[9] = in.readInt();
										break;
									case 13:
										obj[6] = in.readInt();
										obj[7] = in.readInt();
										obj[8] = in.readInt();
										obj[9] = in.readInt();
										obj[10] = in.readInt();
										break;
									case 14:
										obj[5] = in.readInt();
										obj[6] = in.readInt();
										break;
									case 17:
										obj[5] = in.readInt();
										break;
									default:
										break;
								}
								type = in.readInt();
							}
						}
					} catch (Exception e) {}
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		} finally {
			// Closing in the finally block throws when no record was opened; the catch absorbs
			// that.
			try {
				in.close();
				bytes.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Reads the start position, item target count and object list, then links each object into
	 * every grid cell its area of interest covers. initGrid is called here, after readMap has set
	 * the map size, and needs the counts from this header.
	 */
	private void readObjects(DataInputStream stream) {
		try {
			startX = stream.readShort() << 3;
			startY = stream.readShort() << 3;
			targetCount = stream.readShort();
			objectCount = stream.readShort();
			initGrid();
			int entry = 0;
			// Each object holds a type byte and tile coordinates as shorts, followed by extra
			// bytes for the types that have them.
			for (int index = 0; index < objectCount; index++) {
				int[] obj = objects[index];
				int type = stream.readUnsignedByte();
				short tileX = stream.readShort();
				short tileY = stream.readShort();
				obj[0] = type;
				// Positions become pixels (tile * 8); lengths and ranges read in tiles below are
				// scaled the same way.
				obj[2] = tileX << 3;
				obj[3] = tileY << 3;
				int left = 0;
				int top = 0;
				int right = 0;
				int bottom = 0;
				// left, top, right and bottom are in tiles and mark where the object must be
				// updated; for example an exit (type 0) at tile (20, 10) covers tiles 13..26 by
				// 6..9, which are grid cells 1..3 by 0..1, six entries.
				switch (type) {
					case 0:
						left = tileX - 7;
						top = tileY - 4;
						right = tileX + 6;
						bottom = tileY - 1;
						break;
					case 1:
						left = tileX - 2;
						top = tileY;
						right = tileX + 1;
						bottom = tileY + 3;
						break;
					case 4:
						obj[6] = stream.readUnsignedByte();
						left = tileX - 1;
						top = tileY - 1;
						right = tileX;
						bottom = tileY;
						break;
					case 5:
						{
							int range = stream.readUnsignedByte();
							int phase = stream.readUnsignedByte();
							int length = stream.readUnsignedByte();
							int color = stream.readUnsignedByte();
							obj[5] = range << 3;
							obj[6] = phase << 3;
							obj[8] = length << 3;
							obj[9] = color;
							left = tileX - 5;
							top = tileY;
							right = tileX + range + 5;
							bottom = tileY + 2;
							break;
						}
					case 6:
						{
							int range = stream.readUnsignedByte();
							int phase = stream.readUnsignedByte();
							int length = stream.readUnsignedByte();
							int color = stream.readUnsignedByte();
							obj[5] = range << 3;
							obj[6] = phase << 3;
							obj[8] = length << 3;
							obj[9] = color;
							left = tileX - 5;
							top = tileY;
							right = tileX + 5;
							bottom = tileY + range + 2;
							break;
						}
					case 7:
						{
							int length = stream.readUnsignedByte();
							int color = stream.readUnsignedByte();
							obj[8] = length << 3;
							obj[9] = color;
							left = tileX - 5;
							top = tileY;
							right = tileX + 5;
							bottom = tileY + length + 2;
							break;
						}
					case 9:
						{
							int range = stream.readUnsignedByte();
							obj[5] = range << 3;
							// Enemies start at a random offset in 0..obj[5] and a random
							// direction, both from the seeded levelRandom, so they match between
							// plays.
							obj[6] = (levelRandom.nextInt() & 0x7fffffff) % (obj[5] + 1);
							obj[8] = levelRandom.nextInt() & 1;
							obj[10] = 0;
							left = tileX - 8;
							top = tileY - 4;
							right = tileX + range + 8;
							bottom = tileY - 1;
							break;
						}
					case 10:
						obj[5] = stream.readUnsignedByte();
						left = tileX - 1;
						top = tileY - 3;
						right = tileX + 1;
						bottom = tileY - 1;
						break;
					case 11:
						{
							int range = stream.readUnsignedByte();
							obj[5] = range << 3;
							obj[6] = (levelRandom.nextInt() & 0x7fffffff) % (obj[5] + 1);
							obj[8] = levelRandom.nextInt() & 1;
							left = tileX - 2;
							top = tileY;
							right = tileX + 1;
							bottom = tileY + range;
							break;
						}
					case 12:
						{
							int range = stream.readUnsignedByte();
							obj[5] = range << 3;
							obj[6] = (levelRandom.nextInt() & 0x7fffffff) % (obj[5] + 1);
							obj[8] = levelRandom.nextInt() & 1;
							left = tileX - 7;
							top = tileY - 4;
							right = tileX + range + 6;
							bottom = tileY - 1;
							break;
						}
					case 13:
						{
							int range = stream.readUnsignedByte();
							obj[5] = range << 3;
							obj[6] = (levelRandom.nextInt() & 0x7fffffff) % (obj[5] + 1);
							obj[8] = levelRandom.nextInt() & 1;
							left = tileX - 4;
							top = tileY - 4;
							right = tileX + range + 3;
							bottom = tileY - 1;
							break;
						}
					case 14:
						left = tileX - 1;
						top = tileY;
						right = tileX;
						bottom = tileY + 2;
						break;
					case 15:
						left = tileX - 1;
						top = tileY - 2;
						right = tileX;
						bottom = tileY - 1;
						break;
					case 16:
					case 17:
						left = tileX - 1;
						top = tileY - 2;
						right = tileX + 1;
						bottom = tileY - 1;
						break;
					case 18:
						{
							int direction = stream.readUnsignedByte();
							int color = stream.readUnsignedByte();
							obj[5] = direction;
							obj[8] = color;
							left = tileX - 1;
							top = tileY - 3;
							right = tileX + 1;
							bottom = tileY - 1;
							break;
						}
					case 19:
					case 21:
						{
							int first = stream.readUnsignedByte();
							int second = stream.readUnsignedByte();
							obj[5] = first;
							obj[6] = second;
							left = tileX - 1;
							top = tileY - 3;
							right = tileX + 1;
							bottom = tileY - 1;
							break;
						}
					case 20:
						{
							int signX = stream.readUnsignedByte();
							int signY = stream.readUnsignedByte();
							obj[5] = signX << 3;
							obj[6] = signY << 3;
							left = tileX - 5;
							top = tileY;
							right = tileX + 5;
							bottom = tileY + 14;
							break;
						}
					default:
						break;
				}
				// Tile bounds become cell bounds by >> 3 and are clamped to the grid; for example
				// tile -4 gives cell -1, clamped to 0.
				int cellLeft = left >> 3;
				int cellTop = top >> 3;
				int cellRight = right >> 3;
				int cellBottom = bottom >> 3;
				if (cellLeft < 0) {
					cellLeft = 0;
				}
				if (cellTop < 0) {
					cellTop = 0;
				}
				if (cellRight >= gridWidth) {
					cellRight = gridWidth - 1;
				}
				if (cellBottom >= gridHeight) {
					cellBottom = gridHeight - 1;
				}
				// link the object into every grid cell it covers
				int cell = cellLeft + cellTop * gridWidth;
				for (int row = cellTop; row <= cellBottom; row++) {
					for (int col = cellLeft; col <= cellRight; col++) {
						gridObjects[entry] = (byte) index;
						gridNext[entry] = gridHeads[cell];
						gridHeads[cell] = (short) entry++;
						cell++;
					}
					// After each row the cell index skips the columns not visited, landing on the
					// left column of the next row.
					cell += gridWidth - (cellRight - cellLeft + 1);
				}
			}
		} catch (Exception e) {
			System.out.println("Exception in Reading Obstacles ");
		}
	}

	/**
	 * Moves and draws the live particles: type 1 are the player's shots, type 2 the bouncing
	 * objects dropped by type 14. Positions and speeds are in 1/256 pixel.
	 */
	private void updateParticles() {
		for (int index = 0; index < 8; index++) {
			int[] particle = particles[index];
			if (particle[0] != 0) {
				switch (particle[0]) {
					case 1:
						// A shot is freed when it meets a platform or tile (mode 5) or moves more
						// than 16 pixels past the horizontal edges of the view.
						if (groundDistance(frame, particle[2] >> 8, particle[3] >> 8, 5) < 0) {
							freeParticle(index);
							break;
						}
						// Shots fall under a gravity of 32 per frame added to vy.
						if (particle[2] >> 8 <= renderer.cameraX + (screenCols << 3) + 16 && particle[2] >> 8 >= renderer.cameraX - 16) {
							particle[5] += 32;
							particle[2] += particle[4];
							particle[3] += particle[5];
							renderer.drawSprite(particle[2] >> 8, particle[3] >> 8, 15, 24, (frame >> 1 & 1) == 0 ? 4 : 0);
							break;
						}
						freeParticle(index);
						break;
					case 2:
						{
							// A dropped object hitting the player's box costs a life (through
							// hurtPlayer) and disappears.
							int dx = (particle[2] >> 8) - player[0];
							int dy = (particle[3] >> 8) - player[1];
							if (player[4] > 0 && dx > -12 && dx < 12 && dy > -4 && dy < 40) {
								hurtPlayer(frame, dx < 0);
								freeParticle(index);
								break;
							}
							int ground = 10;
							// The ground is probed in steps of 96 up to the fall speed so a fast
							// fall does not pass through a thin surface between frames.
							for (int step = 0; step < particle[5] + 96; step += 96) {
								ground = groundDistance(frame, particle[2] + particle[4] >> 8, particle[3] + step >> 8, 5);
								if (ground <= 0) {
									break;
								}
							}
							if (ground <= 0) {
								// Each landing bounces back up with less force: counter 1 gives
								// -1540, counter 5 gives -340, and from counter 6 on it stays at
								// -140.
								particle[5] = -1840 + (++particle[6] < 6 ? particle[6] * 300 : 1700);
								particle[2] += particle[4];
								particle[3] += particle[5];
								// It is removed when it lands on a tile whose shape is not 0, 1 or
								// 2.
								int shape = shapeAt(particle[2] >> 8, particle[3] + particle[5] >> 8);
								if (shape != 0 && shape != 1 && shape != 2) {
									freeParticle(index);
								}
							} else {
								particle[5] += 96;
							}
							particle[2] += particle[4];
							particle[3] += particle[5];
							renderer.drawSprite(particle[2] >> 8, (particle[3] >> 8) - 6, 40, 20, 0);
							int sprite = 41;
							int spriteFrame;
							// Even and odd bounce counters pick sprite 41 or 42, and the frame
							// within it comes from the counter and the direction of travel.
							if (particle[6] % 2 == 0) {
								spriteFrame = Math.abs((particle[6] - (particle[4] > 0 ? 1 : 0)) / 2 % 4 - (particle[4] > 0 ? 0 : 3));
							} else {
								sprite = 42;
								spriteFrame = Math.abs(particle[6] / 2 % 4 - (particle[4] > 0 ? 0 : 3));
							}
							renderer.drawSprite(particle[2] >> 8, (particle[3] >> 8) - 6, sprite, 20, spriteFrame);
							break;
						}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs the frame after updatePickup flags an item (kind 3); player[19] counts collected items
	 * against targetCount.
	 */
	private void collectItem() {
		itemCollected = false;
		player[19]++;
	}

	/**
	 * Builds a pixel hit box for shootable types and frees the first shot whose point lies inside
	 * it. Called before the type's update so enemyHit is visible to it in the same frame. Types
	 * not listed keep a box of zero size, which no shot can enter because the tests are strict.
	 */
	private void checkShotHit(int[] obj) {
		int left = obj[2];
		int top = obj[3];
		int right = obj[2];
		int bottom = obj[3];
		switch (obj[0]) {
			case 9:
				left += obj[6] - 8;
				top -= 24;
				right += obj[6] + 8;
				bottom += 16;
				break;
			case 11:
				if (obj[9] == 0) {
					top += obj[6] - 16;
					left -= 24;
					bottom += obj[6] + 8;
					right += 16;
				}
				break;
			case 12:
				if (obj[9] == 0) {
					left += obj[6] - 8;
					top -= 24;
					right += obj[6] + 8;
				}
				break;
			case 13:
				if (obj[9] != 3) {
					left += obj[6] - 8;
					top -= 24;
					right += obj[6] + 8;
				}
				break;
			case 15:
				if (obj[5] == 0) {
					left -= 8;
					top -= 24;
					bottom += 24;
					right += 8;
				}
				break;
			default:
				break;
		}
		// The shot's test point is its position in pixels, 4 pixels lower.
		for (int index = 0; index < 8; index++) {
			int[] particle = particles[index];
			if (particle[0] == 1) {
				int px = particle[2] >> 8;
				int py = (particle[3] >> 8) + 4;
				if (px > left && px < right && py > top && py < bottom) {
					enemyHit = true;
					// Defeated enemies are counted in player[18] for types 11, 12 and 13, and for
					// type 9 only when its slot 10 is zero; bit 0x200 records the hit on the
					// player.
					if (obj[0] != 11 && obj[0] != 12 && obj[0] != 13) {
						if (obj[0] == 9 && obj[10] == 0) {
							player[18]++;
						}
					} else {
						player[18]++;
					}
					player[11] |= 0x200;
					freeParticle(index);
					return;
				}
			}
		}
	}

	/**
	 * State 0 patrols between offset 0 and obj[5]; stomping it (player falling, feet near its top)
	 * bounces the player and stuns it into state 1, and touching it otherwise hurts with
	 * knockback. In state 1 it waits 100 frames before patrolling again; stomping it there sends
	 * it to state 2, which after 8 frames returns to state 1 with its counter at 8.
	 */
	private void updateWalker(int[] obj) {
		switch (obj[9]) {
			case 0:
				{
					// The sprite frame is a two-bit field picked from a packed constant, indexed
					// by the 0..7 counter in obj[4].
					int shift = obj[4] << 1;
					renderer.drawSprite(obj[2] + obj[6], obj[3], 31 + (21760 >> shift & 3), 13, obj[8] == 0 ? 4 : 0);
					if (++obj[4] >= 8) {
						obj[4] = 0;
					}
					if (obj[8] == 0) {
						if (obj[6] < 0) {
							obj[8] = 1;
						}
					} else if (obj[6] > obj[5]) {
						obj[8] = 0;
					}
					// Velocity eases towards ±640 (1/256 pixel per frame), where v = v * 15 / 16 ±
					// 40 holds, about 2.5 pixels per frame; adding 128 before the shift rounds the
					// step.
					obj[7] = (obj[7] * 15 >> 4) + obj[8] * 80 - 40;
					obj[6] += obj[7] + 128 >> 8;
					int dx = obj[2] + obj[6] - player[0];
					int dy = obj[3] - player[1];
					// The player's y is 8 to 40 pixels above the enemy's; only the lowest part
					// counts as a stomp, and only while falling.
					if (player[4] > 0 && dx > -16 && dx < 16 && dy >= 8 && dy <= 40) {
						if (dy > 28 && player[3] > 0) {
							enemyHit = true;
							player[11] |= 0x20;
							if (obj[10] == 0) {
								player[18]++;
							}
							break;
						}
						if ((player[11] & 8) == 0) {
							hurtPlayer(frame, dx < 0, true);
							obj[4] = 0;
						}
					}
					break;
				}
			// A shot hit restarts the stun timer; the icon above shows for the first 100 frames.
			case 1:
				if (enemyHit) {
					obj[4] = 0;
				}
				if (obj[4] < 100) {
					renderer.drawSprite(obj[2] + obj[6], obj[3] - 16, 48 + (frame >> 1) % 2, 22, 0);
				}
				// falls through
			case 2:
				{
					renderer.drawSprite(obj[2] + obj[6], obj[3], 33, 13, obj[8] == 0 ? 4 : 0);
					obj[4]++;
					// State 1 returns to patrol at counter 100 with the counter reset; state 2
					// drops to state 1 at counter 8 without a reset.
					if (obj[9] == 1 && obj[4] == 100 || obj[9] == 2 && obj[4] == 8) {
						if (obj[9] != 2 || obj[4] != 8) {
							obj[4] = 0;
						}
						obj[9]--;
					}
					obj[7] = obj[7] * 15 >> 4;
					obj[6] += obj[7] + 128 >> 8;
					int dx = obj[2] + obj[6] - player[0];
					int dy = obj[3] - player[1];
					if (player[4] > 0 && dx > -16 && dx < 16 && dy > 28 && dy < 40 && player[3] > 0) {
						obj[4] = 0;
						obj[9] = 2;
						player[11] |= 0x40;
					}
					break;
				}
			default:
				break;
		}
		if (enemyHit) {
			obj[4] = 0;
			obj[9] = 1;
		}
	}

	/**
	 * Moves a hazard 1 pixel per frame between offset 0 and obj[5]: type 11 vertically on a drawn
	 * line, type 12 horizontally. After a stomp or shot it waits 6 frames in state 1 and then
	 * enters state 2, where this method does nothing more for it.
	 */
	private void updateHazard(int[] obj) {
		switch (obj[9]) {
			case 0:
				{
					if (obj[0] == 11) {
						if (level <= 2) {
							renderer.drawShape(255, 0, 0, 0, 0);
						} else {
							renderer.drawShape(255, 166, 162, 162, 0);
						}
						renderer.drawShape(obj[2], obj[3], obj[2], obj[3] + obj[6], 1);
						renderer.drawSprite(obj[2], obj[3] + obj[6], 28, 11, 0);
					} else if (obj[0] == 12) {
						renderer.drawSprite(obj[2] + obj[6], obj[3], 29 + (frame >> 2 & 1), 11, obj[8] == 0 ? 4 : 0);
					}
					if (++obj[4] >= 12) {
						obj[4] = 0;
					}
					// obj[8] is the direction, flipped at each end of the range.
					if (obj[8] == 0) {
						obj[6]--;
						if (obj[6] < 0) {
							obj[8] = 1;
						}
					} else {
						obj[6]++;
						if (obj[6] > obj[5]) {
							obj[8] = 0;
						}
					}
					int dx;
					int dy;
					if (obj[0] == 12) {
						dx = obj[2] + obj[6] - player[0];
						dy = obj[3] - player[1];
					} else {
						dx = obj[2] - player[0];
						dy = obj[3] + obj[6] - player[1];
						// Type 11 gains 4 extra pixels per frame while moving down with the player
						// within 32 pixels horizontally, 5 in total.
						if (player[4] > 0 && dx > -32 && dx < 32 && obj[8] == 1) {
							obj[6] += 4;
						}
					}
					// Contact from above while falling defeats it and bounces the player; other
					// contact costs a life.
					if (player[4] > 0 && dx > -16 && dx < 16 && dy > 5 && dy < 30) {
						if (dy > 24 && player[3] > 0) {
							enemyHit = true;
							player[11] |= 0x20;
							player[18]++;
						} else {
							hurtPlayer(frame, dx < 0);
						}
					}
					if (enemyHit) {
						obj[4] = 0;
						obj[9] = 1;
					}
					break;
				}
			case 1:
				if (++obj[4] >= 6) {
					obj[4] = 0;
					obj[9] = 2;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the modal message box; while messageVisible is set, updatePlayer ignores input, and
	 * fire closes it.
	 */
	private void drawMessage() {
		renderer.drawShape(255, 255, 255, 255, 0);
		renderer.drawShape(renderer.cameraX + 10, renderer.cameraY + 10, (screenCols << 3) - 20, (screenRows << 3) - 20, 7);
		if (messageVariant == 1) {
			drawTextList(texts[9], 4, screenCols << 2, 30);
		} else {
			drawTextList(texts[8], 4, screenCols << 2, 30);
		}
		drawString(texts[7][24], screenCols << 2, 80, 1, 17, 0);
		if (isFire()) {
			messageVisible = false;
			clearKeys();
		}
	}

	/**
	 * obj[5] is 0 idle, 1 message shown, 2 finished. Reaching the exit box with all items
	 * collected, or on level 3 without them, finishes the level; reaching it without them shows
	 * message variant 0.
	 */
	private void updateExit(int[] obj) {
		int dx = obj[2] - player[0];
		int dy = obj[3] - player[1];
		if (level == 3) {
			renderer.loadImage(7, "odie");
		} else {
			renderer.loadImage(7, "8");
		}
		renderer.drawImage(obj[2], obj[3], 7, 0, 17);
		switch (obj[5]) {
			case 0:
				// The box is 32 pixels either side and 0 to 40 pixels of player height above the
				// exit's position.
				if (player[19] != targetCount && level != 3 || dx <= -32 || dx >= 32 || dy < 0 || dy > 40) {
					if (dx > -32 && dx < 32 && dy >= 0 && dy <= 40) {
						obj[5] = 1;
						obj[4] = 0;
						messageVisible = true;
						scrollOffset = 0;
						messageVariant = 0;
					}
					break;
				}
				obj[5] = 2;
				obj[4] = 0;
				levelComplete = true;
				clearKeys();
				player[14] = 0;
				break;
			case 2:
				levelComplete = true;
				clearKeys();
				player[14] = 0;
				renderer.releaseImage(7);
				break;
			default:
				break;
		}
		// Once the message is closed and the player has moved more than 35 pixels away, the exit
		// returns to idle so it can show the message again.
		if (!messageVisible && obj[5] == 1 && (dx < -35 || dx > 35)) {
			obj[5] = 0;
		}
	}

	/**
	 * obj[9] is 0 patrolling, 1 a short pose triggered by a dropper, 2 recoil after a hit, 3
	 * defeated (nothing more is done or drawn). While patrolling it publishes its position for
	 * updateDropper.
	 */
	private void updateFlyer(int[] obj, int index) {
		if (obj[9] != 3) {
			if (player[4] > 0) {
				int dx = obj[2] + obj[6] - player[0];
				int dy = obj[3] - player[1];
				if (dx > -16 && dx < 16 && dy > 0 && dy < 40) {
					if (dy > 28 && player[3] > 0) {
						enemyHit = true;
						player[18]++;
						player[11] |= 0x20;
					} else if (obj[9] != 2) {
						hurtPlayer(frame, dx < 0);
					}
				}
			}
			// With obj[10] zero a stomp or shot defeats it; otherwise it recoils in state 2.
			if (enemyHit) {
				if (obj[10] == 0) {
					obj[9] = 3;
				} else {
					obj[4] = 0;
					obj[9] = 2;
				}
			}
			switch (obj[9]) {
				case 0:
					{
						int shift = obj[4] << 1;
						renderer.drawSprite(obj[2] + obj[6], obj[3], 43 + (11162880 >> shift & 3), 21, obj[8] == 0 ? 4 : 0);
						if (obj[10] != 0) {
							renderer.drawSprite(obj[2] + obj[6] + (obj[8] * 2 - 1) * (1392810 >> shift & 3), obj[3] + (88085760 >> shift & 3), 49,
									21, obj[8] == 0 ? 4 : 0);
						}
						if (obj[8] == 0) {
							if (obj[6] < 0) {
								obj[8] = 1;
							}
						} else if (obj[6] > obj[5]) {
							obj[8] = 0;
						}
						// Patrol velocity eases towards ±824 (1/256 pixel), where v = v / 2 ± 412
						// holds, about 3.2 pixels per frame.
						obj[7] = (obj[7] >> 1) + obj[8] * 824 - 412;
						obj[6] += obj[7] + 128 >> 8;
						if (++obj[4] >= 12) {
							obj[4] = 0;
						}
						// The last flyer seen patrolling this frame is the one droppers react to;
						// playGame resets these to zero before the grid pass.
						targetX = obj[2] + obj[6];
						targetY = obj[3];
						targetIndex = index;
						break;
					}
				// The pose runs until the counter reaches 19 and then patrol resumes at counter 4.
				case 1:
					if (obj[4] < 6) {
						renderer.drawSprite(obj[2] + obj[6], obj[3], 46, 21, 0);
					} else if (obj[4] > 12) {
						renderer.drawSprite(obj[2] + obj[6], obj[3], 46, 21, 0);
					} else {
						renderer.drawSprite(obj[2] + obj[6], obj[3], 47, 21, 0);
					}
					if (++obj[4] >= 19) {
						obj[4] = 4;
						obj[9] = 0;
					}
					break;
				// After 8 frames of recoil it gets a stronger push of ±2024 in its direction and
				// patrols again.
				case 2:
					renderer.drawSprite(obj[2] + obj[6], obj[3], 46, 21, obj[8] == 0 ? 4 : 0);
					if (++obj[4] >= 8) {
						obj[7] = (obj[7] >> 1) + obj[8] * 2024 - 1012;
						obj[6] += obj[7] + 128 >> 8;
						obj[4] = 4;
						obj[9] = 0;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * While obj[5] is 0 it waits to be dropped. It only reacts if a patrolling flyer handled
	 * earlier in this frame is just above it, so it depends on the grid order within the frame.
	 */
	private void updateDropper(int[] obj) {
		if (obj[5] == 0) {
			if (player[4] > 0) {
				int dx = obj[2] - targetX;
				int dy = obj[3] - targetY;
				int playerDx = obj[2] + obj[6] - player[0];
				int playerDy = obj[3] - player[1];
				// The flyer must be 1 to 15 pixels above and within 3 pixels horizontally, and the
				// player within a band from 102 pixels above down to 24 below.
				if (dy > 0 && dy < 16 && dx > -4 && dx < 4 && playerDy > -102 && playerDy < 24) {
					if (playerDx > -26 && playerDx < 26) {
						// When the player is within 26 pixels horizontally it drops a bouncing
						// particle moving at 200 (under a pixel per frame) towards the player,
						// marks itself dropped and puts the flyer into its pose.
						spawnParticle(2, 0, obj[2] << 8, obj[3] + 16 << 8, playerDx < 0 ? 200 : -200, 0);
						obj[5] = 1;
						objects[targetIndex][4] = 0;
						objects[targetIndex][9] = 1;
					} else if (playerDx > -64 && playerDx < 64) {
						objects[targetIndex][4] = 0;
						objects[targetIndex][9] = 2;
						obj[6] = Math.abs(obj[6] - 1);
					}
				} else {
					obj[6] = 0;
				}
			}
			renderer.drawSprite(obj[2] + obj[6], obj[3], 40, 20, 0);
			renderer.drawSprite(obj[2] + obj[6], obj[3], 41, 20, 0);
		}
	}

	/**
	 * State 0 is active for 96 frames: 6 frames still, then 40-frame hops along a small arc. State
	 * 1 or 2 then stays hidden and harmless for about 70 frames before restarting. Stomping or
	 * shooting it ends the active phase at once.
	 */
	private void updateJumper(int[] obj) {
		switch (obj[5]) {
			case 0:
				if (++obj[4] < 96) {
					// step runs 0..19 over each 40-frame hop; steps 1..4 rise and move right, 5..8
					// and 11..14 turn, and 15..18 come back down.
					int step = (obj[4] - 6) % 40 / 2;
					int x = obj[2];
					int y = obj[3];
					int flip = 0;
					if (obj[4] < 6) {
					} else if (step != 0 && step != 19) {
						if (step != 9 && step != 10) {
							if (step < 5) {
								x += step;
								y -= step;
							} else if (step < 9) {
								x += step;
								y -= 10 - step;
								flip = 4;
							} else if (step < 15) {
								x += 10 - step;
								y -= step - 10;
								flip = 4;
							} else {
								x += 10 - step;
								y -= 10 - step;
							}
						} else {
							flip = 4;
						}
					}
					renderer.drawSprite(x, y, 39, 16, flip);
					int dx = obj[2] - player[0];
					int dy = obj[3] - player[1];
					if (player[4] > 0 && dx > -20 && dx < 20 && dy >= 0 && dy < 40) {
						if (dy > 28 && player[3] > 0) {
							enemyHit = true;
							player[11] |= 0x20;
						} else {
							hurtPlayer(frame, dx < 0);
						}
					}
					if (enemyHit) {
						obj[4] = 0;
						obj[5] = 1;
					}
					break;
				}
				obj[4] = 0;
				obj[5] = 1;
				break;
			case 1:
			case 2:
				obj[4]++;
				if (obj[4] > 70) {
					obj[4] = 0;
					obj[5] = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * obj[6] becomes 1 once taken, after which nothing is done or drawn. Kinds 0, 1 and 2 are
	 * point items counted in player[15], player[17] and player[16]; kind 3 is a required item; any
	 * other kind refills shots to 9.
	 */
	private void updatePickup(int[] obj) {
		if (obj[6] == 0) {
			int imageOffset = 0;
			int animLength = 0;
			if (obj[5] == 0) {
				animLength = 2;
			} else if (obj[5] == 1) {
				imageOffset = 1;
				animLength = 3;
			} else if (obj[5] == 2) {
				animLength = 1;
				imageOffset = 2;
			}
			int dx = obj[2] - player[0];
			int dy = obj[3] - player[1];
			boolean taken = false;
			// Point items add to player[6]; every 10 of them give back a life when below three,
			// keeping the remainder.
			if (obj[5] <= 2) {
				if (player[4] > 0 && dx > -12 && dx < 12 && dy > -8 && dy < 24) {
					if (obj[5] == 0) {
						player[15]++;
					} else if (obj[5] == 1) {
						player[17]++;
					} else if (obj[5] == 2) {
						player[16]++;
					}
					player[6]++;
					taken = true;
					// every ten pickups give back a life
					if (player[6] >= 10 && player[4] < 3) {
						player[4]++;
						player[6] -= 10;
					}
				}
			} else if (obj[5] == 3) {
				if (player[4] > 0 && dx > -18 && dx < 18 && dy > -16 && dy < 16) {
					taken = true;
				}
			} else if (player[4] > 0 && dx > -18 && dx < 18 && dy > -16 && dy < 16) {
				player[7] = 9;
				taken = true;
			}
			if (taken) {
				obj[6] = 1;
				if (obj[5] == 3) {
					itemCollected = true;
				}
			}
			// The animation counter wraps after twice the kind's frame count, for example 4 frames
			// for kind 0.
			if (++obj[4] == animLength * 2) {
				obj[4] = 0;
			}
			if (obj[5] <= 2) {
				renderer.drawImage(obj[2], obj[3], 4 + imageOffset, 0, 17);
			} else if (obj[5] == 3) {
				int flip = 0;
				if (obj[4] / 4 % 4 < 2) {
					flip = 0;
				} else if (obj[4] / 4 % 4 == 2) {
					flip = 2;
				} else if (obj[4] / 4 % 4 == 3) {
					flip = 4;
				}
				renderer.drawSprite(obj[2], obj[3], 12 + obj[4] / 4 % 2, 6, flip);
			}
		}
	}

	/**
	 * Drawn only when its value in obj[8] is 10 or matches player[12], and only with the player
	 * within 60 pixels. A 15-frame cycle shows one arrow per 5 frames at 1, 2 and 3 steps from the
	 * base. obj[5] 0..3 points left, right, up and down.
	 */
	private void updateArrow(int[] obj) {
		if (obj[8] == 10 || player[12] == obj[8]) {
			int dx = obj[2] - player[0];
			int dy = obj[3] - player[1];
			if (player[4] > 0 && dx > -60 && dx < 60 && dy > -60 && dy < 60) {
				if (++obj[4] >= 15) {
					obj[4] = 0;
				}
				int rotation = 0;
				int stepX = 0;
				int stepY = 0;
				if (obj[5] == 2) {
					rotation = 0;
					stepX = 0;
					// The step length is the width byte of sprite 0, as stored in its header by
					// loadLevel.
					stepY = -renderer.sprites[0][1];
				} else if (obj[5] == 3) {
					rotation = 2;
					stepX = 0;
					stepY = renderer.sprites[0][1];
				} else if (obj[5] == 0) {
					rotation = 3;
					stepX = -renderer.sprites[0][1];
					stepY = 0;
				} else if (obj[5] == 1) {
					rotation = 1;
					stepX = renderer.sprites[0][1];
					stepY = 0;
				}
				for (int step = 0; step < 3; step++) {
					if (obj[4] / 5 == step) {
						renderer.drawSprite(obj[2] + stepX * (step + 1), obj[3] + stepY * (step + 1), 0, 25, rotation);
					}
				}
			}
		}
	}

	/**
	 * Blinks a highlight box for 10 of every 15 frames until the player first comes near; obj[7]
	 * then stays 1 and it is no longer drawn.
	 */
	private void updateFlashSign(int[] obj) {
		int dx = obj[2] - player[0];
		int dy = obj[3] - player[1];
		if (obj[7] == 0) {
			if (++obj[4] >= 15) {
				obj[4] = 0;
			}
			if (player[4] > 0 && dx > -16 && dx < 16 && dy > -8 && dy < 32) {
				obj[7] = 1;
			}
			if (obj[4] < 10) {
				renderer.drawShape(255, 255, 0, 0, 0);
				renderer.drawShape(obj[2], obj[3], 30, 30, 2);
				renderer.drawShape(obj[5] - 4, obj[6] - 2, 40, 14, 4);
			}
		}
	}

	/**
	 * Chooses message variant 1 for the trigger placed at pixel y 144 and 0 for others, then opens
	 * the message once when the player is near.
	 */
	private void updateHintTrigger(int[] obj) {
		int dx = obj[2] - player[0];
		int dy = obj[3] - player[1];
		if (obj[3] == 144) {
			messageVariant = 1;
		} else {
			messageVariant = 0;
		}
		if (obj[7] == 0 && player[4] > 0 && dx > -20 && dx < 20 && dy > -60 && dy < 60) {
			obj[7]++;
			messageVisible = true;
			scrollOffset = 0;
			clearKeys();
		}
	}

	/**
	 * Shows an arrow for its direction (obj[5] 0..3, with 4 meaning fire and no arrow) while the
	 * player is within 60 pixels. After the matching key is first pressed, obj[7] counts up each
	 * frame in range and the hint stops once it passes 15.
	 */
	private void updateTutorial(int[] obj) {
		int dx = obj[2] - player[0];
		int dy = obj[3] - player[1];
		if (obj[7] <= 15 && player[4] > 0 && dx > -60 && dx < 60 && dy > -60 && dy < 60) {
			if (++obj[4] >= 15) {
				obj[4] = 0;
			}
			int rotation = 0;
			int offsetX = 0;
			int offsetY = 0;
			if (obj[5] == 2) {
				rotation = 0;
				offsetX = 0;
				offsetY = -10;
				if (obj[7] > 0) {
					obj[7]++;
				} else if (isUp() && obj[7] == 0) {
					obj[7]++;
				}
			} else if (obj[5] == 3) {
				rotation = 2;
				offsetX = 0;
				offsetY = 10;
				if (obj[7] > 0) {
					obj[7]++;
				} else if (isDown() && obj[7] == 0) {
					obj[7]++;
				}
			} else if (obj[5] == 0) {
				rotation = 3;
				offsetX = -10;
				offsetY = -2;
				if (obj[7] > 0) {
					obj[7]++;
				} else if (isLeft() && obj[7] == 0) {
					obj[7]++;
				}
			} else if (obj[5] == 1) {
				rotation = 1;
				offsetX = 10;
				offsetY = 0;
				if (obj[7] > 0) {
					obj[7]++;
				} else if (isRight() && obj[7] == 0) {
					obj[7]++;
				}
			} else if (obj[5] == 4) {
				if (obj[7] > 0) {
					obj[7]++;
				} else if (isFire() && obj[7] == 0) {
					obj[7]++;
				}
			}
			if (obj[5] != 4) {
				renderer.drawSprite(obj[2] + offsetX, obj[3] + offsetY, 0, 25, rotation);
			}
		}
	}

	/**
	 * Triggers once: the player's entry into its box saves the game and starts the checkpoint
	 * banner.
	 */
	private void updateCheckpoint(int[] obj) {
		if (obj[5] == 0) {
			int dx = obj[2] - player[0];
			int dy = obj[3] - player[1];
			if (player[4] > 0 && dx > -20 && dx < 20 && dy > -25 && dy < 34) {
				checkpointTimer = 1;
				obj[5] = 1;
				saveGame();
			}
			renderer.drawSprite(obj[2], obj[3], 11, 2, 0);
		}
	}

	/**
	 * Hurts the player in a box reaching 24 pixels left and 16 right, 14 to 34 pixels of player
	 * height above it. A 36-frame counter animates three base sprites 4 pixels apart, with an
	 * extra sprite moving along in the last 12 frames.
	 */
	private void updateFire(int[] obj) {
		int dx = obj[2] - player[0];
		int dy = obj[3] - player[1];
		if (player[4] > 0 && dx > -24 && dx < 16 && dy > 14 && dy < 34) {
			hurtPlayer(frame, dx < 0);
		}
		if (++obj[4] == 36) {
			obj[4] = 0;
		}
		for (int part = 0; part < 3; part++) {
			renderer.drawSprite(obj[2] + part * 4, obj[3], 35, 14, 0);
			// During each 8-frame third of the first 24 frames a spark sprite is drawn with
			// rotation (counter % 8) / 2.
			if (obj[4] >= part * 8 && obj[4] < (part + 1) * 8) {
				renderer.drawSprite(obj[2] + 8 - obj[4] / 8 * 4 + 2, obj[3], 38, 14, obj[4] % 8 / 2);
			}
		}
		if (obj[4] > 23) {
			renderer.drawSprite(obj[2] + (obj[4] - 24) / 4 * 4, obj[3], 36 + obj[4] % 2, 14, 0);
		}
	}

	/**
	 * Loads one level in a fixed order: palettes, sprites, tile pixels, tile shapes, then the map,
	 * player, particles and objects, and finally the HUD images. readMap must run before
	 * readObjects (which sizes the grid from the map) and readObjects before resetPlayer (which
	 * needs the start position). skipLoad 1, set when resuming from pause, keeps the data already
	 * in memory.
	 */
	private void loadLevel() {
		System.gc();
		System.gc();
		int currentLevel = level;
		renderer.releaseImage(2);
		if (skipLoad == 0) {
			try {
				DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/pal"));
				renderer.tileIndex = null;
				renderer.tileIndex = new byte[0];
				renderer.palettes = null;
				renderer.palettes = new short[26][];
				System.gc();
				// /pal holds four 256-entry palettes, one per level; only the current level's is
				// kept as palette 0, followed by 25 palettes of 16 entries.
				for (int index = 0; index < 4; index++) {
					if (index == level) {
						renderer.palettes[0] = readShorts(stream, 256);
					} else {
						readShorts(stream, 256);
					}
				}
				System.gc();
				for (int index = 1; index < renderer.palettes.length; index++) {
					renderer.palettes[index] = readShorts(stream, 16);
				}
				stream.close();
				DataInputStream spriteStream = new DataInputStream(getClass().getResourceAsStream("/spr"));
				renderer.sprites = null;
				renderer.sprites = new byte[50][];
				System.gc();
				// each level keeps only the shared sprites and its own enemies
				for (int index = 0; index < renderer.sprites.length; index++) {
					// Each sprite record starts with format, width and height bytes; the stored
					// array keeps these 3 bytes in front of the pixel data.
					int format = spriteStream.readUnsignedByte();
					int width = spriteStream.readUnsignedByte();
					int height = spriteStream.readUnsignedByte();
					switch (level) {
						case 0:
							// Format 1 uses one byte per pixel plus 2 more; other formats pack two
							// pixels per byte, so a 16 by 16 sprite needs (256 + 11) >> 1 = 133
							// bytes, 130 of them read after the header. Sprites 0 to 27 are loaded
							// on every level; higher indices are skipped unless the level uses
							// them.
							if (index > 27 && (index < 31 || index >= 35) && (index < 48 || index >= 50)) {
								if (format == 1) {
									spriteStream.skipBytes(width * height + 5 - 3);
								} else {
									spriteStream.skipBytes((width * height + 11 >> 1) - 3);
								}
								renderer.sprites[index] = null;
								System.gc();
								break;
							}
							if (format == 1) {
								renderer.sprites[index] = new byte[width * height + 5];
								spriteStream.readFully(renderer.sprites[index], 3, width * height + 2);
							} else {
								renderer.sprites[index] = new byte[width * height + 11 >> 1];
								spriteStream.readFully(renderer.sprites[index], 3, width * height + 5 >> 1);
							}
							renderer.sprites[index][0] = (byte) format;
							renderer.sprites[index][1] = (byte) width;
							renderer.sprites[index][2] = (byte) height;
							break;
						case 1:
							if (index > 27 && (index < 28 || index >= 39)) {
								if (format == 1) {
									spriteStream.skipBytes(width * height + 5 - 3);
								} else {
									spriteStream.skipBytes((width * height + 11 >> 1) - 3);
								}
								renderer.sprites[index] = null;
								System.gc();
								break;
							}
							if (format == 1) {
								renderer.sprites[index] = new byte[width * height + 5];
								spriteStream.readFully(renderer.sprites[index], 3, width * height + 2);
							} else {
								renderer.sprites[index] = new byte[width * height + 11 >> 1];
								spriteStream.readFully(renderer.sprites[index], 3, width * height + 5 >> 1);
							}
							renderer.sprites[index][0] = (byte) format;
							renderer.sprites[index][1] = (byte) width;
							renderer.sprites[index][2] = (byte) height;
							break;
						case 2:
							if (index > 27 && (index < 28 || index >= 31) && (index < 40 || index > 48)) {
								if (format == 1) {
									spriteStream.skipBytes(width * height + 5 - 3);
								} else {
									spriteStream.skipBytes((width * height + 11 >> 1) - 3);
								}
								renderer.sprites[index] = null;
								System.gc();
								break;
							}
							if (format == 1) {
								renderer.sprites[index] = new byte[width * height + 5];
								spriteStream.readFully(renderer.sprites[index], 3, width * height + 2);
							} else {
								renderer.sprites[index] = new byte[width * height + 11 >> 1];
								spriteStream.readFully(renderer.sprites[index], 3, width * height + 5 >> 1);
							}
							renderer.sprites[index][0] = (byte) format;
							renderer.sprites[index][1] = (byte) width;
							renderer.sprites[index][2] = (byte) height;
							break;
						case 3:
							if (index > 27 && (index < 39 || index >= 40) && (index < 28 || index >= 29)) {
								if (format == 1) {
									spriteStream.skipBytes(width * height + 5 - 3);
								} else {
									spriteStream.skipBytes((width * height + 11 >> 1) - 3);
								}
								renderer.sprites[index] = null;
								System.gc();
								break;
							}
							if (format == 1) {
								renderer.sprites[index] = new byte[width * height + 5];
								spriteStream.readFully(renderer.sprites[index], 3, width * height + 2);
							} else {
								renderer.sprites[index] = new byte[width * height + 11 >> 1];
								spriteStream.readFully(renderer.sprites[index], 3, width * height + 5 >> 1);
							}
							renderer.sprites[index][0] = (byte) format;
							renderer.sprites[index][1] = (byte) width;
							renderer.sprites[index][2] = (byte) height;
							break;
						default:
							break;
					}
					GameScreen.loadProgress++;
					canvas.repaint();
					canvas.serviceRepaints();
				}
				spriteStream.close();
				System.gc();
				renderer.tileData = null;
				// The sizes come from tileDataSizes and shapeDataSizes, so a resource must be
				// exactly that long or loadResource returns null.
				renderer.tileData = loadResource("/til" + currentLevel, tileDataSizes[currentLevel]);
				System.gc();
				tileShapes = null;
				tileShapes = loadResource("/alt" + currentLevel, shapeDataSizes[currentLevel]);
				System.gc();
				DataInputStream levelStream = new DataInputStream(getClass().getResourceAsStream("/" + currentLevel));
				// The level file holds the map first and the object list after it, read from the
				// same stream.
				readMap(levelStream);
				System.gc();
				initPlayer();
				initParticles();
				readObjects(levelStream);
				// Runs after readObjects, which sets the start position.
				resetPlayer();
				cameraOffsetX = 0;
				cameraOffsetY = 0;
				cameraLeadX = 0;
				cameraLeadY = 0;
				levelStream.close();
				renderer.loadImage(5, "5");
				renderer.loadImage(4, "6");
				renderer.loadImage(6, "7");
				renderer.loadImage(3, "4");
			} catch (IOException e) {}
		}
		// Image slot 2 holds the HUD icon during play; menus load other images into the same slot.
		renderer.loadImage(2, "icon");
		skipLoad = 0;
	}

	/**
	 * Plays levels one after another until the game is won, lost or paused. A pause returns with
	 * skipLoad set so the next call resumes without reloading; game over and winning return after
	 * setting the next menu state.
	 */
	private void playGame() {
		// Reseeded once per call, not per level.
		levelRandom = new Random(42L);
		canvas.strictDigits = true;
		GameScreen.midlet.paused = false;
		while (true) {
			loadLevel();
			if (restoreSave) {
				loadGame();
			}
			shakeStart = -16;
			renderer.moveTo(player[0] - screenCols * 4, player[1] - screenRows * 4 - 16);
			levelComplete = false;
			while (!levelComplete) {
				frame++;
				renderer.beginFrame();
				player[14] = readInput();
				// The camera is centred on the player 16 pixels higher, then shifted by the eased
				// lead from updatePlayer.
				int cameraX = player[0] + cameraOffsetX - screenCols * 4;
				int cameraY = player[1] + cameraOffsetY - screenRows * 4 - 16;
				int scrollX = cameraX + cameraLeadX;
				int scrollY = cameraY + cameraLeadY;
				// nextInt() % 3 lies in -2..2, so the shake moves the view up to 2 pixels each
				// way.
				if (frame < shakeStart + 8) {
					scrollX += random.nextInt() % 3;
					scrollY += random.nextInt() % 3;
				}
				renderer.scrollTo(scrollX, scrollY);
				updateParticles();
				platformCount = 0;
				// Visible cells are found by dividing the camera rectangle by 64 pixels, the size
				// of one grid cell.
				int firstCol = renderer.cameraX >> 6;
				int firstRow = renderer.cameraY >> 6;
				int lastCol = renderer.cameraX + (screenCols * 8 - 1) >> 6;
				int lastRow = renderer.cameraY + (screenRows * 8 - 1) >> 6;
				targetX = 0;
				targetY = 0;
				targetIndex = 0;
				int cell = firstCol + firstRow * gridWidth;
				for (int row = firstRow; row <= lastRow; row++) {
					for (int col = firstCol; col <= lastCol; col++) {
						for (int entry = gridHeads[cell] & 0xffff; entry != 65535; entry = gridNext[entry] & 0xffff) {
							int id = gridObjects[entry] & 0xff;
							int[] obj = objects[id];
							// objects spanning several cells are updated once per frame
							if (obj[1] != frame) {
								obj[1] = frame;
								enemyHit = false;
								// checkShotHit runs first and sets enemyHit for the type's update
								// call below.
								checkShotHit(objects[id]);
								try {
									switch (obj[0]) {
										case 0:
											updateExit(objects[id]);
											break;
										case 1:
											{
												// A falling platform (type 1) is solid while its
												// counter is below 16. Standing on it still starts
												// the count, it sinks for 10 more frames, and after
												// 32 frames it returns to 0; holding down while
												// still on it resets the count.
												int fallDelay = 16;
												if (isDown() && obj[4] < 16 && player[3] == 0) {
													obj[4] = 0;
												}
												if (obj[4] < fallDelay) {
													platforms[platformCount++] = id;
												}
												if (obj[4] < fallDelay + 10) {
													renderer.drawSprite(obj[2], obj[3] + (obj[4] < fallDelay ? 0 : obj[4] - fallDelay + 1),
															25 + (obj[4] < fallDelay ? 0 : 1), 9, 0);
												}
												if (obj[4] == 0) {
													int dx = obj[2] - player[0];
													int dy = obj[3] - player[1];
													if (player[4] > 0 && dx >= -20 && dx <= 20 && dy == 30 && player[3] == 0) {
														obj[4]++;
													}
													break;
												}
												if (++obj[4] > 32) {
													obj[4] = 0;
												}
												break;
											}
										case 2:
											{
												platforms[platformCount++] = id;
												obj[4]++;
												// Bit 1 of slot 7 is set by markPlatformContact when
												// the player stood on the platform last frame; the
												// player is then moved by the platform's own
												// movement this tick and the bit is cleared for the
												// next check.
												if ((obj[7] & 1) != 0) {
													player[0] += oscillationDelta(obj[4], obj[5], obj[6]);
												}
												obj[7] = 0;
												int offset = oscillation(obj[4], obj[5], obj[6]);
												renderer.drawSprite(obj[2] + offset + 16, obj[3], 27, 10, 0);
												renderer.drawSprite(obj[2] + offset + (obj[8] - 32) + 18, obj[3], 27, 10, 4);
												break;
											}
										case 3:
											{
												platforms[platformCount++] = id;
												obj[4]++;
												if ((obj[7] & 1) != 0) {
													player[1] += oscillationDelta(obj[4], obj[5], obj[6]);
												}
												obj[7] = 0;
												int offset = oscillation(obj[4], obj[5], obj[6]);
												renderer.drawSprite(obj[2] + 16, obj[3] + offset, 27, 10, 0);
												renderer.drawSprite(obj[2] + (obj[8] - 32) + 18, obj[3] + offset, 27, 10, 4);
												break;
											}
										// A switch (type 4) sets player[12] to its value on
										// contact and is not drawn while that value is current;
										// platform types 5, 6 and 7 compare their slot 9 with it.
										case 4:
											if (player[12] != obj[6]) {
												int dx = obj[2] - player[0];
												int dy = obj[3] - player[1];
												if (player[4] > 0 && dx > -16 && dx < 16 && dy > -8 && dy < 32) {
													player[12] = obj[6];
												}
												if (++obj[4] == 12) {
													obj[4] = 0;
												}
												renderer.drawSprite(obj[2], obj[3], 16 + (obj[6] - 1), 7, obj[4] / 4);
											}
											break;
										case 5:
											{
												platforms[platformCount++] = id;
												// Switch-coloured movers advance only while their
												// value matches player[12], so they freeze
												// otherwise.
												if (player[12] == obj[9]) {
													obj[4]++;
													if ((obj[7] & 1) != 0) {
														player[0] += oscillationDelta(obj[4], obj[5], obj[6]);
													}
												}
												obj[7] = 0;
												int offset = oscillation(obj[4], obj[5], obj[6]);
												renderer.drawSprite(obj[2] + offset + 16, obj[3], 19 + obj[9] - 1, 10, 0);
												renderer.drawSprite(obj[2] + offset + (obj[8] - 32) + 18, obj[3], 19 + obj[9] - 1, 10, 4);
												break;
											}
										case 6:
											{
												platforms[platformCount++] = id;
												if (player[12] == obj[9]) {
													obj[4]++;
													if ((obj[7] & 1) != 0) {
														player[1] += oscillationDelta(obj[4], obj[5], obj[6]);
													}
												}
												obj[7] = 0;
												int offset = oscillation(obj[4], obj[5], obj[6]);
												renderer.drawSprite(obj[2] + 16, obj[3] + offset, 19 + obj[9] - 1, 8, 0);
												renderer.drawSprite(obj[2] + (obj[8] - 32) + 18, obj[3] + offset, 19 + obj[9] - 1, 8, 4);
												break;
											}
										case 7:
											platforms[platformCount++] = id;
											// A matching type 7 platform flickers for its first 16
											// frames after turning on and then shows its solid
											// sprite.
											if (player[12] == obj[9]) {
												if (++obj[4] < 16 && (obj[4] >> 1 & 1) == 0) {
													renderer.drawSprite(obj[2] + 16, obj[3], 19 + obj[9] + 2, 8, 0);
													renderer.drawSprite(obj[2] + (obj[8] - 32) + 18, obj[3], 19 + obj[9] + 2, 8, 4);
												} else {
													renderer.drawSprite(obj[2] + 16, obj[3], 19 + obj[9] - 1, 8, 0);
													renderer.drawSprite(obj[2] + (obj[8] - 32) + 18, obj[3], 19 + obj[9] - 1, 8, 4);
												}
											} else {
												obj[4] = 0;
												renderer.drawSprite(obj[2] + 16, obj[3], 19 + obj[9] + 2, 8, 0);
												renderer.drawSprite(obj[2] + (obj[8] - 32) + 18, obj[3], 19 + obj[9] + 2, 8, 4);
											}
											obj[7] = 0;
											break;
										case 9:
											updateWalker(objects[id]);
											break;
										case 10:
											updatePickup(objects[id]);
											break;
										case 11:
										case 12:
											updateHazard(objects[id]);
											break;
										case 13:
											updateFlyer(objects[id], id);
											break;
										case 14:
											updateDropper(objects[id]);
											break;
										case 15:
											updateJumper(objects[id]);
											break;
										case 16:
											updateFire(objects[id]);
											break;
										case 17:
											updateCheckpoint(objects[id]);
											break;
										case 18:
											updateArrow(objects[id]);
											break;
										case 19:
											updateTutorial(objects[id]);
											break;
										case 20:
											updateFlashSign(objects[id]);
											break;
										case 21:
											updateHintTrigger(objects[id]);
											break;
										default:
											break;
									}
								} catch (Exception e) {
									e.printStackTrace();
									System.out.println("Problem displaying the Platforms");
								}
							}
						}
						cell++;
					}
					cell += gridWidth - (lastCol - firstCol + 1);
				}
				// Runs after the grid pass so the player collides with the platforms collected
				// this frame.
				updatePlayer();
				if (messageVisible) {
					drawMessage();
				} else {
					renderer.drawImage(renderer.cameraX + 2, renderer.cameraY + 2, 2, 0, 20);
					renderer.drawShape(255, 255, 0, 0, 0);
					// Lives are drawn as 5-pixel squares after the icon, and items still needed as
					// icons from the right edge.
					for (int life = 0; life < player[4]; life++) {
						renderer.drawShape(renderer.cameraX + 24 + life * 6, renderer.cameraY + 5, 5, 5, 5);
					}
					for (int remaining = 1; remaining <= targetCount - player[19]; remaining++) {
						renderer.drawImage(renderer.cameraX + (screenCols << 3) - 16 * remaining, renderer.cameraY + 2, 3, 0, 20);
					}
				}
				if (itemCollected) {
					collectItem();
				}
				// Game over follows 48 frames after the hurt time stored when the last life was
				// lost.
				if (player[4] == 0 && frame > player[9] + 48 && !levelComplete) {
					menuState = 6;
					setSoftKeys(3);
					scrollOffset = Math.abs(random.nextInt() % 3 * 2);
					return;
				}
				boolean paused = (player[11] & 0x80) != 0;
				boolean storyPending = (player[11] & 0x100) != 0;
				// The level title shows for the first 32 frames.
				if (frame < 32 && !paused) {
					renderer.drawShape(255, 255, 255, 255, 0);
					renderer.drawShape(renderer.cameraX + (128 - (texts[3][level].length() + 1) * 7) / 2, renderer.cameraY + 59 + 16,
							(texts[3][level].length() + 1) * 7, 12, 5);
					drawString(texts[3][level], screenCols << 2, screenRows - 1 << 2, 1, 17, 1);
				}
				if (checkpointTimer >= 1) {
					renderer.drawShape(255, 255, 255, 255, 0);
					renderer.drawShape(renderer.cameraX + (128 - (texts[7][25].length() + 1) * 7) / 2, renderer.cameraY + 59 + 16,
							(texts[7][25].length() + 1) * 7, 12, 5);
					drawString(texts[7][25], screenCols << 2, screenRows - 1 << 2, 1, 17, 1);
					checkpointTimer++;
				}
				if (checkpointTimer > 20) {
					checkpointTimer = 0;
				}
				canvas.repaint();
				canvas.serviceRepaints();
				// Pause leaves play in menu state 1 with skipLoad set, keeping level data loaded
				// for resuming.
				if (paused) {
					menuState = 1;
					setSoftKeys(0);
					skipLoad = 1;
					player[11] &= ~0x80;
					clearKeys();
					renderer.releaseImage(2);
					renderer.loadImage(2, "3");
					return;
				}
			}
			// The score carried in player[8] is kept across levels through the static field.
			score = player[8];
			if (levelComplete) {
				System.out.println("level : " + level);
				switch (level) {
					case 0:
						level = 1;
						break;
					case 1:
						level = 2;
						break;
					case 2:
						level = 3;
						break;
					case 3:
						level = 4;
						break;
					default:
						break;
				}
				// Between levels the score tally and story screen run; finishing level 3 makes
				// level 4, which leads to the ending instead.
				if (level < 4) {
					menuState = 18;
					setSoftKeys(4);
					showScore();
					showStory();
					menuState = 17;
					drawLoading();
				}
			}
			// Level data is released here before the next level is loaded; image slots 2 to 7 are
			// freed further down.
			renderer.tileIndex = null;
			renderer.sprites = null;
			renderer.tileData = null;
			tileShapes = null;
			renderer.map = null;
			particles = null;
			gridHeads = null;
			gridNext = null;
			gridObjects = null;
			objects = null;
			System.gc();
			// After the last level the ending runs and control returns to the menu.
			if (level == 4) {
				canvas.strictDigits = false;
				showEnding();
				return;
			}
			if (level > unlockedLevel) {
				unlockedLevel = level;
				saveSettings();
			}
			player = null;
			for (int slot = 2; slot < 8; slot++) {
				renderer.releaseImage(slot);
			}
			frame = 0;
			System.gc();
		}
	}

	/**
	 * Drops all level data and image slots 2 to 7 so a new game starts from empty; the fonts in
	 * slots 0 and 1 stay.
	 */
	public void releaseLevel() {
		renderer.tileIndex = null;
		renderer.sprites = null;
		renderer.tileData = null;
		tileShapes = null;
		renderer.map = null;
		player = null;
		particles = null;
		gridHeads = null;
		gridNext = null;
		gridObjects = null;
		objects = null;
		System.gc();
		for (int slot = 2; slot < 8; slot++) {
			renderer.releaseImage(slot);
		}
		System.gc();
	}

	/**
	 * Marks moving platforms the player stands on exactly, so playGame carries the player with
	 * them next frame; falling platforms (type 1) do not move and are not marked.
	 */
	private void markPlatformContact(int x, int y, boolean facingLeft) {
		for (int index = 0; index < platformCount; index++) {
			int[] platform = objects[platforms[index]];
			switch (platform[0]) {
				case 2:
				case 5:
					{
						int offset = oscillation(platform[4], platform[5], platform[6]);
						// The player's y sits 23 pixels above a platform's top when standing on
						// it, matching the zero distance from groundDistance.
						if (x >= platform[2] + offset && x <= platform[2] + offset + platform[8] && y == platform[3] - 23) {
							platform[7] |= 1;
						}
						break;
					}
				case 3:
				case 6:
					{
						int offset = oscillation(platform[4], platform[5], platform[6]);
						if (x >= platform[2] && x <= platform[2] + platform[8] && y == platform[3] + offset - 23) {
							platform[7] |= 1;
						}
						break;
					}
				case 7:
					if (x >= platform[2] && x <= platform[2] + platform[8] && y == platform[3] - 23 && player[12] == platform[9]) {
						platform[7] |= 1;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Advances the player one frame. Positions are in pixels and velocities in 1/256 pixel per
	 * frame. The method works on local copies of the player slots and writes them back at the end,
	 * packing the booleans into the flag word again.
	 */
	private void updatePlayer() {
		int x = player[0];
		int y = player[1];
		int vx = player[2];
		int vy = player[3];
		int lives = player[4];
		int ammo = player[7];
		int hurtTime = player[9];
		int animFrame = player[10];
		int flags = player[11];
		boolean facingLeft = (flags & 1) != 0;
		boolean walking = (flags & 2) != 0;
		boolean shooting = (flags & 4) != 0;
		boolean invulnerable = (flags & 8) != 0;
		boolean controllable = (flags & 0x10) != 0;
		boolean bounce = (flags & 0x20) != 0;
		boolean bigBounce = (flags & 0x40) != 0;
		boolean paused = (flags & 0x80) != 0;
		boolean storyPending = (flags & 0x100) != 0;
		boolean shotHit = (flags & 0x200) != 0;
		boolean jumped = false;
		int input = player[14];
		// A pause comes either from the MIDlet or from the back bit in the input, and is acted on
		// by playGame after the frame is drawn.
		if (paused || (input & 0x40) == 0) {
			if (GameScreen.midlet.paused) {
				GameScreen.midlet.paused = false;
				paused = true;
			}
		} else {
			GameScreen.midlet.paused = false;
			paused = true;
		}
		if (messageVisible) {
			input = 0;
		}
		// The number 0 key discards all input for this frame.
		if ((input & 0x400) != 0) {
			input = 0;
			clearKeys();
		}
		if (lives != 0) {
			int ground = groundDistance(frame, x, y, 0);
			// A shot starts only with fire pressed, shots left, control and no invulnerability.
			if (!invulnerable && !shooting && controllable && (input & 0x10) != 0 && ammo > 0) {
				animFrame = 0;
				shooting = true;
			}
			// Stomping an enemy sets bit 0x20 or 0x40 in the flags, which turns into an upward
			// launch here on the next frame.
			if (bounce) {
				vy = -2680;
				bounce = false;
				jumped = true;
			}
			if (bigBounce) {
				vy = -3248;
				bigBounce = false;
				jumped = true;
			} else if (vy >= 0 && ground <= 0) {
				if (!shooting && controllable && (input & 1) != 0) {
					airSpeed = 512;
					vy = -2180;
					jumped = true;
				} else {
					controllable = true;
					vy = 0;
				}
			} else {
				// Gravity adds 128 and keeps 31/32 of the speed, so the fall speed approaches
				// 3968, about 15.5 pixels per frame.
				vy = (vy + 128) * 31 >> 5;
			}
			// Adding 200 before the shift rounds the per-frame movement.
			int fall = vy + 200 >> 8;
			int distance;
			if (fall < 0) {
				y += fall;
				// Moving up, the player is pushed down one pixel at a time while still inside a
				// ceiling.
				for (; (distance = groundDistance(frame, x, y, 0)) < 0; y++) {}
			} else {
				// Moving down, the step is capped at the distance to the ground, so the player
				// lands on the surface instead of passing through it.
				if (fall > ground) {
					fall = ground;
				}
				y += fall;
				distance = ground - fall;
			}
			// A profile value of 51 under the feet counts as a pit.
			int below = heightAt(x, y + 24);
			boolean inPit = false;
			if ((below & 0xff) == 51) {
				inPit = true;
			}
			// Falling below the map's last 32 pixels or into a pit ends the run; the pit backdates
			// the hurt time by 26 frames, so game over comes 22 frames later instead of 48.
			if (y > mapHeight * 8 - 8 - 24 || (input & 0x80) != 0 || inPit) {
				lives = 0;
				if (inPit) {
					// playGame waits 48 frames after hurtTime before game over.
					hurtTime = frame - 26;
				} else {
					hurtTime = frame;
				}
			}
			int startDistance = distance;
			int slope = slopeAt(x, y + 27);
			// Friction: on a slope 61/64 of vx is kept plus a push of 24 per frame along the
			// slope; elsewhere 23/32 is kept.
			if (controllable) {
				if (distance <= 0 && slope != 3) {
					vx = (vx * 61 >> 6) + slope * 24;
				} else {
					vx = vx * 23 >> 5;
				}
			}
			boolean moveLeft = !shooting && controllable && (input & 8) != 0;
			boolean moveRight = !shooting && controllable && (input & 2) != 0;
			if (moveLeft ^ moveRight) {
				if (!walking && !shooting) {
					animFrame = 0;
				}
				walking = true;
				if (moveLeft) {
					facingLeft = true;
					// A wall 12 pixels ahead stops the player: probed at chest height on the
					// ground and just above the feet in the air.
					if (distance <= 0 && groundDistance(frame, x - 12, y - 16, 0) <= 0) {
						vx = 0;
						controllable = true;
						walking = false;
					} else if (distance > 0 && groundDistance(frame, x - 12, y - 3, 0) <= 0) {
						vx = 0;
					} else if (distance > 0) {
						// In the air the acceleration drops by 36 per frame while above 140.
						airSpeed -= airSpeed > 140 ? 36 : 0;
						vx -= airSpeed;
					} else if (slope == 3) {
						vx -= 328;
					} else {
						vx -= 40;
					}
				} else {
					facingLeft = false;
					if (distance <= 0 && groundDistance(frame, x + 12, y - 16, 0) <= 0) {
						vx = 0;
						controllable = true;
						walking = false;
					} else if (distance > 0 && groundDistance(frame, x + 12, y - 3, 0) <= 0) {
						vx = 0;
					} else if (distance > 0) {
						airSpeed -= airSpeed > 140 ? 36 : 0;
						vx += airSpeed;
					} else if (slope == 3) {
						vx += 328;
					} else {
						vx += 40;
					}
				}
			} else if ((moveLeft ^ moveRight) && !jumped) {
				vy = -980;
				jumped = true;
				if (moveLeft) {
					vx = -980;
				} else {
					vx = 980;
				}
			} else {
				walking = false;
			}
			// Horizontal movement goes one pixel at a time; a negative probe is a wall and stops
			// it, and a probe under 3 keeps the feet on the surface by moving y by probe - 1, so
			// slopes and small steps are followed.
			int steps = vx + 128 >> 8;
			int direction = steps > 0 ? 1 : -1;
			for (; steps != 0; steps -= direction) {
				int step = groundDistance(frame, x + direction, y - 1, 0);
				if (step < 0) {
					vx = 0;
					break;
				}
				x += direction;
				// For example a probe of 0 raises the player by a pixel and a probe of 2 lowers it
				// by one.
				if (step < 3) {
					y += step - 1;
					distance = 0;
				} else {
					distance = step - 1;
				}
			}
			// push the player off the edge of a ledge tile when standing still
			if (vx + 128 >> 8 == 0 && slope == 3) {
				for (int offset = 0; offset < 12; offset++) {
					if (shapeAt(x + offset, y + 20) == 1) {
						if (groundDistance(frame, x + offset, y + 20, 6) <= 0) {
							x -= 12 - offset;
							break;
						}
					} else if (shapeAt(x - offset, y + 20) == 1 && groundDistance(frame, x - offset, y + 20, 6) <= 0) {
						x += 12 - offset;
						break;
					}
				}
			}
			// Leaving the ground without a jump gives a small upward speed of 640.
			if (startDistance == 0 && distance != 0 && vy == 0) {
				vy = -640;
			}
			// The lead eases towards twice screenCols pixels in the facing direction, for example
			// 32 pixels on a 16-column screen, and is clamped there.
			if (facingLeft) {
				if (cameraLeadX > screenCols) {
					cameraLeadX -= ((screenCols << 1) + (screenCols >> 1) - cameraLeadX) / 6;
				} else {
					cameraLeadX = cameraLeadX > -(screenCols << 1) ? cameraLeadX - ((screenCols << 1) + screenCols / 3 + cameraLeadX >> 3)
							: -(screenCols << 1);
				}
			} else if (cameraLeadX < -screenCols) {
				cameraLeadX -= (-(screenCols << 1) - (screenCols >> 1) - cameraLeadX) / 6;
			} else {
				cameraLeadX = cameraLeadX < screenCols * 2 ? cameraLeadX - (-screenCols * 2 - screenCols / 3 + cameraLeadX) / 8 : screenCols * 2;
			}
			// Holding down on the ground eases the view 56 pixels lower; releasing it eases back
			// to 0.
			if ((input & 4) != 0 && distance == 0) {
				cameraLeadY += (56 - cameraLeadY) / 8;
			} else {
				cameraLeadY = cameraLeadY > 0 ? cameraLeadY - (56 - cameraLeadY) / 8 - 1 : 0;
			}
			// Only when standing does the player mark moving platforms for being carried.
			if (distance == 0 && vy >= 0) {
				markPlatformContact(x, y, facingLeft);
			}
			int idleLength = 80;
			if (shooting) {
				// At frame 6 the slow shot (1536, 6 pixels per frame) is fired from chest height
				// unless down is held; with down held the animation carries on to frame 9, which
				// fires the fast shot (3072) from higher up.
				if (animFrame == 6 && (input & 4) == 0) {
					if (controllable) {
						spawnParticle(1, facingLeft ? 0 : 1, x + (facingLeft ? -16 : 16) << 8, y + 8 << 8, facingLeft ? -1536 : 1536, -128);
					}
					animFrame = 9;
				} else if (animFrame == 9) {
					if (controllable) {
						spawnParticle(1, facingLeft ? 0 : 1, x + (facingLeft ? -16 : 16) << 8, y << 8, facingLeft ? -3072 : 3072, -128);
					}
				} else if (animFrame == 12) {
					animFrame = 0;
					shooting = false;
				}
			} else if (walking) {
				if (animFrame == 8) {
					animFrame = 0;
				}
			} else if (animFrame == idleLength + 88) {
				animFrame = 0;
			}
			// Invulnerability lasts 64 frames after the hurt time and loss of control 24 frames.
			if (invulnerable && frame > hurtTime + 64) {
				invulnerable = false;
			}
			if (!controllable && frame > hurtTime + 24) {
				controllable = true;
			}
			boolean forceAnimate = false;
			int sprite;
			int flip;
			// Knocked back the player shows sprite 7 facing the direction of travel; otherwise
			// sprite 8 onward while shooting, a walk frame from a packed two-bit table, 1
			// standing, 6 rising and 7 falling.
			if (!controllable) {
				sprite = 7;
				flip = vx > 0 ? 4 : 0;
			} else {
				if (player[13] != 0 && shotHit) {
					shotHit = false;
				}
				if (shooting) {
					sprite = 8 + animFrame / 6;
				} else if (vy >= 0 && distance <= 0) {
					if (walking) {
						sprite = 2 + (64080 >> (animFrame << 1) & 3);
					} else {
						player[13] = 0;
						animFrame = 0;
						sprite = 1;
					}
				} else {
					if (jumped) {
						sprite = 6;
					} else if (vy <= -128) {
						sprite = 6;
					} else {
						sprite = 7;
					}
					player[13] = 1;
				}
				flip = facingLeft ? 4 : 0;
			}
			int state = player[11];
			// player[13] is set whenever the flags hold more than control, facing left and the
			// shot-hit bit.
			if (state != 16 && state != 17 && state != 1040 && state != 1041) {
				player[13] = 1;
			}
			int palette = 1;
			if (forceAnimate || animFrame <= idleLength + 35) {
				animFrame++;
			}
			// While invulnerable the sprite is drawn on even frames only, so it blinks.
			if (!invulnerable || (frame & 1) == 0) {
				renderer.drawSprite(x, y, sprite, palette, flip);
			}
			if (shooting && !invulnerable && sprite != 8 && (animFrame < 8 && (input & 0x10) == 0 || animFrame < 11)) {
				renderer.drawSprite(x - (facingLeft ? 30 : -30), y, 15, 24, !facingLeft ? 4 : 0);
			}
		} else if (deathFall) {
			// The death fall uses the same gravity form with 80 added.
			deathSpeed = (deathSpeed + 80) * 31 >> 5;
			deathY += deathSpeed;
			// The fall ends once it is 4 tiles below the bottom of the map, (mapHeight + 4) * 8
			// pixels in 1/256 pixel.
			if (deathY > mapHeight + 4 << 11) {
				deathFall = false;
			} else {
				renderer.drawSprite(deathX >> 8, (deathY >> 8) - 6, 10, 1, 0);
			}
		}
		// With debugging on, the state is not written back, so the player does not move.
		if (!GameScreen.debugEnabled) {
			player[0] = x;
			player[1] = y;
			player[2] = vx;
			player[3] = vy;
			player[4] = lives;
			player[7] = ammo;
			player[9] = hurtTime;
			player[10] = animFrame;
			player[11] = (facingLeft ? 1 : 0) | (walking ? 2 : 0) | (shooting ? 4 : 0) | (invulnerable ? 8 : 0) | (controllable ? 16 : 0)
					| (bounce ? 32 : 0) | (bigBounce ? 64 : 0) | (paused ? 128 : 0) | (storyPending ? 256 : 0)
					| (shotHit ? 512 : 0);
		}
	}

	/**
	 * The "messages" resource starts with a length short for a block that is skipped, then 3-byte
	 * entries of a line count and an offset. The offset counts from just after the chosen entry to
	 * its UTF lines. Returns null if reading fails.
	 */
	private String[] readMessages(int section) {
		String[] lines = null;
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("messages"));
			stream.skipBytes(stream.readShort());
			stream.skipBytes(3 * section);
			byte count = stream.readByte();
			short offset = stream.readShort();
			lines = new String[count];
			stream.skipBytes(offset);
			for (int index = 0; index < count; index++) {
				lines[index] = stream.readUTF();
			}
			stream.close();
		} catch (Exception e) {}
		return lines;
	}

	/**
	 * Shows the first ending image, swaps to the second at tick 15 and, at tick 40, runs the
	 * story, score and high score steps before returning to the menu.
	 */
	private void showEnding() {
		clearKeys();
		renderer.releaseImage(2);
		int ticks = 0;
		renderer.loadImage(2, "win1");
		while (true) {
			long startTime = System.currentTimeMillis();
			renderer.beginFrame();
			renderer.drawShape(255, 255, 150, 0, 0);
			renderer.drawShape(renderer.cameraX, renderer.cameraY, screenCols << 3, screenRows << 3, 5);
			renderer.drawImage(renderer.cameraX + 64, renderer.cameraY + 64, 2, 0, 17);
			if (ticks++ == 15) {
				renderer.releaseImage(2);
				renderer.loadImage(2, "win2");
			}
			if (ticks == 40) {
				showStory();
				renderer.releaseImage(2);
				clearKeys();
				setSoftKeys(4);
				showScore();
				if (checkHighScore() == 1) {
					menuState = 13;
					setSoftKeys(6);
					nameEntry = "";
				} else {
					menuState = 0;
					setSoftKeys(0);
					menuIndex = 0;
				}
				renderer.loadImage(2, "3");
				return;
			}
			canvas.repaint();
			canvas.serviceRepaints();
			while (System.currentTimeMillis() - startTime < 35L) {
				Thread.yield();
			}
		}
	}

	/**
	 * Counts up each tally by one item's worth every 105 ms until it reaches its total; the level
	 * and grand totals show 0 until all tallies are done. Fire or select cannot skip the count;
	 * after it ends they close the screen. For example 7 small items show 5, 10 and on to 30, then
	 * 35.
	 */
	private void showScore() {
		int left = 10;
		int top = 20;
		int lineHeight = 18;
		int smallPoints = player[15] * 5;
		int mediumPoints = player[16] * 10;
		int bigPoints = player[17] * 20;
		int enemyPoints = player[18] * 20;
		int levelPoints = smallPoints + mediumPoints + bigPoints + enemyPoints;
		int total = player[8] + levelPoints;
		int smallShown = 0;
		int mediumShown = 0;
		int bigShown = 0;
		int enemyShown = 0;
		while (true) {
			int line = 0;
			long startTime = System.currentTimeMillis();
			boolean counting = false;
			renderer.beginFrame();
			renderer.drawShape(255, 255, 150, 0, 0);
			renderer.drawShape(renderer.cameraX, renderer.cameraY, screenCols << 3, screenRows << 3, 5);
			renderer.drawImage(renderer.cameraX + left + 8, renderer.cameraY + top - 8 + line * lineHeight, 4, 0, 17);
			drawString(" X " + player[15], left + 16, top + line * lineHeight, 0, 36, 0);
			if (smallShown + 5 < smallPoints) {
				counting = true;
				smallShown += 5;
				drawString(": " + smallShown, (screenCols << 2) + left + 15, top + line * lineHeight, 0, 36, 0);
			} else {
				drawString(": " + smallPoints, (screenCols << 2) + left + 15, top + line * lineHeight, 0, 36, 0);
			}
			line++;
			renderer.drawImage(renderer.cameraX + left + 8, renderer.cameraY + top - 8 + line * lineHeight, 6, 0, 17);
			drawString(" X " + player[16], left + 16, top + line * lineHeight, 0, 36, 0);
			if (mediumShown + 10 < mediumPoints) {
				counting = true;
				mediumShown += 10;
				drawString(": " + mediumShown, (screenCols << 2) + left + 15, top + line * lineHeight, 0, 36, 0);
			} else {
				drawString(": " + mediumPoints, (screenCols << 2) + left + 15, top + line * lineHeight, 0, 36, 0);
			}
			line++;
			renderer.drawImage(renderer.cameraX + left + 8, renderer.cameraY + top - 8 + line * lineHeight, 5, 0, 17);
			drawString(" X " + player[17], left + 16, top + line * lineHeight, 0, 36, 0);
			if (bigShown + 20 < bigPoints) {
				counting = true;
				bigShown += 20;
				drawString(": " + bigShown, (screenCols << 2) + left + 15, top + line * lineHeight, 0, 36, 0);
			} else {
				drawString(": " + bigPoints, (screenCols << 2) + left + 15, top + line * lineHeight, 0, 36, 0);
			}
			line++;
			drawString(texts[7][20], left, top + line * lineHeight, 0, 36, 0);
			if (enemyShown + 20 < enemyPoints) {
				counting = true;
				enemyShown += 20;
				drawString(": " + enemyShown, (screenCols << 2) + left + 15, top + line * lineHeight, 0, 36, 0);
			} else {
				drawString(": " + enemyPoints, (screenCols << 2) + left + 15, top + line * lineHeight, 0, 36, 0);
			}
			line++;
			drawString(texts[7][23], left, top + line * lineHeight, 0, 36, 0);
			if (counting) {
				drawString(": 0", (screenCols << 2) + left + 15, top + line * lineHeight, 0, 36, 0);
			} else {
				drawString(": " + levelPoints, (screenCols << 2) + left + 15, top + line * lineHeight, 0, 36, 0);
			}
			line++;
			drawString(texts[7][21], left, top + line * lineHeight, 0, 36, 0);
			if (counting) {
				drawString(": 0", (screenCols << 2) + left + 15, top + line * lineHeight, 0, 36, 0);
			} else {
				drawString(": " + total, (screenCols << 2) + left + 15, top + line * lineHeight, 0, 36, 0);
			}
			if ((isFire() || isSelect()) && !counting) {
				break;
			}
			if ((isFire() || isSelect()) && counting) {
				clearKeys();
			}
			if (!counting) {
				drawString(leftSoftKey, 4, (screenRows << 3) - 3, 1, 36, 0);
				drawString(rightSoftKey, (screenCols << 3) - 4, (screenRows << 3) - 3, 1, 40, 0);
			}
			canvas.repaint();
			canvas.serviceRepaints();
			while (System.currentTimeMillis() - startTime < 35L * 3L) {
				Thread.yield();
			}
		}
		// The grand total becomes the carried score used by checkHighScore and the next level.
		score = total;
		player[8] = total;
		clearKeys();
		renderer.releaseImage(7);
	}

	/**
	 * Shows the story section for the current level, from readMessages, with a cut-scene image on
	 * level 0, until fire or select. Keys are only accepted from the third frame, so a press held
	 * from the previous screen does not skip it.
	 */
	private void showStory() {
		menuIndex = 3;
		if (level == 0) {
			renderer.loadImage(2, "cut_oddie");
		}
		int shownFrames = 0;
		visibleLines = 10;
		scrollOffset = 0;
		String[] lines = readMessages(level);
		int top = 25;
		// Shorter texts are centred on a 128-pixel-high screen: 5 lines start at (128 - 55) / 2 =
		// 36.
		if (lines.length < visibleLines) {
			top = (128 - lines.length * 11) / 2;
		}
		while (true) {
			long startTime = System.currentTimeMillis();
			renderer.beginFrame();
			renderer.drawShape(255, 255, 150, 0, 0);
			renderer.drawShape(renderer.cameraX, renderer.cameraY, screenCols << 3, screenRows << 3, 5);
			if ((isFire() || isSelect()) && shownFrames >= 2) {
				break;
			}
			if (shownFrames == 2) {
				drawTextList(lines, visibleLines, screenCols << 2, top);
			}
			shownFrames = shownFrames < 2 ? shownFrames + 1 : shownFrames;
			if (level == 0) {
				drawString(texts[7][10], 4, (screenRows << 3) - 3, 1, 36, 0);
			} else if (level == 4) {
				drawString(texts[7][10], 4, (screenRows << 3) - 3, 1, 36, 0);
			} else {
				drawString(leftSoftKey, 4, (screenRows << 3) - 3, 1, 36, 0);
				drawString(rightSoftKey, (screenCols << 3) - 4, (screenRows << 3) - 3, 1, 40, 0);
			}
			canvas.repaint();
			canvas.serviceRepaints();
			while (System.currentTimeMillis() - startTime < 35L) {
				Thread.yield();
			}
			try {
				Thread.sleep(50L);
			} catch (Exception e) {}
		}
		System.gc();
		GameScreen.midlet.paused = false;
		if (level != 4) {
			clearKeys();
		}
		if (level != 0 && level != 4) {
			player[11] &= ~0x100;
		}
		renderer.releaseImage(2);
		System.gc();
	}

	/**
	 * Draws up to maxLines lines from scrollOffset, 11 pixels apart, and scrolls one line per key
	 * press; keys are cleared after each step so holding a key does not repeat. Triangles of
	 * stacked lines show whether more text lies above or below.
	 */
	private void drawTextList(String[] lines, int maxLines, int x, int top) {
		boolean up = isUp();
		boolean down = isDown();
		int extraHeight = 0;
		int arrowSize = 5;
		int arrowX = 64;
		int arrowY = 110;
		for (int index = 0; index < (lines.length > maxLines ? maxLines : lines.length); index++) {
			extraHeight += drawString(lines[scrollOffset + index], x, top + index * 11 + extraHeight, 1, 17, 0);
		}
		if (lines.length > maxLines) {
			if (down) {
				scrollOffset++;
				if (scrollOffset >= lines.length - maxLines) {
					scrollOffset = lines.length - maxLines;
				}
				clearKeys();
			} else if (up) {
				scrollOffset--;
				if (scrollOffset <= 0) {
					scrollOffset = 0;
				}
				clearKeys();
			}
		}
		renderer.drawShape(255, 0, 0, 0, 0);
		if (scrollOffset > 0) {
			for (int row = arrowSize; row >= 0; row--) {
				renderer.drawShape(renderer.cameraX + arrowX - row - arrowSize, renderer.cameraY + arrowY + row,
						renderer.cameraX + arrowX + row - arrowSize, renderer.cameraY + arrowY + row, 1);
			}
		}
		if (scrollOffset + maxLines < lines.length) {
			for (int row = arrowSize; row >= 0; row--) {
				renderer.drawShape(renderer.cameraX + arrowX - row + arrowSize, renderer.cameraY + arrowY + arrowSize - row,
						renderer.cameraX + arrowX + row + arrowSize, renderer.cameraY + arrowY + arrowSize - row, 1);
			}
		}
	}

	/**
	 * The single record is text like "2~1!10@": unlocked level, sound flag and volume separated by
	 * ~, ! and @. A missing store makes openRecordStore throw, which selects sound on and volume
	 * 10.
	 */
	private void loadSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("GAR", false);
			if (store.getNumRecords() == 1) {
				byte[] record = store.getRecord(1);
				String data = new String(record);
				int levelEnd = data.indexOf("~");
				unlockedLevel = Integer.parseInt(data.substring(0, levelEnd));
				int soundEnd = data.indexOf("!");
				soundOn = Integer.parseInt(data.substring(levelEnd + 1, soundEnd));
				volume = Integer.parseInt(data.substring(soundEnd + 1, data.indexOf("@")));
			}
			store.closeRecordStore();
		} catch (Exception e) {
			level = 0;
			soundOn = 1;
			volume = 10;
		}
	}

	/**
	 * Writes the same text format that loadSettings parses, adding the record the first time and
	 * replacing it afterwards.
	 */
	private void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("GAR", true);
			byte[] data = (unlockedLevel + "~" + soundOn + "!" + volume + "@").getBytes();
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	/**
	 * Finds the first rank with a lower score, shifts the lower entries down one place (dropping
	 * the last), and returns 1 with that rank noted for insertHighScore. Zero never qualifies and
	 * ties do not displace; for example 300 against 500, 300, 200, 0 lands at rank 2.
	 */
	public byte checkHighScore() {
		int points = player[8];
		for (byte rank = 0; rank < 4; rank++) {
			if (highScores[rank] < points && points != 0) {
				for (byte lower = 3; lower > rank; lower--) {
					highScores[lower] = highScores[lower - 1];
					highScoreNames[lower] = highScoreNames[lower - 1];
				}
				newScoreRank = rank;
				return 1;
			}
		}
		return 0;
	}

	/**
	 * The score is stored as a short, so totals above 32767 wrap to negative.
	 */
	public void insertHighScore(String name) {
		highScoreNames[newScoreRank] = name;
		highScores[newScoreRank] = (short) player[8];
		saveHighScores();
	}

	public void resetHighScores() {
		for (int rank = 0; rank < 4; rank++) {
			highScoreNames[rank] = "XXX";
			highScores[rank] = 0;
		}
		saveHighScores();
	}

	/**
	 * The record holds four pairs of a UTF name and a short score, in rank order, as written by
	 * saveHighScores.
	 */
	public void loadHighScores() {
		ByteArrayInputStream bytes = null;
		DataInputStream in = null;
		try {
			RecordStore store = RecordStore.openRecordStore("scores", true);
			if (store.getNumRecords() > 0) {
				byte[] record = store.getRecord(1);
				bytes = new ByteArrayInputStream(record);
				in = new DataInputStream(bytes);
				if (record != null) {
					for (byte rank = 0; rank < 4; rank++) {
						highScoreNames[rank] = in.readUTF();
						highScores[rank] = in.readShort();
					}
				}
				in.close();
				bytes.close();
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	/**
	 * Writes the table in the layout loadHighScores reads, adding record 1 the first time and
	 * replacing it afterwards; failures are swallowed.
	 */
	private void saveHighScores() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (byte rank = 0; rank < 4; rank++) {
				out.writeUTF(highScoreNames[rank]);
				out.writeShort(highScores[rank]);
			}
			out.flush();
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("scores", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
			out.close();
			bytes.close();
		} catch (Exception e) {}
	}

	/**
	 * Each mode picks left and right labels from text group 7, an empty string meaning no label;
	 * modes outside 0..7 keep the current labels but are still recorded.
	 */
	void setSoftKeys(int mode) {
		if (mode == 0) {
			leftSoftKey = texts[7][7];
			rightSoftKey = "";
		} else if (mode == 1) {
			leftSoftKey = texts[7][7];
			rightSoftKey = texts[7][9];
		} else if (mode == 2) {
			leftSoftKey = "";
			rightSoftKey = texts[7][9];
		} else if (mode == 3) {
			leftSoftKey = texts[7][2];
			rightSoftKey = texts[7][3];
		} else if (mode == 4) {
			leftSoftKey = texts[7][10];
			rightSoftKey = "";
		} else if (mode == 5) {
			leftSoftKey = texts[7][8];
			rightSoftKey = "";
		} else if (mode == 6) {
			leftSoftKey = texts[7][13];
			rightSoftKey = texts[7][14];
		} else if (mode == 7) {
			leftSoftKey = texts[7][19];
			rightSoftKey = "";
		}
		softKeyMode = (byte) mode;
	}

	void clearSoftKeys() {
		leftSoftKey = "";
		rightSoftKey = "";
		softKeyMode = -1;
	}
}
