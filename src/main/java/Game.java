/*
 * Holds the whole game as static state, driven by a Swing timer that calls tick and then repaints.
 * Each tick latches the keys pressed since the last one, then acts on levelState: it plays the
 * world, steps a scene, waits on game over or loads the next level. It then renders tiles,
 * depth-sorted actors, emitters and the HUD into backBuffer, which the panel copies to the window.
 * newGame must run first, since it creates backBuffer and the graphics that render and the actors
 * draw with. loadLevel rebuilds the per-level state from a text file, and the actors report back
 * through the public statics and methods.
 */
import com.game.engine.graphics.Graphics;
import com.game.engine.graphics.Image;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

// The game's hub: the world and its loop, the player's numbers and everything shown on screen
public final class Game {
	/**
	 * loadLevel and updateCamera read this straight after loading, so every level file needs a
	 * placement of kind 0.
	 */
	public static Actor player;
	/**
	 * Live actors fill slots 0 to actorCount-1; removeActor may leave null slots, which
	 * updateWorld closes up.
	 */
	public static Actor[] actors = new Actor[64];
	public static int actorCount;
	/**
	 * A bare Actor that only carries the player's starting position.
	 */
	public static Actor spawnPoint;
	public static int respawnX;
	public static int respawnY;
	public static int level;
	public static int tick;
	public static int frameDelay;
	/**
	 * Codes read by tick: 0 play, 12 game over, 15 load the next level, 21 scene, 44 objective
	 * complete (back to 0 after 40 ticks); 52 and above run nothing.
	 */
	public static int levelState;
	/**
	 * Ticks since the last setGameState.
	 */
	private static int stateTimer;
	public static boolean frozen;
	public static boolean blendingSupported = true;
	public static boolean simpleEffects;
	public static Image backBuffer;
	public static Graphics directGraphics;
	public static SpriteSheet[] sprites = new SpriteSheet[40];
	// The sheets that Actor reads straight from sprites[]
	private static final int[] LEVEL_SHEETS = {3, 5, 9, 11, 12, 13, 14, 15, 16, 20, 27, 30};
	public static int[] scaleWidths = {60, 70, 80, 90, 100};
	public static int[] scaleHeights = {60, 70, 80, 90, 100};
	/**
	 * Not final, so a seeded Random can be put in its place to make every roll repeat.
	 */
	static Random rng = new Random();

	// The level's tile grid, by row and column; tiles are 20 pixels square
	private static int[][] tiles = new int[0][0];
	public static int cameraX;
	public static int cameraY;
	public static int cameraMinX;
	public static int cameraMaxX;
	public static int cameraMinY;
	public static int cameraMaxY;
	/**
	 * {left, top, right, bottom} of the visible world, refreshed by updateCamera.
	 */
	public static short[] viewBounds = new short[4];

	/**
	 * Bits held now, set and cleared by the key events.
	 */
	private static int keysDown;
	/**
	 * Bits newly pressed since the last tick; tick moves them to keysPressed and clears them.
	 */
	private static int keysHit;
	private static int keysPressed;
	/**
	 * Bits pressed again within 6 ticks of their previous press.
	 */
	private static int keysTapped;
	// The tick of each key bit's last press, for the double tap
	private static int[] lastPress = new int[32];

	public static int hp;
	public static int maxHp;
	public static int mp;
	public static int maxMp;
	public static int attack;
	public static int defense;
	public static int critChance;
	public static int gold;
	public static int score;
	public static int killCount;
	public static int experience;
	public static int nextLevelExp;
	public static int playerLevel;
	/**
	 * Each entry is the second index into skillTable.
	 */
	public static int[] skillLevels = new int[4];
	// [skill][skill level]{mp cost, damage}
	public static short[][][] skillTable = {{{10, 20}}, {{20, 30}}, {{0, 15}}, {{40, 60}}};
	/**
	 * comboTimer is in quarter seconds: the combo ends comboTimer * 250 ms of wall time after
	 * lastHitTime.
	 */
	public static int comboCount;
	public static int comboTimer;
	public static boolean comboShown;
	public static long lastHitTime;
	public static Actor lastTarget;

	// [row][0 maxHealth, 1 bonus, 2 attackPower][player level]; rows 0 type 8, 1 type 10, 2 type 9, 3 type 11
	public static short[][][] enemyStats = new short[4][3][50];
	// [0 kind: 0 HP, 1 MP, 2 gold][item] and [1 amount][item]
	public static short[][] itemTable = {{0, 0, 1, 1, 2, 2, 0, 1}, {20, 50, 10, 30, 10, 50, 100, 50}};
	// Chances in percent of each item, by the dropping enemy's variant / 10
	public static short[][] dropTable = {
		{20, 0, 15, 0, 25, 0, 0, 0},
		{15, 5, 15, 5, 20, 5, 0, 0},
		{10, 10, 10, 10, 15, 10, 0, 0},
		{10, 10, 10, 10, 10, 15, 5, 0},
		{5, 15, 5, 15, 10, 15, 5, 5}
	};
	// {offsetX, offsetY, speed, ticks, colour 0xRGB, size}; row 10 for ground hits, 11 for air hits
	public static short[][] emitterPresets = new short[12][];
	public static int[] quakeColors = new int[36];
	public static int[] blastColors = new int[38];
	public static int[] skillColors = new int[6];

	/**
	 * Three parallel arrays of up to 5 popups; popupTypes indexes POPUP_TEXTS and popupTimers
	 * counts down.
	 */
	public static int[] popupValues = new int[5];
	public static int[] popupTimers = new int[5];
	public static int[] popupTypes = new int[5];
	public static int popupCount;
	/**
	 * String.format ignores the value for texts without %d.
	 */
	private static final String[] POPUP_TEXTS = {"LEVEL UP", "+%d EXP", "+%d HP", "+%d MP", "", "", "", "", "", "+%d GOLD",
			"NOT ENOUGH MP", "BONUS"};

	/**
	 * 1 fills the screen with flashColor at FLASH_ALPHA[flashType]; 2 draws specialEffect near the
	 * bottom centre.
	 */
	public static int flashActive;
	public static int flashType;
	public static int flashColor;
	public static int specialMode;
	public static Actor specialEffect;
	/**
	 * Hidden while its state is below 0, which render sets once its animation is done.
	 */
	public static Actor counterPopup;
	// Opacity of the flash by its type
	private static final int[] FLASH_ALPHA = {0xc0, 0x60, 0x80, 0x60, 0x80};

	// {x, y (8.8), count, direction, ticks left, speed, colour, size, offsetX, offsetY, age}
	public static int[][] emitters = new int[8][11];

	private static String[] hints = new String[0];
	static int hintIndex;
	// A new hint also shows for a while after the step that moved it is done.
	private static int hintTimer;
	/**
	 * One bit per achievement, tested as 1 << id.
	 */
	public static int achievements;
	static int achievementShown;
	static int achievementTimer;

	public static boolean resumePending;
	private static Clip clip;

	public static Actor activeArea;
	public static boolean areaClear = true;
	public static int areaState;
	public static int[] questParams = new int[4];
	public static int questSlot1 = 1;
	public static int questSlot2 = 2;
	public static int questSlot3 = 3;
	public static int questMode;
	public static boolean objectiveActive;
	public static int objectiveState;
	public static int triggerValue;

	/**
	 * Lines of scenes.txt; the scene being shown runs from sceneLine to sceneLast.
	 */
	private static String[] scenes = new String[0];
	private static int sceneLine;
	private static int sceneLast;
	public static int pendingScene = -1;

	/**
	 * Set by startTransition; cleared by fadeIn or when transitionTimer reaches 0.
	 */
	public static boolean fading;
	public static int transitionTimer;
	public static int fadeDuration;
	// 2 fades out to fadeColor, 1 fades back in
	private static int transitionKind;
	private static int fadeColor;

	static {
		for (int row = 0; row < 4; row++) {
			for (int lv = 0; lv < 50; lv++) {
				// Example: row 0 at level 0 gives 30 HP, bonus 10, attack 6; row 3 at level 49
				// gives 452, 163 and 107, all within a short.
				enemyStats[row][0][lv] = (short) (30 + row * 10 + lv * 8);
				enemyStats[row][1][lv] = (short) (10 + row * 2 + lv * 3);
				enemyStats[row][2][lv] = (short) (6 + row + lv * 2);
			}
		}
		emitterPresets[10] = new short[] {0, -30, 3, 8, 0xff8, 3};
		emitterPresets[11] = new short[] {0, -40, 4, 10, 0xfc4, 3};
		// Runs over the longest table, 38 entries, filling the shorter ones on the way.
		for (int i = 0; i < blastColors.length; i++) {
			if (i < quakeColors.length) {
				quakeColors[i] = i % 2 == 0 ? 0x604020 : 0x302010;
			}
			// Red with green rising by 6 an entry: index 30 gives 0xffb400.
			blastColors[i] = 0xff0000 | (i * 6 << 8);
			if (i < skillColors.length) {
				// Example: index 5 gives 0x2040ff + 0xa02800 = 0xc068ff.
				skillColors[i] = 0x2040ff + i * 0x200800;
			}
		}
		// Starting far back means a first press at tick 0 has since = 100 and is no double tap.
		Arrays.fill(lastPress, -100);
	}

	public static void main(String[] args) {
		// Must come before the panel can paint, as paintComponent reads backBuffer.
		newGame();
		BufferedImage screen = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		int[] pixels = new int[320 * 240];
		JPanel panel = new JPanel() {
			protected void paintComponent(java.awt.Graphics g) {
				// Each paint copies the back buffer's pixels through an int array into the
				// BufferedImage that Swing draws.
				backBuffer.getRGB(pixels, 0, 320, 0, 0, 320, 240);
				screen.setRGB(0, 0, 320, 240, pixels, 0, 320);
				g.drawImage(screen, 0, 0, null);
			}
		};
		panel.setPreferredSize(new Dimension(320, 240));
		JFrame frame = new JFrame("Game");
		frame.add(panel);
		frame.setResizable(false);
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				keyDown(keyBits(e.getKeyCode()));
			}

			public void keyReleased(KeyEvent e) {
				keyUp(keyBits(e.getKeyCode()));
			}
		});
		frame.setVisible(true);
		// The loop runs on the event thread, beside the key events, at 20 ticks a second plus
		// the slow motion's frameDelay.
		Timer timer = new Timer(50, null);
		timer.addActionListener(e -> {
			tick();
			panel.repaint();
			// The new delay takes effect from the next firing, so a change to frameDelay slows the
			// following ticks.
			timer.setDelay(50 + frameDelay);
		});
		timer.start();
	}

	// Digit keys are 1 << digit, the arrows 0x1000 to 0x8000 and fire 0x10000
	private static int keyBits(int code) {
		// The numpad digits give the same bits as the top-row digits. Unmapped keys give 0, so
		// keyDown and keyUp do nothing for them.
		if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
			return 1 << code - KeyEvent.VK_0;
		}
		if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) {
			return 1 << code - KeyEvent.VK_NUMPAD0;
		}
		switch (code) {
			case KeyEvent.VK_LEFT:
				return 0x1000;
			case KeyEvent.VK_RIGHT:
				return 0x2000;
			case KeyEvent.VK_UP:
				return 0x4000;
			case KeyEvent.VK_DOWN:
				return 0x8000;
			case KeyEvent.VK_ENTER:
			case KeyEvent.VK_SPACE:
				return 0x10000;
			default:
				return 0;
		}
	}

	static void keyDown(int bits) {
		// Only bits not already held count as hits, so repeated keyPressed events from a held key
		// trigger once. Example: with fire held, fire & ~keysDown is 0.
		keysHit |= bits & ~keysDown;
		keysDown |= bits;
	}

	static void keyUp(int bits) {
		// keysHit is left alone, so a press and release between two ticks still counts as pressed.
		keysDown &= ~bits;
	}

	public static boolean isKeyDown(int mask) {
		return (keysDown & mask) != 0;
	}

	/**
	 * True only in the tick after the press.
	 */
	public static boolean isKeyPressed(int mask) {
		return (keysPressed & mask) != 0;
	}

	public static boolean wasKeyTapped(int mask) {
		return (keysTapped & mask) != 0;
	}

	// A new game: the player's starting numbers, the screen and level 0
	static void newGame() {
		// Player numbers survive loadLevel; only this resets them.
		hp = maxHp = 100;
		mp = maxMp = 50;
		attack = 10;
		defense = 3;
		critChance = 20;
		gold = score = killCount = experience = playerLevel = achievements = tick = 0;
		nextLevelExp = 30;
		backBuffer = Image.createImage(320, 240);
		directGraphics = Actor.graphics = backBuffer.getGraphics();
		specialEffect = new Actor();
		specialEffect.type = 150;
		specialEffect.spriteSet = getSpriteSheet(17);
		specialEffect.setState(0);
		counterPopup = new Actor();
		counterPopup.type = 150;
		counterPopup.spriteSet = getSpriteSheet(18);
		// Read before loadLevel, whose opening scene is checked against scenes.length.
		scenes = readLines("/text/scenes.txt");
		hints = readLines("/text/hints.txt");
		loadLevel(0);
	}

	static void loadLevel(int n) {
		level = n;
		// Clears the per-level state; the player's stats, gold and score carry over.
		Actor.resetStatics();
		Actor.levelComplete = false;
		Actor.introPlayed = false;
		Actor.hintActive = false;
		Actor.barrierTimer = 0;
		Actor.pickupFlash = 0;
		actors = new Actor[64];
		actorCount = 0;
		activeArea = lastTarget = null;
		areaClear = true;
		areaState = popupCount = flashActive = specialMode = hintIndex = hintTimer = transitionTimer = transitionKind = 0;
		cameraMinX = cameraMaxX = cameraMinY = cameraMaxY = 0;
		objectiveActive = fading = comboShown = false;
		objectiveState = comboCount = 0;
		for (int[] emitter : emitters) {
			emitter[4] = 0;
		}
		pendingScene = -1;
		for (int id : LEVEL_SHEETS) {
			// Those sheets are read from sprites[] without getSpriteSheet, so they must be cached
			// here first.
			getSpriteSheet(id);
		}
		// A size line, the rows of tiles ('#' solid) and one placement a line; "//" starts a comment
		String[] lines = readLines("/levels/" + n + ".txt");
		short[][] placements = new short[lines.length][];
		int row = -1;
		for (String line : lines) {
			if (line.startsWith("//") || line.isBlank()) {
				continue;
			}
			String[] words = line.trim().split("\\s+");
			if (row < 0) {
				// The size line is columns then rows: "40 12" makes 12 rows of 40.
				tiles = new int[Integer.parseInt(words[1])][Integer.parseInt(words[0])];
			} else if (row < tiles.length) {
				for (int column = 0; column < tiles[row].length; column++) {
					// Read by character, so each row line must be at least as long as the width.
					// '#' becomes tile 20, which render draws and getTile reports as solid.
					tiles[row][column] = line.charAt(column) == '#' ? 20 : 0;
				}
			} else {
				// At most 20 numbers a placement, the first being its kind; slots for header and
				// tile rows stay null and are skipped below.
				placements[row] = new short[20];
				for (int i = 0; i < words.length; i++) {
					placements[row][i] = Short.parseShort(words[i]);
				}
			}
			row++;
		}
		// The player comes first: the ally and the enemies read it in their constructors.
		for (short[] data : placements) {
			if (data != null && data[0] == 0) {
				player = new Actor(data);
				addActor(player);
			}
		}
		for (short[] data : placements) {
			if (data != null && data[0] != 0) {
				addActor(new Actor(data));
			}
		}
		spawnPoint = new Actor();
		spawnPoint.fixedX = respawnX = player.fixedX;
		spawnPoint.fixedY = respawnY = player.fixedY;
		resumeBackground();
		resumePending = false;
		updateCamera();
		setGameState(loadScene(1, LevelData.LEVEL_LINKS[n << 2], LevelData.LEVEL_LINKS[(n << 2) + 1]) ? 21 : 0);
	}

	// One tick of the game: input, then the world or the screen that holds it, then drawing
	static void tick() {
		// Latched here so every check during this tick sees the same presses.
		keysPressed = keysHit;
		keysHit = 0;
		keysTapped = 0;
		for (int bit = 0; bit < 32; bit++) {
			if ((keysPressed >> bit & 1) != 0) {
				int since = tick - lastPress[bit];
				// since > 0 rules out the same tick. Example: presses at ticks 10 and 14 give
				// since 4, a tap.
				if (since > 0 && since <= 6) {
					keysTapped |= 1 << bit;
				}
				lastPress[bit] = tick;
			}
		}
		tick++;
		stateTimer++;
		if (levelState == 15) {
			// The new level is loaded at the start of a tick, so no world update runs in it.
			loadLevel(level + 1);
		} else if (levelState == 21) {
			// 65568 is 0x10020: fire or digit 5.
			if (isKeyPressed(65568)) {
				nextSceneLine();
			}
		} else if (levelState == 12) {
			// Continuing brings the player back at the respawn point with full HP.
			if (stateTimer > 10 && isKeyPressed(65568)) {
				player.fixedX = respawnX;
				player.fixedY = respawnY;
				player.fixedZ = player.velX = player.velY = player.velZ = 0;
				player.heldActor = null;
				player.setState(0);
				hp = maxHp;
				Actor.barrierTimer = 40;
				setGameState(0);
			}
		} else if (levelState < 52) {
			// The objective message shows for 40 ticks while the world keeps running.
			if (levelState == 44 && stateTimer > 40) {
				setGameState(0);
			}
			updateWorld();
		}
		render();
	}

	private static void updateWorld() {
		// actorCount is read on each pass, so actors added during the loop are updated in the same
		// tick; actors with flag 0x20 are skipped.
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actors[i];
			if (actor != null && (actor.flags & 0x20) == 0) {
				actor.update();
				// Held effects are not in the list: they run with their holder.
				Actor held = actor.heldActor;
				if (held != null && (held.flags & 0x20) == 0) {
					held.update();
				}
			}
		}
		// Removed actors leave empty slots, closed up here.
		int count = 0;
		// Keeps the actors in their list order.
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null) {
				actors[count++] = actors[i];
			}
		}
		Arrays.fill(actors, count, actorCount, null);
		actorCount = count;
		updateCamera();
		for (int[] emitter : emitters) {
			if (emitter[4] > 0) {
				emitter[4]--;
				// The age pushes the emitter's points outward in render.
				emitter[10]++;
			}
		}
		count = 0;
		for (int i = 0; i < popupCount; i++) {
			// Pre-decrement: a popup at 1 is dropped this tick.
			if (--popupTimers[i] > 0) {
				popupValues[count] = popupValues[i];
				popupTimers[count] = popupTimers[i];
				popupTypes[count++] = popupTypes[i];
			}
		}
		popupCount = count;
		// Wall-clock time, so frameDelay does not stretch it. Example: comboTimer 8 ends the combo
		// 2 s after the last hit.
		if (comboShown && System.currentTimeMillis() - lastHitTime > comboTimer * 250L) {
			comboShown = false;
			comboCount = 0;
		}
		// transitionKind is kept, so after a fade out the screen stays fully covered until fadeIn
		// or loadLevel.
		if (transitionTimer > 0 && --transitionTimer == 0) {
			fading = false;
		}
		if (areaState > 0) {
			areaState--;
		}
		if (achievementTimer > 0) {
			achievementTimer--;
		}
		if (hintTimer > 0) {
			hintTimer--;
		}
	}

	// The camera follows the player inside the level and the camera limits (0 = no limit).
	private static void updateCamera() {
		// Example: 40 columns give right = 800, so the camera stops at x 480.
		int right = cameraMaxX != 0 ? cameraMaxX : tiles[0].length * 20;
		int bottom = cameraMaxY != 0 ? cameraMaxY : tiles.length * 20;
		// Keeps the player 160 pixels from the left and 140 from the top. min comes first so
		// cameraMinX wins when the level is narrower than the screen. Example: a player at x 100
		// gives -60, raised to 0.
		cameraX = Math.max(Math.min(player.fixedX - 160, right - 320), cameraMinX);
		cameraY = Math.max(Math.min(player.fixedY - 140, bottom - 240), cameraMinY);
		viewBounds[0] = (short) cameraX;
		viewBounds[1] = (short) cameraY;
		viewBounds[2] = (short) (cameraX + 320);
		viewBounds[3] = (short) (cameraY + 240);
	}

	private static void render() {
		Graphics g = directGraphics;
		g.setColor(0x203040);
		g.fillRect(0, 0, 320, 240);
		g.setColor(0x707888);
		// Visits only the tiles in view, clamped to the grid; tiles 20 and 21 are drawn.
		for (int row = Math.max(cameraY / 20, 0); row <= (cameraY + 240) / 20 && row < tiles.length; row++) {
			for (int column = Math.max(cameraX / 20, 0); column <= (cameraX + 320) / 20 && column < tiles[row].length; column++) {
				if (tiles[row][column] == 20 || tiles[row][column] == 21) {
					g.fillRect(column * 20 - cameraX, row * 20 - cameraY, 20, 20);
				}
			}
		}
		// The ultimate darkens the world behind the actors.
		if (specialMode == 2) {
			g.setARGBColor(0x80000000);
			g.fillRect(0, 0, 320, 240);
		}
		// Nearer actors (lower on the screen) are drawn over farther ones.
		Actor[] order = Arrays.copyOf(actors, actorCount);
		Arrays.sort(order, Comparator.comparingInt(actor -> actor.fixedY));
		for (Actor actor : order) {
			actor.render();
			if (actor.heldActor != null) {
				actor.heldActor.render();
			}
			if (actor.critFlash > 0) {
				// The frame is counted from the end, so the flash plays forward as critFlash
				// falls, one step every second tick.
				sprites[27].drawFrame(g, 1, sprites[27].getFrameSize(1) - actor.critFlash, actor.fixedX, actor.fixedY - 30, 0, cameraX, cameraY);
				if (tick % 2 == 0) {
					actor.critFlash--;
				}
			}
		}
		for (int[] emitter : emitters) {
			if (emitter[4] > 0) {
				int colour = emitter[6];
				// Widens the 12-bit 0xRGB colour: 0xfc4 becomes 0xffcc44.
				g.setColor((colour >> 8 & 0xf) * 0x110000 | (colour >> 4 & 0xf) * 0x1100 | (colour & 0xf) * 0x11);
				for (int i = 0; i < emitter[2]; i++) {
					// The points fan over 90 degrees from direction: count 3 at direction 0 gives
					// 0, 30 and 60.
					int angle = emitter[3] + 90 * i / emitter[2];
					int distance = emitter[5] * emitter[10];
					// Positions are 8.8 fixed point, while the distance, speed times age, is in
					// pixels.
					g.fillRect((emitter[0] >> 8) + (cos(angle) * distance >> 8) - cameraX,
							(emitter[1] >> 8) + (sin(angle) * distance >> 8) - cameraY, emitter[7], emitter[7]);
				}
			}
		}
		if (counterPopup.state >= 0) {
			// Zero camera offsets, so its position is in screen coordinates.
			counterPopup.spriteSet.drawFrame(g, counterPopup.state, counterPopup.frame, counterPopup.fixedX, counterPopup.fixedY, 0, 0, 0);
			if (counterPopup.isAnimDone()) {
				counterPopup.state = -1;
			} else {
				counterPopup.advanceFrame();
			}
		}
		if (flashActive == 1) {
			g.setARGBColor(FLASH_ALPHA[flashType] << 24 | flashColor & 0xffffff);
			g.fillRect(0, 0, 320, 240);
		} else if (flashActive == 2) {
			specialEffect.fixedX = cameraX + 160;
			specialEffect.fixedY = cameraY + 180;
			specialEffect.render();
		}
		g.setColor(0xffffff);
		g.drawString("HP " + hp + "/" + maxHp + "  MP " + mp + "/" + maxMp + "  LV " + (playerLevel + 1) + "  G " + gold, 4, 2, 0);
		if (lastTarget != null && lastTarget.maxHealth > 0) {
			g.setColor(0x400000);
			g.fillRect(216, 18, 100, 5);
			g.setColor(0xff3020);
			// Clamped at 0, so the bar never runs backward.
			g.fillRect(216, 18, 100 * Math.max(lastTarget.displayHealth, 0) / lastTarget.maxHealth, 5);
		}
		g.setColor(0xffff80);
		if (comboShown) {
			g.drawString(comboCount + " HITS", 316, 28, 8);
		}
		for (int i = 0; i < popupCount; i++) {
			// A popup rises a pixel every 4 ticks as its timer falls below 70.
			g.drawString(String.format(POPUP_TEXTS[popupTypes[i]], popupValues[i]), 160, 150 - i * 14 - (70 - popupTimers[i]) / 4, 1);
		}
		if ((Actor.hintActive || hintTimer > 0) && hintIndex < hints.length) {
			sprites[23].drawFrame(g, Actor.alertAnimState, tick / 4 % 2, 14, 52, 0, 0, 0);
			g.drawString(hints[hintIndex], 26, 38, 0);
		}
		if (objectiveActive) {
			g.drawString("GOAL " + questParams[0] + (objectiveState != 0 ? " DONE" : ""), 4, 16, 0);
		}
		if (areaState > 0) {
			g.drawString("GO!", 160, 100, 1);
		}
		if (achievementTimer > 0) {
			g.drawString("ACHIEVEMENT " + (achievementShown + 1), 160, 60, 1);
		}
		if (transitionKind != 0 && fadeDuration > 0) {
			// Example: a fade out of 20 ticks with 5 left gives shade 15 and alpha 191.
			int shade = transitionKind == 2 ? fadeDuration - transitionTimer : transitionTimer;
			g.setARGBColor(255 * shade / fadeDuration << 24 | fadeColor & 0xffffff);
			g.fillRect(0, 0, 320, 240);
		}
		String message = levelState == 21 ? scenes[sceneLine] : levelState == 12 ? "GAME OVER - FIRE TO CONTINUE"
				: levelState == 44 ? "OBJECTIVE COMPLETE" : levelState >= 52 ? "THE END" : null;
		if (message != null) {
			g.setARGBColor(0xc0000000);
			g.fillRect(0, 180, 320, 60);
			g.setColor(0xffffff);
			g.drawString(message, 160, 200, 1);
		}
	}

	public static void setGameState(int state) {
		levelState = state;
		stateTimer = 0;
		// Marks the objective done for the GOAL line.
		if (state == 44) {
			objectiveState = 1;
		}
		// Animations hold while the game is not being played.
		frozen = state == 12 || state == 21 || state >= 52;
	}

	// Ends the game after the last level and its closing scene
	public static void finalLevelComplete() {
		setGameState(loadScene(1, LevelData.LEVEL_LINKS[(level << 2) + 2], LevelData.LEVEL_LINKS[(level << 2) + 3]) ? 21 : 52);
	}

	// Loads the scene lines first..last; false when there is nothing to play
	public static boolean loadScene(int kind, int first, int last) {
		// The -1 entries of LEVEL_LINKS fail the first test.
		if (first < 0 || last < first || last >= scenes.length) {
			return false;
		}
		sceneLine = first;
		sceneLast = last;
		return true;
	}

	// After the last line comes the pending scene, then play or, when the level is left, the next level
	// (after the last level, the end).
	private static void nextSceneLine() {
		if (sceneLine < sceneLast) {
			sceneLine++;
		} else {
			// pendingScene is cleared before use, so each pending scene plays once.
			int next = pendingScene;
			pendingScene = -1;
			if (!loadScene(1, next, next)) {
				// A level still being played resumes; a completed one moves to the next level, or
				// after level 6 to the end.
				setGameState(!Actor.levelComplete ? 0 : level < 6 ? 15 : 52);
			}
		}
	}

	// Stops the player and any running effect before an event
	public static void prepareEvent() {
		player.velX = player.velY = 0;
		player.heldActor = null;
		player.setState(0);
		flashActive = specialMode = 0;
	}

	// An event plays its scene line.
	public static void startEvent(int id) {
		if (loadScene(1, id, id)) {
			setGameState(21);
		}
	}

	public static void showNextHint() {
		hintIndex++;
		// About 3 seconds at 50 ms a tick.
		hintTimer = 60;
	}

	public static void unlockAchievement(int id) {
		achievementShown = id;
		achievementTimer = 60;
	}

	// Plays a sound in the background loop's place.
	public static void playSound(int id) {
		play(id, false);
		// The sound has stopped the background loop, so this flags that the loop needs restarting.
		resumePending = true;
	}

	// Sound 0 is the level's background loop.
	public static void resumeBackground() {
		play(0, true);
	}

	// Sounds play where the machine has an audio device and are skipped where it has none.
	private static void play(int id, boolean loop) {
		// One clip at a time: the last one is closed before the next.
		if (clip != null) {
			clip.close();
			clip = null;
		}
		byte[] data = readResource("/sounds/" + id + ".wav");
		if (data != null) {
			try {
				clip = AudioSystem.getClip();
				clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
				clip.loop(loop ? Clip.LOOP_CONTINUOUSLY : 0);
			} catch (Exception e) {
				clip = null;
			}
		}
	}

	public static void enterArea(Actor area) {
		activeArea = area;
	}

	public static void exitArea() {
		activeArea = null;
	}

	public static boolean isEnemy(Actor actor) {
		// Types 8 to 14, but type 13 only with a nonzero rank.
		return actor.type >= 8 && actor.type <= 14 && (actor.type != 13 || actor.rank != 0);
	}

	public static boolean isBoss(Actor actor) {
		return actor.type >= 12 && actor.type <= 14;
	}

	public static boolean isSpawner(Actor actor) {
		return actor.type >= 18 && actor.type <= 20;
	}

	public static void startTransition(int kind, int ticks, int colour) {
		transitionKind = kind;
		transitionTimer = fadeDuration = ticks;
		fadeColor = colour;
		fading = true;
	}

	public static void fadeIn(int ticks) {
		transitionKind = 1;
		transitionTimer = fadeDuration = ticks;
		fading = false;
	}

	public static void addActor(Actor actor) {
		if (actorCount == actors.length) {
			// Example: the 65th actor grows the list from 64 to 128 slots.
			actors = Arrays.copyOf(actors, actorCount * 2);
		}
		actors[actorCount++] = actor;
	}

	// Leaves an empty slot, so that loops over the actors go on; null and actors not in the list are ignored.
	public static void removeActor(Actor actor) {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] == actor && actor != null) {
				actors[i] = null;
			}
		}
		// Clears the target so the health bar disappears.
		if (actor == lastTarget) {
			lastTarget = null;
		}
	}

	// The level placement with that id
	public static Actor findActor(int id) {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] != null && actors[i].id == id) {
				return actors[i];
			}
		}
		return null;
	}

	// Outside the grid reads as solid.
	public static int getTile(int column, int row) {
		// Example: (-1, 0) gives 20, so movement can never leave the grid.
		return row < 0 || row >= tiles.length || column < 0 || column >= tiles[row].length ? 20 : tiles[row][column];
	}

	public static void setTile(int column, int row, int id) {
		if (row >= 0 && row < tiles.length && column >= 0 && column < tiles[row].length) {
			tiles[row][column] = id;
		}
	}

	public static SpriteSheet getSpriteSheet(int id) {
		// Cached by id. A missing file leaves null, which is read again on the next call.
		if (sprites[id] == null) {
			byte[] data = readResource("/sprites/" + id + ".bin");
			if (data != null) {
				SpriteSheet sheet = new SpriteSheet();
				sheet.loadData(data, 0);
				try {
					if ((sheet.flags & 0x1000000) != 0) {
						sheet.cacheFrames(0, 1, -1, 0);
					}
				} catch (IOException e) {
					// The sheet is still stored after a failed frame cache.
					e.printStackTrace();
				}
				sprites[id] = sheet;
			}
		}
		return sprites[id];
	}

	// A copy scaled to w by h; null stays null
	public static Image scaleImage(Image image, int w, int h) {
		if (image == null) {
			return null;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		int[] source = new int[width * height];
		image.getRGB(source, 0, width, 0, 0, width, height);
		int[] scaled = new int[w * h];
		for (int i = 0; i < scaled.length; i++) {
			// Nearest neighbour: destination pixel (i % w, i / w) takes source pixel (x * width /
			// w, y * height / h). Scaling 10 wide to 5, x 3 reads source x 6.
			scaled[i] = source[i / w * height / h * width + i % w * width / w];
		}
		return Image.createRGBImage(scaled, w, h, true);
	}

	public static boolean skipTrails() {
		return simpleEffects;
	}

	public static void levelUp() {
		// Capped at 49, the last index of enemyStats' level columns.
		if (playerLevel < 49) {
			playerLevel++;
		}
		maxHp += 10;
		maxMp += 5;
		attack += 2;
		defense++;
		hp = maxHp;
		mp = maxMp;
		// Example: reaching level 2 (playerLevel 1) needs 30 * 2 * 2 = 120; at the cap the stats
		// still rise but no next level is set.
		nextLevelExp = playerLevel < 49 ? 30 * (playerLevel + 1) * (playerLevel + 1) : -1;
	}

	// lo <= r < hi, and lo when hi <= lo
	public static int random(int lo, int hi) {
		return hi <= lo ? lo : lo + rng.nextInt(hi - lo);
	}

	// 8.8 fixed point, 256 = 1
	public static int sin(int degrees) {
		// Example: sin(90) gives 256, sin(30) gives 128.
		return (int) Math.round(Math.sin(Math.toRadians(degrees)) * 256);
	}

	public static int cos(int degrees) {
		return (int) Math.round(Math.cos(Math.toRadians(degrees)) * 256);
	}

	// 0 to 359 degrees, 0 along +x and 90 along +y
	public static int angleOf(int dx, int dy) {
		// Example: (0, -1) gives atan2 -90, raised to 270; (0, 0) gives 0.
		return ((int) Math.round(Math.toDegrees(Math.atan2(dy, dx))) + 360) % 360;
	}

	public static int spawnEmitter(int x, int y, int count, int direction, int speed, int ticks, int color, int size, int offsetX, int offsetY) {
		// Takes the first slot with no ticks left; returns -1 when all 8 are running. The offsets
		// are kept so that moveEmitter can follow a moving holder.
		for (int id = 0; id < emitters.length; id++) {
			if (emitters[id][4] == 0) {
				emitters[id] = new int[] {x + offsetX, y + offsetY, count, direction, ticks, speed, color, size, offsetX, offsetY, 0};
				return id;
			}
		}
		return -1;
	}

	public static void moveEmitter(int id, int x, int y) {
		// id must come from spawnEmitter and not be -1.
		emitters[id][0] = x + emitters[id][8];
		emitters[id][1] = y + emitters[id][9];
	}

	static String[] readLines(String path) {
		// The resource must exist: readResource gives null for a missing one and new String then
		// throws.
		return new String(readResource(path), StandardCharsets.UTF_8).split("\r?\n");
	}

	static byte[] readResource(String path) {
		// Read from the classpath; null when the resource is missing or reading fails.
		try (InputStream in = Game.class.getResourceAsStream(path)) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}
}
