/*
 * Models every world object as one Actor whose integer type selects its behaviour. The short[]
 * constructor unpacks a level record into fields, update() moves the actor in 24.8 fixed point and
 * dispatches by type to a tick method, and render() draws it and advances its animation. The
 * player's update rebuilds the static left and right target tables each tick, and enemy AI reads
 * them through chooseTarget to pick positions around the player. Static fields are shared by all
 * instances: the three boss parts, the area phase cycle, the tutorial counters, the pause state
 * and spawnedActor, which spawnEntity and spawnChild fill so the caller can configure the new
 * actor on the next lines. setState resets the frame counters and marks the boxes stale, and
 * updateBounds then rebuilds the body, attack and reach boxes in world pixels from the sprite
 * data.
 */
import com.game.engine.graphics.Graphics;
import com.game.engine.graphics.Image;

// Actor represents an object in the world including the player, enemies, bosses, pick-ups,
// effects, triggers, spawners and breakable level geometry
public final class Actor implements ActionTables, HitTables, LevelData, SpawnPatterns {
	/**
	 * Drawing target for drawSprite, drawPulse and render; it must be assigned before any actor is
	 * rendered.
	 */
	public static Graphics graphics;
	/**
	 * While set, update divides each velocity by pauseInterval and render advances animation only
	 * on ticks divisible by pauseInterval, which gives slow motion. pauseFor sets it and
	 * resetPause clears it; the player's update clears it on each of its ticks outside states 14
	 * and 18.
	 */
	public static boolean paused;
	/**
	 * Slow-motion divisor set by pauseFor; it is only read while paused is set, because the checks
	 * in render and update test paused first.
	 */
	private static int pauseInterval;
	/**
	 * Hand-off slot holding the actor most recently built by spawnEntity or spawnChild, so the
	 * caller can adjust its position, flags and stats right after the call. Any later spawn
	 * overwrites it, and replaceHeld sets it back to null once the actor is stored in heldActor.
	 */
	public static Actor spawnedActor;
	/**
	 * Tutorial timeout counter: checkLevelProgress adds one on every game tick divisible by 15,
	 * and past 30 the current step counts as done. tickSwitch clears it and timedOut when a
	 * tutorial area starts.
	 */
	public static int waitTicks;
	public static boolean timedOut;
	/**
	 * Written by checkLevelProgress with a different value for each tutorial step.
	 */
	public static int alertAnimState;
	/**
	 * Countdown for the pickup sparkle drawn over the player. It is set to the frame count of
	 * sprite 11's first state when an item is collected; render then draws frame count minus this
	 * value and decrements it every second tick, so the animation plays forward.
	 */
	public static int pickupFlash;
	/**
	 * Destination of the pending warp in world pixels, kept between the tick that starts the fade
	 * and the tick that ends it.
	 */
	private static int warpX;
	private static int warpY;
	/**
	 * Set once the ally has made its first attack choice in a fight, so that first choice is
	 * always state 23 and later ones are rolled.
	 */
	public static boolean introPlayed;
	/**
	 * Orbiting parts of the current boss, created by setupGroups for a type 14 actor. Being
	 * static, they serve one boss at a time; tickBossAi and resetBossParts dereference them
	 * without a null check, so they must exist while a boss runs.
	 */
	private static Actor bossPartA;
	private static Actor bossPartB;
	private static Actor bossPartC;
	/**
	 * Combo matches counted by matchInputSequence since the last handleInput call.
	 */
	private static int hitCount;
	/**
	 * Set by render for the player on ticks when its animation advanced, and cleared while a
	 * hit-stop delay holds it; tryAttack lands hits only while it is set, so enemies are not hit
	 * again during a freeze.
	 */
	private static boolean attackReady;
	/**
	 * Player invulnerability countdown: onEvent applies damage only when it is 0 and then sets it
	 * to 3, and the player's update lowers it by one each tick.
	 */
	private static int hitTimer;
	/**
	 * Ticks spent running or dashing; startRun resets it when a run begins.
	 */
	private static int runTicks;
	/**
	 * Whether the player may start an attack or skill this tick. The player's update clears it
	 * before the state switch and handleInput sets it, so only states that ended in handleInput
	 * accept the attack key.
	 */
	private static boolean canAct;
	/**
	 * Set when the player touches a goal object; the player's update then moves the player to
	 * state 8 and loads the next level when that animation ends.
	 */
	public static boolean levelComplete;
	/**
	 * While positive, onEvent ignores damage to the player and the player blinks, hidden one tick
	 * in five when the count mod 5 exceeds 3.
	 */
	public static int barrierTimer;
	/**
	 * Enemies counted when an area wakes, lowered by one for each defeated enemy that is neither a
	 * child nor a type 9 rank 3 charger.
	 */
	public static int spawnCount;
	/**
	 * Tick counter for the current phase of the area cycle run by tickSwitch.
	 */
	private static int stateTimer;
	/**
	 * Counts up past the switch's timerParam and wraps to 0; type 9 rank 3 chargers only start a
	 * charge on a tick when it equals 1.
	 */
	private static int cycleTimer;
	/**
	 * Phase of the active fight area: 0 waits spawnParam ticks, 1 lasts 30 ticks and 2 lasts 10.
	 * Types 8 to 11 read it with phaseVariant to rush to a slot group together and then attack
	 * together.
	 */
	private static int phase;
	/**
	 * Random variant picked when phase 1 begins; it selects the slot group and the attack state
	 * the enemies use.
	 */
	private static int phaseVariant;
	/**
	 * Results of the last checkLevelProgress scan: no counted enemies left, and no armed spawners
	 * left.
	 */
	private static boolean enemiesCleared;
	private static boolean spawnersCleared;
	/**
	 * False only while a tutorial step is still waiting for its move; area completion needs it
	 * true.
	 */
	private static boolean hintDone;
	/**
	 * Times the player has performed the move taught by the current tutorial step.
	 */
	private static int stepCounter;
	/**
	 * True while a tutorial step is running.
	 */
	public static boolean hintActive;
	/**
	 * Five pulse images copied lazily from sprite 3 on the first drawPulse call.
	 */
	private static Image[] cachedFrames;
	/**
	 * Radius of the boss's pulse ring; it grows by 8 per drawn frame during frame 9 and wraps back
	 * to 50 at 100.
	 */
	private static int pulseSize;
	/**
	 * Set by moveAndCollide when a probe found a solid tile on the way.
	 */
	private static boolean blocked = false;
	/**
	 * Nine positions beside the player on the left and right, in 24.8 fixed point, rebuilt by the
	 * player's update each tick. Slot i uses column i / 3 and row i % 3; a slot off the player's
	 * row whose point lies in a solid tile is set to -1.
	 */
	private static int[][] leftTargetsTable;
	private static int[][] rightTargetsTable;
	/**
	 * Trail tint levels; render uses index 1 when drawing the player's motion trail.
	 */
	private static int[] alphaLevels;
	/**
	 * AI countdown to the next decision; in the dying states it instead counts the blink ticks
	 * until removal.
	 */
	private int actionTimer;
	/**
	 * Actor that spawned or carries this one: boss parts orbit it, projectiles and flyers only
	 * despawn off screen while it is active, and area effects read its rank to choose whom to hit.
	 */
	private Actor owner;
	/**
	 * Height in 24.8 fixed point, kept in step with fixedZ by update.
	 */
	private int posZ;
	/**
	 * Set by setState; update and onEvent rebuild the boxes at their end when it is set, so the
	 * boxes match the new animation.
	 */
	private boolean needsRefresh;
	/**
	 * Single effect or prompt actor attached to this one; spawnEffect reuses it when its sprite
	 * sheet already matches and replaces it otherwise.
	 */
	public Actor heldActor;
	/**
	 * Speed last passed to moveAndCollide or computed by launchToward; moveTowards uses it as part
	 * of its snap distance and placeAtAngle moves half of it.
	 */
	private int speed;
	/**
	 * Velocity in 24.8 fixed point, added to the position once per update; 256 is one pixel per
	 * tick.
	 */
	public int velX;
	public int velY;
	public int velZ;
	private int pushX;
	private int pushY;
	private int pushZ;
	/**
	 * Height above ground in whole pixels; drawing lifts the sprite by half of it and update
	 * applies gravity while it is positive.
	 */
	public int fixedZ;
	/**
	 * Cap on fixedZ while airborne, set with each launch: 100, 160 or 200 for hit launches and 130
	 * for dropped items.
	 */
	public int heightLimit;
	/**
	 * Position before this tick's movement; moveAndCollide restores it when blocked with no
	 * sideways correction possible.
	 */
	private int prevX;
	private int prevY;
	/**
	 * Destination in 24.8 fixed point; -1 comes from a blocked target slot and makes walkers stop
	 * as if they had arrived.
	 */
	private int targetX;
	private int targetY;
	public int reserved;
	/**
	 * Heading in degrees used with Game.cos and Game.sin: 0 right, 90 down, 180 left and 270 up,
	 * as moveAndCollide's probes treat them.
	 */
	private int angle;
	/**
	 * Ticks since this actor was last hit; the displayed health bar only starts to fall once it
	 * exceeds 3.
	 */
	private int healthBarDelay;
	/**
	 * True on a warp object while its fade is running and the player's jump is still pending.
	 */
	private boolean warping;
	/**
	 * Set on the player during a warp fade; the player's update skips all player logic while it is
	 * set.
	 */
	private boolean warpLocked;
	/**
	 * AI step marker: 1 while walking to a target, 5 during the area rush, 10 right after choosing
	 * an attack so the next decision moves instead, 20 for the ally's repositioning, -1 after an
	 * area wakes the actor.
	 */
	private int decision;
	/**
	 * Set by chooseTargetRange from the chosen slot's column: 1 for the nearest column, 2 for the
	 * middle, 3 for the farthest; the AI uses it to pick an attack.
	 */
	private int aggression;
	private boolean engaged;
	/**
	 * Slot index last chosen; slot 1, level with the player at the nearest column, makes several
	 * AIs attack at their next decision.
	 */
	private int moveChoice;
	/**
	 * Copy of the AI's active flag from the last tick; skill blasts only hit enemies with it set.
	 */
	private boolean stillActive;
	/**
	 * Boss phase counters reset when an area wakes the actor: rage transitions done, ticks toward
	 * a blast, trick cooldown, and a counter reused for the form change or the trap timer.
	 */
	private int rageCount;
	private int blastTimer;
	private int trickTimer;
	private int flagCount;
	/**
	 * Second form of a type 13 actor: it uses sprite 30, states from 35 up and its own logic
	 * branch in update.
	 */
	private boolean altMode;
	/**
	 * Set by tryAttack when this actor is hit and cleared at the start of each enemy update; it
	 * restarts the health bar delay.
	 */
	private boolean wasHit;
	/**
	 * Positive after a critical hit, which selects the larger hit effect; set from the frame count
	 * of sprite 27's second state.
	 */
	public int critFlash;
	/**
	 * Enemy used as the tutorial's practice target; checkLevelProgress keeps it harmless and heals
	 * it.
	 */
	private Actor hintTarget;
	/**
	 * Whether a boss part orbits freely instead of sitting on its owner.
	 */
	private boolean launched;
	/**
	 * Vertical centre of each lane of a lane spawner, in pixels.
	 */
	private int[] laneY;
	/**
	 * Spawner progress: waves left, ticks since the last release, current group or pattern row,
	 * and number of groups or rows per wave.
	 */
	private int waveCount;
	private int intervalCounter;
	private int waveIndex;
	private int waveLength;
	// Last positions and animation states of the player, used to draw a motion trail
	private int[][] trail;
	/**
	 * Animation position: frame index, ticks spent on it (a negative subFrame switches drawing and
	 * boxes to tile or part mode), ticks since the state began, and the current state's frame
	 * count.
	 */
	public int frame;
	private int subFrame;
	private int tick;
	public int animLength;
	/**
	 * State queued by a combo input and entered when the current attack animation ends; -1 when
	 * none.
	 */
	private int nextState = -1;
	/**
	 * -1 until the first setState, so any first state counts as a change.
	 */
	public int state = -1;
	/**
	 * Distance from the screen centre in half-screens, measured by isActive; activeRange is the
	 * largest distance at which the actor can count as active.
	 */
	public int screenDistance = 10;
	private int activeRange = 1;
	/**
	 * Hit-stop ticks. While positive, render holds the animation and counts down; on reaching 0 it
	 * drops to -1, and setAnimDelay refuses new values until tryAttack or an animation wrap sets
	 * it back to 0.
	 */
	private int animDelay = 0;
	private int spareCounter = 0;
	/**
	 * True for actors built at runtime by spawnEntity or spawnChild, and for type 18 to 20 records
	 * whose box size is zero; children are skipped by area completion counts and by the health
	 * event thresholds.
	 */
	private boolean isChild = false;
	/**
	 * Index of the particle emitter following this actor, or -1; index 4 of its Game.emitters row
	 * reaching 0 releases it.
	 */
	private int emitterId = -1;
	/**
	 * Kind of actor; the constructor, update and render all switch on it.
	 */
	public int type;
	/**
	 * Level id used by findActor links; runtime children hold the negated group number or -1.
	 */
	public int id;
	/**
	 * Position in whole pixels; posX and posY hold the same position in 24.8 fixed point, so posX
	 * is fixedX << 8 plus a fraction.
	 */
	public int fixedX;
	public int fixedY;
	public int posX;
	private int posY;
	/**
	 * Copied into bit 0 of flags at the end of each update, which mirrors the sprite.
	 */
	public boolean facingLeft;
	/**
	 * Bit set: 1 mirrors the sprite; 0x10 marks the actor awake, and render then draws it only
	 * while isActive; 0x80 hides it and is also toggled for blinking; 0x40 stops advanceFrame and
	 * is cleared by setState; 0x20 is cleared together with 0x80 on wake-up; 0x200 keeps an enemy
	 * counted for area clearing and stops setupGroups from waking it.
	 */
	public int flags;
	public SpriteSheet spriteSet;
	/**
	 * Body box {left, top, right, bottom} in world pixels; attackBounds is the frame's hit box and
	 * reachBounds the box used for visibility. For trigger-like types these are fixed boxes built
	 * by the constructor, with attackBounds as the activation area.
	 */
	public short[] bounds;
	public short[] attackBounds;
	public short[] reachBounds;
	/**
	 * Layer value; effects spawned through spawnEffect use baseId - 1.
	 */
	private int baseId;
	public int health;
	/**
	 * 0 reacts when the player touches the box, 1 only once a linked trigger has armed it, and
	 * other values never react through the range test.
	 */
	private int triggerMode;
	/**
	 * Per-type parameter: the area kind for triggers, the sound, value or ally switch for
	 * interactions, the quest value for quest givers.
	 */
	public int pickupType;
	/**
	 * Id of the actor whose presence type 0 and 2 areas require before they can complete.
	 */
	private int areaLink;
	/**
	 * Set by armTrigger; triggers with triggerMode 1 stay inert until it is true.
	 */
	private boolean isArmed;
	/**
	 * For types 8 to 11 the player level capped at 49, which also picks the drop table row as
	 * variant / 10; for types 12 to 14 the health percentage that fires linkedId's event.
	 */
	public int variant;
	/**
	 * Extra level parameters: for monsters the health percentages for linkedId2 and linkedId3; for
	 * switches the phase wait, cycle length and scene ids; for spawners the release interval.
	 */
	private int spawnParam;
	private int timerParam;
	private int subState;
	private int linkedId;
	private int mode;
	private int linkedId2;
	private int linkedId3;
	/**
	 * Enemy grade: rank 0 on a type 13 is the player's ally, ranks 1 and 2 enable boss behaviours,
	 * and type 9 rank 3 is the off-screen charger.
	 */
	public int rank;
	public int maxHealth;
	/**
	 * Health shown in the bar; it trails health by a few ticks and is never left below it.
	 */
	public int displayHealth;
	/**
	 * Experience granted when defeated.
	 */
	private int bonus;
	/**
	 * Damage dealt to the player, reduced by Game.defense in onEvent.
	 */
	private int attackPower;
	/**
	 * Set when onEvent handles the defeat; state 3 linkers wait for it.
	 */
	private boolean dying;
	/**
	 * Wave count for spawners and the boss drop list index for bosses.
	 */
	private int spawnSet;
	/**
	 * The player's ally, held on the player actor; set by the constructor for a rank 0 type 13.
	 */
	private Actor ally;

	static {
		// Each target table holds nine {x, y} slots; they stay zero until the player's first
		// update fills them.
		leftTargetsTable = new int[9][2];
		rightTargetsTable = new int[9][2];
		alphaLevels = new int[]{255, 204, 153, 85};
	}

	public Actor() {
	}

	public Actor(short[] data) {
		// Record layout: 0 type, 1 id, 2 and 3 position, 5 initial state, 6 flags with bit 0 for
		// mirroring; later slots mean different things per type. The fixed-point position starts
		// with no fraction.
		type = data[0];
		id = data[1];
		fixedX = data[2];
		this.fixedY = data[3];
		posX = fixedX << 8;
		posY = this.fixedY << 8;
		facingLeft = (data[6] & 1) != 0;
		flags = data[6];
		// Types whose SPRITE_IDS entry is -1 get no sprite sheet, so drawSprite skips them.
		if (LevelData.SPRITE_IDS[type] != -1) {
			spriteSet = Game.getSpriteSheet(LevelData.SPRITE_IDS[type]);
		}
		switch (type) {
			case 0:
				baseId = 101;
				health = 3;
				break;
			case 1:
				// Trigger area: triggerMode 0 areas are armed from the start, others wait for
				// armTrigger.
				triggerMode = data[4];
				pickupType = data[13];
				areaLink = data[14];
				flags |= 0x10;
				if (triggerMode == 0) {
					isArmed = true;
					break;
				}
				isArmed = false;
				break;
			case 2:
				baseId = 0;
				triggerMode = data[4];
				mode = data[6];
				pickupType = data[11];
				linkedId = data[12];
				variant = data[13];
				spawnParam = data[14];
				timerParam = data[15];
				if (triggerMode == 0) {
					isArmed = true;
				} else {
					isArmed = false;
				}
				// Interaction objects whose initial state is 6 start awake.
				if (data[5] == 6) {
					flags |= 0x10;
				}
				break;
			case 3:
				baseId = 0;
				triggerMode = data[4];
				linkedId = data[12];
				linkedId2 = data[13];
				linkedId3 = data[14];
				if (data[5] == 3) {
					flags |= 0x10;
				}
				break;
			case 4:
				pickupType = data[11];
				areaLink = data[12];
				linkedId = data[13];
				linkedId2 = data[14];
				linkedId3 = data[15];
				break;
			case 5:
				triggerMode = data[4];
				variant = data[13];
				pickupType = 1;
				spawnParam = data[15];
				timerParam = data[16];
				subState = data[6];
				linkedId = data[14];
				flags |= 0x10;
				if (triggerMode == 0) {
					isArmed = true;
					break;
				}
				isArmed = false;
				break;
			case 6:
				baseId = 100;
				break;
			case 8:
			case 9:
			case 10:
			case 11:
				{
					baseId = 100;
					rank = data[7];
					linkedId = data[9];
					// Enemies with flag bit 0x20, flags of exactly 0 or 1, or bit 0x200 start
					// hidden and asleep (0x20 and 0x80) until setupGroups wakes them.
					if ((data[6] & 0x20) != 0 || data[6] == 0 || data[6] == 1 || (data[6] & 0x200) != 0) {
						flags |= 0xa0;
					}
					// Stats come from row statRow of Game.enemyStats at the player level, capped
					// at 49 to stay inside the table; type 8 uses row 0, 10 row 1, 9 row 2 and 11
					// row 3.
					int level = Game.playerLevel;
					if (level > 49) {
						level = 49;
					}
					variant = level;
					int statRow;
					if (type == 8) {
						statRow = 0;
					} else if (type == 9) {
						statRow = 2;
					} else if (type == 10) {
						statRow = 1;
					} else if (type == 11) {
						statRow = 3;
					} else {
						statRow = 0;
					}
					maxHealth = Game.enemyStats[statRow][0][level];
					health = maxHealth;
					displayHealth = health;
					bonus = Game.enemyStats[statRow][1][level];
					attackPower = Game.enemyStats[statRow][2][level];
					dying = false;
					break;
				}
			case 12:
			case 13:
			case 14:
				baseId = 100;
				rank = data[8];
				spawnSet = data[9];
				// Both sides of & are evaluated; the result is the same as with &&.
				if (type == 13 & rank == 0) {
					flags |= 0xa0;
					// A rank 0 type 13 becomes the player's ally, which the warp, tryAttack and
					// interaction code refer to.
					Game.player.ally = this;
				} else if ((data[6] & 0x20) != 0 || data[6] == 0 || data[6] == 1) {
					flags |= 0xa0;
				}
				bonus = data[10];
				// Masked to read the short as unsigned, so health up to 65535 fits.
				maxHealth = data[11] & 0xffff;
				health = maxHealth;
				displayHealth = health;
				attackPower = data[12];
				dying = false;
				variant = data[14];
				linkedId = data[15];
				spawnParam = data[16];
				linkedId2 = data[17];
				timerParam = data[18];
				linkedId3 = data[19];
				break;
			case 16:
			case 32:
				// The state is set before blockTiles because the box it marks solid comes from
				// that state's frame; the later setState call is then a no-op.
				setState(data[5]);
				blockTiles();
				health = data[7];
				linkedId = data[9];
				break;
			case 18:
			case 19:
			case 20:
				if ((data[6] & 0x20) != 0 || data[6] == 0 || data[6] == 1) {
					flags |= 0xa0;
				}
				variant = data[11];
				spawnParam = data[12];
				timerParam = data[13];
				subState = data[14];
				spawnSet = data[15];
				// A spawner with zero width and height is treated as a child, so setupGroups
				// builds no grid for it, and it is made visible.
				if (data[9] == 0 && data[10] == 0) {
					isChild = true;
					flags &= ~0x20;
					flags &= ~0x80;
				}
				break;
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				// isActive accepts these types up to 11 half-screens from the view centre.
				activeRange = 11;
				break;
			case 27:
				if ((data[6] & 0x200) != 0) {
					flags |= 0xa0;
				}
				break;
			case 29:
				activeRange = 3;
				break;
			case 146:
				baseId = 300;
				flags |= 0x80;
				break;
			default:
				break;
		}
		// Type 1 keeps state -1.
		if (type != 1) {
			setState(data[5]);
		}
		// Types with a sprite take their boxes from the animation; trigger-like types get fixed
		// boxes from the record, offset by data[7] and data[8] from the position and sized data[9]
		// by data[10].
		if (type != 1 && type != 2 && type != 3 && type != 18 && type != 20 && type != 19 && type != 5) {
			updateBounds();
		} else {
			bounds = new short[4];
			attackBounds = new short[4];
			reachBounds = new short[4];
			bounds[0] = (short) (data[7] + fixedX);
			bounds[1] = (short) (data[8] + this.fixedY);
			bounds[2] = (short) (bounds[0] + data[9]);
			bounds[3] = (short) (bounds[1] + data[10]);
			if (type == 1 || type == 5) {
				// Switches narrower than the 320-pixel screen are widened to 320 around their
				// centre: width 200 gives widen 60, so the left edge moves 60 left and the right
				// edge lands 320 beyond it.
				if (type == 5 && data[9] < 320) {
					int widen = (320 - data[9]) / 2;
					bounds[0] -= widen;
					bounds[2] = (short) (bounds[0] + 320);
				}
				// The activation box starts at the actor's position with size data[11] by
				// data[12].
				attackBounds[0] = (short) fixedX;
				attackBounds[1] = (short) this.fixedY;
				attackBounds[2] = (short) (attackBounds[0] + data[11]);
				attackBounds[3] = (short) (attackBounds[1] + data[12]);
			}
		}
	}

	// Check for completion of the area objectives, including the tutorial hints
	private boolean checkLevelProgress() {
		// Returns true when the area is finished: no counted enemies, no armed spawners, and for a
		// tutorial switch (state 1) the current step done. Each tutorial step, chosen by subState,
		// shows a prompt through spawnHeld, counts ticks in the taught player state, and finishes
		// once stepCounter passes the step's threshold; step 0, for example, needs stepCounter
		// above 3, that is four ticks in player state 2.
		hintDone = true;
		if (state == 1) {
			hintDone = false;
			hintActive = true;
			boolean done;
			// The labelled block lets each step leave with done set to true; falling out of the
			// switch runs the timeout check instead.
			decided: {
				if (!timedOut) {
					switch (subState) {
						case 0:
							Game.player.spawnHeld(13, Game.player.fixedX, Game.player.fixedY);
							if (Game.player.state == 2) {
								stepCounter++;
							}
							if (stepCounter == 4) {
								Game.showNextHint();
							}
							alertAnimState = 38;
							if (stepCounter > 3) {
								done = true;
								break decided;
							}
							break;
						case 1:
							Game.player.spawnHeld(14, Game.player.fixedX, Game.player.fixedY);
							if (Game.player.state == 3) {
								stepCounter++;
							}
							alertAnimState = 39;
							if (stepCounter == 3 && Game.player.state == 3) {
								Game.showNextHint();
							}
							if (stepCounter > 6) {
								done = true;
								break decided;
							}
							break;
						case 2:
							Game.player.spawnHeld(15, Game.player.fixedX, Game.player.fixedY);
							if (hintTarget != null) {
								hintTarget.attackPower = 0;
								// Until the move has been performed, the practice target deals no
								// damage and is healed to full whenever it falls below half, so it
								// cannot be defeated before the step completes.
								if (hintTarget.health < hintTarget.maxHealth / 2 && stepCounter == 0) {
									hintTarget.health = hintTarget.maxHealth;
									hintTarget.displayHealth = hintTarget.maxHealth;
								}
							}
							if (Game.player.state == 9) {
								stepCounter++;
							}
							alertAnimState = 40;
							// Raising stepCounter past 1 right after showing the hint keeps the
							// hint from showing again on the next tick.
							if (stepCounter == 1) {
								Game.showNextHint();
								stepCounter++;
							}
							if (stepCounter > 0) {
								done = true;
								break decided;
							}
							break;
						case 3:
							if (stepCounter == 0) {
								if (Game.player.state == 3) {
									Game.player.spawnHeld(15, Game.player.fixedX, Game.player.fixedY);
								} else {
									Game.player.spawnHeld(16, Game.player.fixedX, Game.player.fixedY);
								}
							}
							if (hintTarget != null) {
								hintTarget.attackPower = 0;
								if (hintTarget.health < hintTarget.maxHealth / 2 && stepCounter == 0) {
									hintTarget.health = hintTarget.maxHealth;
									hintTarget.displayHealth = hintTarget.maxHealth;
								}
							}
							if (Game.player.state == 14) {
								stepCounter++;
							}
							alertAnimState = 41;
							if (stepCounter == 1) {
								Game.showNextHint();
								stepCounter++;
							}
							if (stepCounter > 0) {
								done = true;
								break decided;
							}
							break;
						case 4:
							Game.player.spawnHeld(17, Game.player.fixedX, Game.player.fixedY);
							if (hintTarget != null) {
								hintTarget.attackPower = 0;
								if (hintTarget.health < hintTarget.maxHealth / 2 && stepCounter == 0) {
									hintTarget.health = hintTarget.maxHealth;
									hintTarget.displayHealth = hintTarget.maxHealth;
								}
							}
							if (Game.player.state == 23) {
								stepCounter++;
							}
							alertAnimState = 42;
							if (stepCounter == 1) {
								Game.showNextHint();
								stepCounter++;
							}
							if (stepCounter > 0) {
								done = true;
								break decided;
							}
							break;
						case 5:
							Game.player.spawnHeld(18, Game.player.fixedX, Game.player.fixedY);
							if (hintTarget != null) {
								hintTarget.attackPower = 0;
								if (hintTarget.health < hintTarget.maxHealth / 2 && stepCounter == 0) {
									hintTarget.health = hintTarget.maxHealth;
									hintTarget.displayHealth = hintTarget.maxHealth;
								}
							}
							if (Game.player.state == 24) {
								stepCounter++;
							}
							alertAnimState = 43;
							if (stepCounter == 1) {
								Game.showNextHint();
								stepCounter++;
							}
							if (stepCounter > 0) {
								done = true;
								break decided;
							}
							break;
						case 6:
							// Before the move, step 6 drops the player's held prompt during states
							// 15 to 18 and slows time during states 11 and 12.
							if (stepCounter == 0) {
								if (Game.player.state >= 15 && Game.player.state <= 18) {
									Game.player.heldActor = null;
								} else {
									Game.player.spawnHeld(19, Game.player.fixedX, Game.player.fixedY);
								}
								if (Game.player.state != 11 && Game.player.state != 12) {
									resetPause();
								} else {
									pauseFor(2);
								}
							}
							if (hintTarget != null) {
								hintTarget.attackPower = 0;
								if (hintTarget.health < hintTarget.maxHealth / 2 && stepCounter == 0) {
									hintTarget.health = hintTarget.maxHealth;
									hintTarget.displayHealth = hintTarget.maxHealth;
								}
							}
							if (Game.player.state == 18) {
								stepCounter++;
							}
							alertAnimState = 45;
							if (stepCounter == 1) {
								Game.showNextHint();
								stepCounter++;
							}
							if (stepCounter > 0) {
								done = true;
								break decided;
							}
							break;
						case 7:
							Game.player.spawnHeld(20, Game.player.fixedX, Game.player.fixedY);
							if (hintTarget != null) {
								hintTarget.attackPower = 0;
								if (hintTarget.health < hintTarget.maxHealth / 2 && stepCounter == 0) {
									hintTarget.health = hintTarget.maxHealth;
									hintTarget.displayHealth = hintTarget.maxHealth;
								}
							}
							if (Game.player.state == 30) {
								stepCounter++;
							}
							alertAnimState = 44;
							if (stepCounter == 1) {
								Game.showNextHint();
								stepCounter++;
							}
							if (stepCounter > 0) {
								done = true;
								break decided;
							}
							break;
						default:
							break;
					}
				}
				// Timeout: one count per 15 ticks, and after 31 counts the step is skipped, with a
				// final hint shown on the tick the count first reaches 31.
				if (Game.tick % 15 == 0) {
					waitTicks++;
				}
				if (waitTicks > 30) {
					timedOut = true;
					if (waitTicks == 31 && Game.tick % 15 == 0) {
						Game.showNextHint();
					}
					done = true;
				} else {
					done = false;
				}
			}
			hintDone = done;
		}
		enemiesCleared = false;
		int count = 0;
		// Counted enemies are not children, not type 9 rank 3 chargers, and either awake (0x10) or
		// pinned by 0x200.
		for (int i = 0; i < Game.actorCount; i++) {
			Actor actor = Game.actors[i];
			if (actor != null && !actor.isChild && (actor.type != 9 || actor.rank != 3) && Game.isEnemy(actor)
					&& ((actor.flags & 0x10) != 0 || (actor.flags & 0x200) != 0)) {
				count++;
			}
		}
		if (count == 0) {
			enemiesCleared = true;
		}
		// During a quest objective, once every counted enemy is at zero health the game moves to
		// state 44, even before they are removed.
		if (count > 0 && Game.objectiveActive && Game.objectiveState == 0) {
			int alive = 0;
			for (int i = 0; i < Game.actorCount; i++) {
				Actor actor = Game.actors[i];
				if (actor != null && !actor.isChild && (actor.type != 9 || actor.rank != 3) && Game.isEnemy(actor)
						&& ((actor.flags & 0x10) != 0 || (actor.flags & 0x200) != 0) && actor.health > 0) {
					alive++;
				}
			}
			if (alive == 0) {
				Game.setGameState(44);
			}
		}
		spawnersCleared = false;
		int spawners = 0;
		// Armed spawners are awake, not children, and still at subState 0.
		for (int i = 0; i < Game.actorCount; i++) {
			Actor actor = Game.actors[i];
			if (actor != null && Game.isSpawner(actor) && !actor.isChild && (actor.flags & 0x10) != 0
					&& actor.subState == 0) {
				spawners++;
			}
		}
		if (spawners == 0) {
			spawnersCleared = true;
		}
		if (hintDone) {
			hintActive = false;
		}
		return enemiesCleared && spawnersCleared && hintDone;
	}

	// Handle the action of entering a specified area
	private void checkTrigger() {
		// Touch trigger: states 3 and 5 wait for the player to enter the box and switch to 7 or 6,
		// which play once before the actor removes itself.
		switch (state) {
			case 3:
				if (intersects(Game.player.bounds, bounds)) {
					setState(7);
				}
				break;
			case 5:
				if (intersects(Game.player.bounds, bounds)) {
					setState(6);
				}
				break;
			case 6:
			case 7:
				if (isAnimDone()) {
					Game.removeActor(this);
				}
				break;
			default:
				break;
		}
	}

	// Resume normal speed after a slow-motion pause
	private static void resetPause() {
		// Frame delay 0 restores normal pacing after pauseFor set it to 35.
		paused = false;
		Game.frameDelay = 0;
	}

	// Mark the tiles under the bounds as solid
	private void blockTiles() {
		updateBounds();
		// Tiles are 20 pixels square, and every tile the box touches becomes 21. Tile 21 is solid
		// like 20, but tickBreakable clears only 21, so tiles that were already 20 stay solid.
		int left = bounds[0] / 20;
		// Example: a box from x 45 to 85 covers columns 2 to 4, since integer division gives 45 /
		// 20 = 2 and 85 / 20 = 4.
		int top = bounds[1] / 20;
		int right = bounds[2] / 20;
		int bottom = bounds[3] / 20;
		for (; top <= bottom; top++) {
			for (int column = left; column <= right; column++) {
				Game.setTile(column, top, 21);
			}
		}
	}

	// Breakable object that takes several hits
	private void tickBreakable() {
		// States come in threes per stage: idle (0, 3, ...), hit (1, 4, ...) and broken (2, 5,
		// ...); health counts remaining hits. With health 2, the first hit plays the hit state,
		// its end lowers health to 1 and returns to idle, and the next hit jumps straight to
		// broken.
		switch (state) {
			case 0:
			case 3:
			case 6:
			case 9:
			case 12:
			case 15:
				if (playerIsFighting() && intersects(Game.player.attackBounds, bounds)) {
					spawnEffect(10, 0, Game.player.facingLeft, fixedX, fixedY - 30, fixedZ);
					// Brief hit-stop on the player.
					Game.player.setAnimDelay(1);
					if (health != 1 && health != 0) {
						setState(state + 1);
						break;
					}
					setState(state + 2);
					updateBounds();
					// Breaking frees only the tiles blockTiles marked as 21.
					int left = bounds[0] / 20;
					int top = bounds[1] / 20;
					int right = bounds[2] / 20;
					int bottom = bounds[3] / 20;
					for (; top <= bottom; top++) {
						for (int column = left; column <= right; column++) {
							if (Game.getTile(column, top) == 21) {
								Game.setTile(column, top, 0);
							}
						}
					}
				}
				break;
			case 1:
			case 4:
			case 7:
			case 10:
			case 13:
			case 16:
				if (isAnimDone()) {
					if (--health <= 0) {
						setState(state + 1);
						updateBounds();
						int left = bounds[0] / 20;
						int top = bounds[1] / 20;
						int right = bounds[2] / 20;
						int bottom = bounds[3] / 20;
						for (; top <= bottom; top++) {
							for (int column = left; column <= right; column++) {
								if (Game.getTile(column, top) == 21) {
									Game.setTile(column, top, 0);
								}
							}
						}
						break;
					}
					setState(state - 1);
				}
				break;
			case 2:
			case 5:
			case 8:
			case 11:
			case 14:
			case 17:
				if (isAnimDone()) {
					// Once the broken animation ends, a linked actor is woken, made visible and
					// turned toward the player.
					if (linkedId != -1) {
						Actor actor = Game.findActor(linkedId);
						if (actor != null) {
							actor.flags &= ~0x20;
							actor.flags &= ~0x80;
							actor.flags &= ~0x200;
							actor.facingLeft = Game.player.fixedX < actor.fixedX;
							actor.flags |= 0x10;
						}
						linkedId = -1;
					}
					Game.removeActor(this);
				}
				break;
			default:
				break;
		}
	}

	// Actor with an item to be collected
	private void tickPickup() {
		// The box follows the item where it flies or is placed.
		updateBounds();
		// Dropped items slide while bouncing; landing in update zeroes velZ, which stops the
		// horizontal motion and lets the item be collected.
		if (velZ == 0) {
			resetVelocity();
		}
		if (velZ == 0) {
			boolean canPick;
			// Only player states 0 to 3 collect items.
			switch (Game.player.state) {
				case 0:
				case 1:
				case 2:
				case 3:
					canPick = true;
					break;
				default:
					canPick = false;
					break;
			}
			if (canPick && intersects(bounds, Game.player.bounds)) {
				// State 8 items show popup type 11 and clamp the score.
				if (state == 8) {
					if ((Game.score = Game.score) > 99999999) {
						Game.score = 99999999;
					}
					// The popup queue holds at most 5 entries; extra popups are dropped.
					if (Game.popupCount < 5) {
						Game.popupValues[Game.popupCount] = 0;
						Game.popupTimers[Game.popupCount] = 70;
						Game.popupTypes[Game.popupCount] = 11;
						Game.popupCount++;
					}
					pickupFlash = Game.sprites[11].getFrameSize(0);
					Game.removeActor(this);
				} else {
					// Row 0 of itemTable gives the item kind per state (0 hp, 1 mp, 2 gold) and
					// row 1 its amount; hp and mp are clamped to their maximums.
					short itemKind = Game.itemTable[0][state];
					short itemValue = Game.itemTable[1][state];
					switch (itemKind) {
						case 0:
							if ((Game.hp += itemValue) > Game.maxHp) {
								Game.hp = Game.maxHp;
							}
							if (Game.popupCount < 5) {
								Game.popupValues[Game.popupCount] = itemValue;
								Game.popupTimers[Game.popupCount] = 70;
								Game.popupTypes[Game.popupCount] = 2;
								Game.popupCount++;
							}
							break;
						case 1:
							if ((Game.mp += itemValue) > Game.maxMp) {
								Game.mp = Game.maxMp;
							}
							if (Game.popupCount < 5) {
								Game.popupValues[Game.popupCount] = itemValue;
								Game.popupTimers[Game.popupCount] = 70;
								Game.popupTypes[Game.popupCount] = 3;
								Game.popupCount++;
							}
							break;
						case 2:
							Game.gold += itemValue;
							if (Game.popupCount < 5) {
								Game.popupValues[Game.popupCount] = itemValue;
								Game.popupTimers[Game.popupCount] = 70;
								Game.popupTypes[Game.popupCount] = 9;
								Game.popupCount++;
							}
							break;
						default:
							break;
					}
					pickupFlash = Game.sprites[11].getFrameSize(0);
					Game.removeActor(this);
				}
			}
		}
	}

	// Handle player interaction with a level object including switches, chests and warps
	private void applyInteraction() {
		boolean isInRange;
		// triggerMode 0 objects react while the player touches them and mode 1 objects as soon as
		// they are armed; most states act once and remove themselves.
		if (triggerMode == 0) {
			isInRange = intersects(Game.player.bounds, bounds);
		} else if (triggerMode == 1) {
			if (!isArmed) {
				return;
			}
			isInRange = true;
		} else {
			isInRange = false;
		}
		switch (state) {
			case 1:
				if (isInRange) {
					Game.removeActor(this);
				}
				break;
			case 2:
				if (isInRange) {
					levelComplete = true;
					// One achievement bit per level, unlocked only the first time.
					if ((Game.achievements & 1 << Game.level) == 0) {
						Game.achievements |= 1 << Game.level;
						Game.unlockAchievement(Game.level);
					}
				}
				break;
			case 3:
				if (isInRange) {
					Game.prepareEvent();
					Game.startEvent(linkedId);
					Game.removeActor(this);
				}
				break;
			case 5:
				if (isInRange) {
					// Quest parameters go into Game.questParams at slots chosen by Game.
					Game.questParams[0] = pickupType;
					Game.questParams[Game.questSlot1] = variant;
					Game.questParams[Game.questSlot2] = spawnParam;
					Game.questParams[Game.questSlot3] = timerParam;
					Game.objectiveActive = true;
					if (Game.level == 6) {
						Game.questMode = mode;
					}
					Game.removeActor(this);
				}
				break;
			case 8:
				if (isInRange) {
					// pickupType 1 brings the ally in, awake and visible; 0 sends it away, hidden
					// and asleep.
					if (pickupType == 1) {
						if (Game.player.ally != null) {
							Game.player.ally.flags &= ~0x20;
							Game.player.ally.flags &= ~0x80;
							Game.player.ally.flags |= 0x10;
						}
					} else if (pickupType == 0 && Game.player.ally != null) {
						Game.player.ally.flags |= 0x20;
						Game.player.ally.flags |= 0x80;
						Game.player.ally.flags &= ~0x10;
					}
					Game.removeActor(this);
				}
				break;
			case 9:
				if (isInRange) {
					Game.triggerValue = pickupType;
					Game.removeActor(this);
				}
				break;
			case 12:
				if (isInRange) {
					Game.playSound(pickupType);
					Game.removeActor(this);
				}
				break;
			case 21:
				if (isInRange) {
					// A transition scene is loaded first and the target scene id is stored for
					// after it.
					if (Game.loadScene(1, spawnParam, timerParam)) {
						Game.setGameState(21);
					}
					Game.pendingScene = linkedId;
					Game.removeActor(this);
				}
				break;
			case 25:
				if (isInRange) {
					// Removes a linked type 1 trigger, first releasing any camera limit it
					// currently holds and clearing the active area.
					if (linkedId != -1) {
						Actor actor = Game.findActor(linkedId);
						if (actor != null && actor.type == 1 && actor.pickupType != 1) {
							if (actor.pickupType == 10 && actor.bounds[0] == Game.cameraMinX) {
								Game.cameraMinX = 0;
							}
							if (actor.pickupType == 11 && actor.bounds[2] == Game.cameraMaxX) {
								Game.cameraMaxX = 0;
							}
							if (actor.pickupType == 12 && actor.bounds[1] == Game.cameraMinY) {
								Game.cameraMinY = 0;
							}
							if (actor.pickupType == 13 && actor.bounds[3] == Game.cameraMaxY) {
								Game.cameraMaxY = 0;
							}
							if (Game.activeArea != null) {
								Game.activeArea = null;
							}
							Game.removeActor(actor);
						}
					}
					Game.removeActor(this);
				}
				break;
			case 28:
				// The jump is applied only after the fade finishes. warpLocked keeps the player's
				// own logic paused until then. warpX and warpY are static, so only one warp can be
				// pending.
				if (warping) {
					if (!Game.fading) {
						Game.player.fixedX = warpX;
						Game.player.fixedY = warpY;
						if (Game.player.ally != null && (Game.player.ally.flags & 0x10) != 0) {
							Game.player.ally.fixedX = warpX;
							Game.player.ally.fixedY = warpY;
							Game.player.ally.setState(0);
							Game.player.ally.actionTimer = 5;
						}
						Game.player.velX = Game.player.velY = Game.player.pushX = Game.player.pushY = 0;
						Game.player.setState(0);
						Game.fadeIn(Game.fadeDuration);
						warping = false;
						Game.player.warpLocked = false;
					}
					break;
				}
				// A warp starts only once the current area is clear, while the player touches the
				// box, and toward a linked actor that exists. Mode 0 accepts any approach; modes 1
				// to 4 require moving purely right, left, up or down.
				if (Game.areaClear && intersects(Game.player.bounds, bounds) && linkedId != -1) {
					Actor actor = Game.findActor(linkedId);
					if (actor != null) {
						boolean canWarp;
						if (mode == 0) {
							canWarp = true;
						} else {
							switch (mode) {
								case 1:
									if (Game.player.velX > 0 && Game.player.velY == 0) {
										canWarp = true;
										break;
									}
									canWarp = false;
									break;
								case 2:
									if (Game.player.velX < 0 && Game.player.velY == 0) {
										canWarp = true;
										break;
									}
									canWarp = false;
									break;
								case 3:
									if (Game.player.velX == 0 && Game.player.velY < 0) {
										canWarp = true;
										break;
									}
									canWarp = false;
									break;
								case 4:
									if (Game.player.velX == 0 && Game.player.velY > 0) {
										canWarp = true;
										break;
									}
									canWarp = false;
									break;
								default:
									canWarp = false;
									break;
							}
						}
						// A running transition blocks a new warp.
						if (canWarp && Game.transitionTimer == 0) {
							Game.startTransition(2, 50, 0);
							if (Game.player.velX < 0) {
								// Horizontal travel lands one box width beyond the far side of the
								// linked box: a box from 400 to 440 entered moving right gives
								// warpX 480. Vertical travel overrides this with the box's centre
								// x and its top or bottom edge; the shift binds after the sum, so
								// the centre is (left + right) / 2.
								warpX = actor.bounds[0] - (actor.bounds[2] - actor.bounds[0]);
								warpY = Game.player.fixedY;
							} else if (Game.player.velX > 0) {
								warpX = actor.bounds[2] + (actor.bounds[2] - actor.bounds[0]);
								warpY = Game.player.fixedY;
							}
							if (Game.player.velY < 0) {
								warpX = actor.bounds[0] + actor.bounds[2] >> 1;
								warpY = actor.bounds[1];
							} else if (Game.player.velY > 0) {
								warpX = actor.bounds[0] + actor.bounds[2] >> 1;
								warpY = actor.bounds[3];
							}
							Game.player.velX = Game.player.velY = Game.player.pushX = Game.player.pushY = 0;
							warping = true;
							Game.player.warpLocked = true;
						}
					}
				}
				break;
			default:
				break;
		}
	}

	// Arm the linked triggers when the player enters this one
	private void triggerLinked() {
		// State 1 also needs that key press, state 2 needs no active area, and state 3 waits for
		// the linked actor to start dying. A linked actor already removed counts as dying.
		if (intersects(Game.player.bounds, bounds) && (state != 1 || Game.isKeyPressed(65568))
				&& (state != 2 || Game.activeArea == null) && (state != 3 || Game.findActor(linkedId) == null || Game.findActor(linkedId).dying)) {
			// In state 3 linkedId is the actor being watched, so it is not armed.
			if (linkedId != -1 && state != 3) {
				armTrigger(Game.findActor(linkedId));
			}
			if (linkedId2 != -1) {
				armTrigger(Game.findActor(linkedId2));
			}
			if (linkedId3 != -1) {
				armTrigger(Game.findActor(linkedId3));
			}
			// Mode 0 linkers fire once; other modes keep firing while the conditions hold.
			if (triggerMode == 0) {
				Game.removeActor(this);
			}
		}
	}

	// Update an effect held by the player
	private void releaseHeld() {
		// Runs on the prompt or effect held by the player: most states vanish at the end of their
		// animation, some follow the player while they play, and state 19 picks a frame from the
		// player's state, alternating every tick, until the player reaches state 15.
		switch (state) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 29:
				if (isAnimDone()) {
					// Clears the boxes of whatever the player currently holds and drops the
					// player's reference.
					Game.player.heldActor.clearBounds();
					Game.player.heldActor = null;
				}
				break;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 20:
				fixedX = Game.player.fixedX;
				fixedY = Game.player.fixedY;
				if (isAnimDone()) {
					Game.player.heldActor.clearBounds();
					Game.player.heldActor = null;
				}
				break;
			case 19:
				fixedX = Game.player.fixedX;
				fixedY = Game.player.fixedY;
				if (Game.player.state == 9) {
					if (Game.tick % 2 == 0) {
						frame = 1;
						break;
					}
					frame = 2;
					break;
				}
				if (Game.player.state == 10) {
					if (Game.tick % 2 == 0) {
						frame = 2;
						break;
					}
					frame = 3;
					break;
				}
				if (Game.player.state != 11 && Game.player.state != 12) {
					if (Game.player.state == 15) {
						Game.player.heldActor.clearBounds();
						Game.player.heldActor = null;
						break;
					}
					if (Game.tick % 2 == 0) {
						frame = 1;
						break;
					}
					frame = 0;
					break;
				}
				if (Game.tick % 2 == 0) {
					frame = 3;
					break;
				}
				frame = 4;
				break;
			default:
				break;
		}
	}

	private void placeOffscreen() {
		// Puts the actor 60 pixels past the 320-pixel screen edge on its own side of the player,
		// ready for a charge.
		if (fixedX > Game.player.fixedX) {
			fixedX = Game.cameraX + 320 + 60;
		} else {
			fixedX = Game.cameraX - 60;
		}
	}

	// Monster logic
	private void tickMonsterAi() {
		// Logic for type 13 in its first form, including the ally at rank 0. Actors above the top
		// of the map are removed.
		if (fixedY < 0) {
			Game.removeActor(this);
		} else {
			if (!isChild) {
				// Scripted events fire when health drops below a percentage of maxHealth: variant,
				// spawnParam and timerParam for the three links. With maxHealth 1000 and variant
				// 50, linkedId's event starts once health falls below 500; clearing the link makes
				// each fire once, and returning skips the rest of the tick.
				if (linkedId != -1 && health < maxHealth * variant / 100) {
					fixedZ = 0;
					Game.prepareEvent();
					Game.startEvent(linkedId);
					linkedId = -1;
					return;
				}
				if (linkedId2 != -1 && health < maxHealth * spawnParam / 100) {
					fixedZ = 0;
					Game.prepareEvent();
					Game.startEvent(linkedId2);
					linkedId2 = -1;
					return;
				}
				if (linkedId3 != -1 && health < maxHealth * timerParam / 100) {
					fixedZ = 0;
					Game.prepareEvent();
					Game.startEvent(linkedId3);
					linkedId3 = -1;
					return;
				}
			}
			boolean onScreen = isOnScreen();
			// Enemies face the player while idle or walking; the ally keeps its own facing.
			if (rank != 0 && (state == 0 || state == 1 || state == 3)) {
				this.facingLeft = Game.player.fixedX < fixedX;
			}
			// A hit emitter follows the actor until index 4 of its row reports 0.
			if (emitterId >= 0) {
				if (Game.emitters[emitterId][4] == 0) {
					emitterId = -1;
				} else {
					Game.moveEmitter(emitterId, posX, posY);
				}
			}
			boolean active;
			switch (state) {
				case 0:
					resetVelocity();
					if (Game.flashActive == 0) {
						actionTimer--;
						// Ally: each decision rolls 0 to 100. In a fight with enemies left and the
						// ally on screen, rolls below 30 attack: under 7 state 13, under 21 state
						// 14, 26 or 27 state 17, 28 or 29 state 23 (both become 15 while the
						// player is in 30 or 59), otherwise 15; the first attack is always 23.
						// Rolls of 31 or 32 idle, and the rest walk to slot 1 beside the player.
						if (rank == 0) {
							if (actionTimer <= 0) {
								// A zero target y means no slot was set yet, so the ally starts
								// from right slot 1.
								if (targetY == 0) {
									setTarget(rightTargetsTable[1][0], rightTargetsTable[1][1]);
								}
								int roll = Game.random(0, 100);
								if (Game.activeArea != null && !enemiesCleared && roll < 30 && onScreen) {
									if (!introPlayed) {
										setState(23);
										introPlayed = true;
									} else if (roll < 7) {
										setState(13);
									} else if (roll < 21) {
										setState(14);
									} else if (roll >= 26) {
										if (roll < 28) {
											if (Game.player.state != 30 && Game.player.state != 59) {
												setState(17);
											} else {
												setState(15);
											}
										} else if (Game.player.state != 30 && Game.player.state != 59) {
											setState(23);
										} else {
											setState(15);
										}
									} else {
										setState(15);
									}
									if (state == 13 || state == 14 || state == 15) {
										// Turn toward a side that still has enemies
										boolean foundLeft = !this.facingLeft;
										// foundLeft and foundRight start true for the side the
										// ally does not face, so only the faced side is tested for
										// enemies.
										boolean foundRight = this.facingLeft;
										for (int i = 0; i < Game.actorCount; i++) {
											Actor actor = Game.actors[i];
											if (actor != null && Game.isEnemy(actor) && (actor.flags & 0x10) != 0) {
												if (this.facingLeft && actor.fixedX < fixedX) {
													foundLeft = true;
													break;
												}
												if (!this.facingLeft && actor.fixedX > fixedX) {
													foundRight = true;
													break;
												}
											}
										}
										if (!foundLeft) {
											this.facingLeft = false;
										}
										if (!foundRight) {
											this.facingLeft = true;
										}
									} else if (state == 23) {
										// Screen-wide moves are played from the view centre.
										fixedX = Game.cameraX + 160;
										fixedY = Game.cameraY + 160;
									} else if (state == 17) {
										fixedX = Game.cameraX + 160;
										fixedY = Game.cameraY + 180;
									}
									decision = 10;
									active = true;
									break;
								}
								if (roll > 30 && roll < 33) {
									setState(1);
									decision = 1;
									active = true;
									break;
								}
								// Outside fights the ally stays behind the player, on the side
								// opposite its facing; inside a fight it stands in front. It keeps
								// still when already at that slot and on screen.
								if (Game.activeArea == null) {
									if (Game.player.facingLeft) {
										if (targetX == rightTargetsTable[1][0] && targetY == rightTargetsTable[1][1] && onScreen) {
											active = true;
											break;
										}
										setState(3);
										setTarget(rightTargetsTable[1][0], rightTargetsTable[1][1]);
										decision = 20;
										active = true;
										break;
									}
									if (targetX == leftTargetsTable[1][0] && targetY == leftTargetsTable[1][1] && onScreen) {
										active = true;
										break;
									}
									setState(3);
									setTarget(leftTargetsTable[1][0], leftTargetsTable[1][1]);
									decision = 20;
									active = true;
									break;
								}
								if (Game.player.facingLeft) {
									if (targetX == leftTargetsTable[1][0] && targetY == leftTargetsTable[1][1] && onScreen) {
										active = true;
										break;
									}
									setState(3);
									setTarget(leftTargetsTable[1][0], leftTargetsTable[1][1]);
									decision = 20;
									active = true;
									break;
								}
								if (targetX != rightTargetsTable[1][0] || targetY != rightTargetsTable[1][1] || !onScreen) {
									setState(3);
									setTarget(rightTargetsTable[1][0], rightTargetsTable[1][1]);
									decision = 20;
									active = true;
									break;
								}
							}
						} else if (actionTimer <= 0 || !engaged) {
							// An enemy that is not engaged first walks in; once on screen it
							// becomes engaged and later decisions may attack.
							if (!engaged) {
								if (onScreen) {
									setState(3);
									decision = 1;
									chooseTarget(false);
								} else {
									setState(3);
									decision = 1;
								}
							} else {
								boolean attacked;
								// decision 10 means the last choice was an attack, so this one
								// moves.
								if (decision != 10) {
									int roll = Game.random(0, 100);
									// Slot 1 is level with the player at the nearest column, so
									// arriving there always attacks.
									if (moveChoice == 1) {
										if (Game.tick % 2 == 0) {
											setState(14);
										} else {
											setState(13);
										}
										decision = 10;
										attacked = true;
									} else if (aggression == 1 && roll < 60) {
										if (Game.tick % 2 == 0) {
											setState(14);
										} else {
											setState(13);
										}
										decision = 10;
										attacked = true;
									} else if (aggression != 2 && aggression != 3 || roll >= 70) {
										attacked = false;
									} else {
										// Rank 2 below 30% health uses its teleport trick, then
										// trickTimer counts past 100 ticks before it can repeat.
										if (rank == 2 && health < maxHealth * 30 / 100 && trickTimer == 0) {
											setState(17);
											fixedX = Game.cameraX + 160;
											fixedY = Game.cameraY + 180;
											trickTimer = 1;
										} else {
											setState(15);
											decision = 10;
										}
										attacked = true;
									}
								} else {
									attacked = false;
								}
								if (!attacked) {
									if (Game.random(0, 100) < 50) {
										setState(3);
										decision = 1;
										chooseTarget(false);
									} else {
										setState(3);
										decision = 1;
										chooseTarget(true);
									}
								}
							}
							engaged = onScreen;
							active = true;
							break;
						}
					}
					active = true;
					break;
				case 1:
					resetVelocity();
					if (isAnimDone()) {
						setState(0);
						active = true;
						break;
					}
					active = true;
					break;
				case 3:
					if (rank == 0) {
						// The ally runs faster (6144) while off screen to catch up.
						this.facingLeft = posX >= targetX;
						if (!onScreen) {
							moveAndCollide(6144, false, false);
						} else {
							moveAndCollide(2048, false, false);
						}
						if (moveTowards(targetX, targetY)) {
							setState(0);
							actionTimer = 5;
							active = true;
							break;
						}
						active = true;
						break;
					}
					// Without engagement the target is 20 pixels inside a screen edge, the right
					// edge when facing left, at the current height.
					if (!engaged) {
						if (this.facingLeft) {
							targetX = Game.cameraX + 320 - 20 << 8;
						} else {
							targetX = Game.cameraX + 20 << 8;
						}
						targetY = posY;
					}
					moveAndCollide(1792, false, false);
					// A -1 coordinate comes from a blocked slot and ends the walk at once.
					if (decision == 1 && (moveTowards(targetX, targetY) || targetX == -1 || targetY == -1)) {
						if (Game.tick % 100 < 10) {
							setState(1);
						} else {
							setState(0);
						}
						actionTimer = Game.random(15, 15);
						active = true;
						break;
					}
					active = true;
					break;
				case 5:
					resetVelocity();
					// While the player is in state 11, or in state 10 past frame 2, a living hit
					// enemy makes the player show held effect 29 80 pixels above it, unless the
					// player already holds one.
					if (health > 0 && (Game.player.state == 10 && Game.player.frame > 2 || Game.player.state == 11)) {
						Game.player.spawnHeld(29, fixedX, fixedY - 80);
					}
					if (isAnimDone()) {
						if (health <= 0) {
							setState(11);
							active = false;
							break;
						}
						setState(0);
						active = false;
						break;
					}
					active = false;
					break;
				case 6:
				case 7:
				case 8:
					resetVelocity();
					// Launch states: 7 turns into 6 once falling, and landing at fixedZ 0 or below
					// leads to 9.
					if (state == 7 && velZ < 0) {
						setState(6);
					}
					if (fixedZ <= 0) {
						setState(9);
						active = true;
						break;
					}
					active = true;
					break;
				case 9:
					// On the ground, zero health goes to the death state 11 and otherwise to 10
					// and a counter-attack.
					if (health <= 0) {
						setState(11);
						active = false;
						break;
					}
					if (isAnimDone()) {
						setState(10);
						active = false;
						break;
					}
					active = false;
					break;
				case 10:
					if (isAnimDone()) {
						this.facingLeft = Game.player.fixedX < fixedX;
						if (Game.tick % 3 == 0) {
							setState(13);
							active = false;
							break;
						}
						if (Game.tick % 3 == 1) {
							setState(14);
							active = false;
							break;
						}
						if (Game.tick % 3 == 2) {
							setState(15);
							active = false;
							break;
						}
					}
					active = false;
					break;
				case 11:
					velY = 0;
					velX = 0;
					if (isAnimDone()) {
						// On death the minions this actor spawned (child type 13) go with it.
						for (int i = 0; i < Game.actorCount; i++) {
							Actor actor = Game.actors[i];
							if (actor != null && actor.isChild && actor.type == 13) {
								Game.removeActor(actor);
							}
						}
						velY = 0;
						velX = 0;
						setState(12);
						// actionTimer now counts the blink before removal.
						actionTimer = 10;
						if (!isChild && (Game.achievements & 0x10000) == 0) {
							Game.achievements |= 0x10000;
							Game.unlockAchievement(16);
						}
						onEvent(1, 0, this);
					}
					return;
				case 12:
					actionTimer--;
					if (actionTimer <= 0) {
						Game.removeActor(this);
					}
					// Blinks by hiding one tick in five: as actionTimer counts 9 down to 0, values
					// 9 and 4 hide the sprite.
					if (actionTimer % 5 > 3) {
						flags |= 0x80;
						active = false;
						break;
					}
					flags &= ~0x80;
					active = false;
					break;
				case 13:
				case 14:
				case 15:
					resetVelocity();
					// A frame has a hit box only when its left and right edges differ; testing
					// subFrame 0 hits once per frame rather than on every tick.
					if (rank != 0 && attackBounds[0] != attackBounds[2] && intersects(Game.player.bounds, attackBounds)
							&& this.subFrame == 0) {
						Game.player.onEvent(0, 0, this);
					}
					if (isAnimDone()) {
						setState(0);
						if (rank == 0) {
							actionTimer = 5;
							active = false;
							break;
						}
						actionTimer = Game.random(15, 15);
						active = false;
						break;
					}
					active = false;
					break;
				case 16:
					if (isAnimDone()) {
						for (int i = 0; i < Game.actorCount; i++) {
							Actor actor = Game.actors[i];
							if (actor != null && actor.isChild && actor.type == 13) {
								Game.removeActor(actor);
							}
						}
						// Splits off two minions 20 pixels to each side, with a tenth of current
						// health and a third of the attack power.
						for (int i = 0; i < 2; i++) {
							spawnAt(13, LevelData.SPRITE_IDS[13], 0, 100);
							spawnedActor.fixedX = i == 0 ? fixedX - 20 : fixedX + 20;
							spawnedActor.posX = spawnedActor.fixedX << 8;
							spawnedActor.posY = spawnedActor.fixedY << 8;
							spawnedActor.flags &= ~0x20;
							spawnedActor.flags &= ~0x80;
							spawnedActor.flags |= 0x10;
							spawnedActor.health = spawnedActor.maxHealth = health / 10;
							spawnedActor.attackPower = attackPower / 3;
							spawnedActor.bonus = 0;
							spawnedActor.rank = 1;
						}
						setState(0);
						rageCount++;
						active = false;
						break;
					}
					active = false;
					break;
				case 17:
					resetVelocity();
					Game.flashActive = 1;
					Game.flashType = 1;
					// The flash colour comes from a table indexed by frame.
					Game.flashColor = Game.quakeColors[frame];
					if (frame >= 24 && frame <= 33) {
						spawnAt(144, 5, 18, 100);
						if (Game.tick % 2 == 0) {
							spawnEffect(10, 0, false, Game.cameraX + 80 + Game.random(0, 160),
									Game.cameraY + 60 + Game.random(0, 120), 0);
						}
					}
					// The player is held idle during the move unless already reacting to a hit.
					if (Game.player.state != 4 && Game.player.state != 5 && Game.player.state != 7) {
						Game.player.idleWait();
					}
					if (isAnimDone()) {
						Game.flashActive = 0;
						if (rank == 0) {
							setState(3);
							active = false;
							break;
						}
						setState(0);
						actionTimer = Game.random(15, 15);
						active = false;
						break;
					}
					active = false;
					break;
				case 21:
					if (isAnimDone()) {
						// Switches to the second form with its own sprite sheet.
						altMode = true;
						spriteSet = Game.sprites[30];
						setState(54);
						active = false;
						break;
					}
					active = false;
					break;
				case 23:
					resetVelocity();
					Game.flashActive = 1;
					Game.flashType = 2;
					Game.flashColor = Game.blastColors[frame];
					if (frame >= 26 && frame <= 35) {
						Game.playSound(8);
					}
					if (Game.player.state != 4 && Game.player.state != 5 && Game.player.state != 7) {
						Game.player.idleWait();
					}
					if (rank != 0 && attackBounds[0] != attackBounds[2]) {
						Game.player.onEvent(0, 0, this);
					}
					if (isAnimDone()) {
						Game.flashActive = 0;
						if (rank == 0) {
							setState(3);
							active = false;
							break;
						}
						setState(0);
						actionTimer = Game.random(15, 15);
						active = false;
						break;
					}
					active = false;
					break;
				case 24:
					if (isAnimDone()) {
						setState(0);
						actionTimer = Game.random(15, 15);
					}
					active = false;
					break;
				default:
					active = true;
					break;
			}
			// Rank 2 rage: state 16 triggers below 90%, 70% and 60% health, one per completed
			// rage, since rageCount only rises when state 16 ends. Below 20% a blast comes every
			// 200 ticks, and below 50% the form change happens once.
			if (rank == 2 && health > 0) {
				if (health < maxHealth * 60 / 100) {
					if (rageCount == 2) {
						setState(16);
					}
				} else if (health < maxHealth * 70 / 100) {
					if (rageCount == 1) {
						setState(16);
					}
				} else if (health < maxHealth * 90 / 100 && rageCount == 0) {
					setState(16);
				}
				if (health < maxHealth * 20 / 100) {
					blastTimer++;
					if (blastTimer > 200) {
						blastTimer = 0;
						setState(23);
						fixedX = Game.cameraX + 160;
						fixedY = Game.cameraY + 160;
					}
				}
				if (health < maxHealth * 30 / 100 && trickTimer != 0) {
					trickTimer++;
					if (trickTimer > 100) {
						trickTimer = 0;
					}
				}
				if (health < maxHealth * 50 / 100 && flagCount == 0) {
					setState(21);
					flagCount++;
				}
			}
			// The ally is never active, so the player's attacks never hit it.
			if (rank == 0) {
				active = false;
			}
			stillActive = active;
			// Only active enemies that are not dying can be hit this tick.
			if (state != 12 && active) {
				tryAttack(1, 0);
			}
		}
	}

	// Area damage effect
	private void tickAreaEffect() {
		// Area hit from a monster: if the owner is the ally it damages every awake enemy in its
		// box each tick; otherwise it hits the player for a fifth of current hp, reduced by
		// defense in onEvent.
		updateBounds();
		if (owner.rank == 0) {
			for (int i = 0; i < Game.actorCount; i++) {
				Actor actor = Game.actors[i];
				if (actor != null && Game.isEnemy(actor) && (actor.flags & 0x10) != 0 && intersects(attackBounds, actor.bounds)) {
					actor.health -= Game.attack;
					actor.spawnEffect(10, 0, false, fixedX, fixedY - 30, fixedZ);
					actor.setState(5);
				}
			}
		} else if (intersects(attackBounds, Game.player.bounds)) {
			attackPower = Game.hp / 5;
			Game.player.onEvent(0, 0, this);
		}
		if (isAnimDone()) {
			Game.removeActor(this);
		}
	}

	// Alternative monster logic
	private void tickMonsterAiAlt() {
		// Logic for type 12, following tickMonsterAi without the ally branch. Rank 1 adds ranged
		// attacks (15, 16) below 90% health and a teleport (17) below 30%.
		if (fixedY < 0) {
			Game.removeActor(this);
		} else {
			if (!isChild) {
				if (linkedId != -1 && health < maxHealth * variant / 100) {
					fixedZ = 0;
					Game.prepareEvent();
					Game.startEvent(linkedId);
					linkedId = -1;
					return;
				}
				if (linkedId2 != -1 && health < maxHealth * spawnParam / 100) {
					fixedZ = 0;
					Game.prepareEvent();
					Game.startEvent(linkedId2);
					linkedId2 = -1;
					return;
				}
				if (linkedId3 != -1 && health < maxHealth * timerParam / 100) {
					fixedZ = 0;
					Game.prepareEvent();
					Game.startEvent(linkedId3);
					linkedId3 = -1;
					return;
				}
			}
			boolean onScreen = isOnScreen();
			if (state == 0 || state == 1 || state == 3) {
				facingLeft = Game.player.fixedX < fixedX;
			}
			if (emitterId >= 0) {
				if (Game.emitters[emitterId][4] == 0) {
					emitterId = -1;
				} else {
					Game.moveEmitter(emitterId, posX, posY);
				}
			}
			boolean active;
			switch (state) {
				case 0:
					resetVelocity();
					if (Game.flashActive == 0) {
						actionTimer--;
						if (actionTimer <= 0 || !engaged) {
							if (!engaged) {
								if (onScreen) {
									setState(3);
									decision = 1;
									chooseTarget(false);
								} else {
									setState(3);
									decision = 1;
								}
							} else {
								boolean attacked;
								if (decision != 10) {
									int roll = Game.random(0, 100);
									// Reaching slot 1 attacks at once.
									if (moveChoice == 1) {
										if (Game.tick % 2 == 0) {
											setState(13);
										} else {
											setState(14);
										}
										decision = 10;
										attacked = true;
									} else if (aggression == 1 && roll < 60) {
										if (Game.tick % 2 == 0) {
											setState(13);
										} else {
											setState(14);
										}
										decision = 10;
										attacked = true;
									} else if ((aggression == 2 || aggression == 3) && roll < 80 && rank == 1
											&& health < maxHealth * 90 / 100) {
										if (Game.tick % 3 == 0) {
											setState(15);
										} else {
											setState(16);
										}
										decision = 10;
										attacked = true;
									} else {
										attacked = false;
									}
								} else {
									attacked = false;
								}
								if (!attacked) {
									if (rank == 1 && health < maxHealth * 30 / 100) {
										setState(17);
										decision = 1;
									} else if (Game.random(0, 100) < 50) {
										setState(3);
										decision = 1;
										chooseTarget(false);
									} else {
										setState(3);
										decision = 1;
										chooseTarget(true);
									}
								}
							}
							engaged = onScreen;
							active = true;
							break;
						}
					}
					active = true;
					break;
				case 1:
					resetVelocity();
					if (isAnimDone()) {
						setState(0);
						active = true;
						break;
					}
					active = true;
					break;
				case 3:
					if (!engaged) {
						if (facingLeft) {
							targetX = Game.cameraX + 320 - 20 << 8;
						} else {
							targetX = Game.cameraX + 20 << 8;
						}
						targetY = posY;
					}
					moveAndCollide(1536, false, false);
					if (decision == 1 && (moveTowards(targetX, targetY) || targetX == -1 || targetY == -1)) {
						setState(0);
						// actionTimer 0 makes the next idle tick decide again.
						actionTimer = 0;
						active = true;
						break;
					}
					active = true;
					break;
				case 5:
					resetVelocity();
					if (health > 0 && (Game.player.state == 10 && Game.player.frame > 2 || Game.player.state == 11)) {
						Game.player.spawnHeld(29, fixedX, fixedY - 80);
					}
					if (isAnimDone()) {
						if (health <= 0) {
							setState(11);
							active = false;
							break;
						}
						setState(0);
						active = false;
						break;
					}
					active = false;
					break;
				case 6:
				case 7:
				case 8:
					resetVelocity();
					if (state == 7 && velZ < 0) {
						setState(6);
					}
					if (fixedZ <= 0) {
						setState(9);
						active = true;
						break;
					}
					active = true;
					break;
				case 9:
					if (health <= 0) {
						setState(11);
						active = false;
						break;
					}
					if (isAnimDone()) {
						setState(10);
						active = false;
						break;
					}
					active = false;
					break;
				case 10:
					if (isAnimDone()) {
						facingLeft = Game.player.fixedX < fixedX;
						setState(14);
						active = false;
						break;
					}
					active = false;
					break;
				case 11:
					velY = 0;
					velX = 0;
					if (isAnimDone()) {
						velY = 0;
						velX = 0;
						setState(12);
						actionTimer = 10;
						if ((Game.achievements & 0x4000) == 0) {
							Game.achievements |= 0x4000;
							Game.unlockAchievement(14);
						}
						onEvent(1, 0, this);
					}
					return;
				case 12:
					actionTimer--;
					if (actionTimer <= 0) {
						Game.removeActor(this);
					}
					if (actionTimer % 5 > 3) {
						flags |= 0x80;
						active = false;
						break;
					}
					flags &= ~0x80;
					active = false;
					break;
				case 13:
				case 14:
					resetVelocity();
					if (attackBounds[0] != attackBounds[2] && intersects(Game.player.bounds, attackBounds) && subFrame == 0) {
						Game.player.onEvent(0, 0, this);
					}
					if (isAnimDone()) {
						setState(0);
						actionTimer = Game.random(15, 15);
						active = false;
						break;
					}
					active = false;
					break;
				case 15:
					resetVelocity();
					// On frame 3 the attacker jumps onto the player's position.
					if (frame == 3) {
						fixedX = Game.player.fixedX;
						fixedY = Game.player.fixedY;
					}
					if (attackBounds[0] != attackBounds[2] && intersects(Game.player.bounds, attackBounds) && subFrame == 0) {
						Game.player.onEvent(0, 1, this);
					}
					if (isAnimDone()) {
						setState(0);
						chooseTarget(true);
						actionTimer = 0;
						active = true;
						break;
					}
					active = true;
					break;
				case 16:
					resetVelocity();
					if (attackBounds[0] != attackBounds[2]) {
						// A projectile spawns on every tick the frame has a hit box.
						spawnAt(145, LevelData.SPRITE_IDS[12], 19, 100);
					}
					if (isAnimDone()) {
						setState(0);
						actionTimer = Game.random(15, 15);
						active = false;
						break;
					}
					active = false;
					break;
				case 17:
					resetVelocity();
					// Mid-teleport it reappears at slot 1 behind the player, facing the same way
					// as the player.
					if (frame == 4 && subFrame == 1) {
						if (Game.player.facingLeft) {
							fixedX = rightTargetsTable[1][0] >> 8;
							fixedY = rightTargetsTable[1][1] >> 8;
							facingLeft = Game.player.facingLeft;
						} else {
							fixedX = leftTargetsTable[1][0] >> 8;
							fixedY = leftTargetsTable[1][1] >> 8;
							facingLeft = Game.player.facingLeft;
						}
					}
					if (isAnimDone()) {
						// The roll picks attack 14, 15 or 16 to follow the teleport.
						int roll = Game.random(0, 3);
						if (roll == 0) {
							setState(14);
							active = false;
							break;
						}
						if (roll == 1) {
							setState(15);
							active = false;
							break;
						}
						if (roll == 2) {
							setState(16);
						}
					}
					active = false;
					break;
				default:
					active = true;
					break;
			}
			stillActive = active;
			if (state != 12 && active) {
				tryAttack(1, 0);
			}
		}
	}

	// Boss logic
	private void tickBossAi() {
		// Logic for type 14, driving the shared boss parts. A boss above the top of the map is
		// removed together with its parts.
		if (fixedY < 0) {
			Game.removeActor(bossPartA);
			Game.removeActor(bossPartB);
			Game.removeActor(bossPartC);
			bossPartA = null;
			bossPartB = null;
			bossPartC = null;
			Game.removeActor(this);
		} else {
			if (!isChild) {
				if (linkedId != -1 && health < maxHealth * variant / 100) {
					fixedZ = 0;
					Game.prepareEvent();
					Game.startEvent(linkedId);
					linkedId = -1;
					return;
				}
				if (linkedId2 != -1 && health < maxHealth * spawnParam / 100) {
					fixedZ = 0;
					Game.prepareEvent();
					Game.startEvent(linkedId2);
					linkedId2 = -1;
					return;
				}
				if (linkedId3 != -1 && health < maxHealth * timerParam / 100) {
					fixedZ = 0;
					Game.prepareEvent();
					Game.startEvent(linkedId3);
					linkedId3 = -1;
					return;
				}
			}
			boolean onScreen = isOnScreen();
			if (state == 0 || state == 1 || state == 3 || state == 15) {
				facingLeft = Game.player.fixedX < fixedX;
			}
			if (emitterId >= 0) {
				if (Game.emitters[emitterId][4] == 0) {
					emitterId = -1;
				} else {
					Game.moveEmitter(emitterId, posX, posY);
				}
			}
			boolean active;
			// Cases leave through break done with active already set, through break moving for
			// active = true, or by falling out of the switch for active = false.
			done: {
				moving: {
					switch (state) {
						case 0:
							resetVelocity();
							if (Game.flashActive == 0) {
								actionTimer--;
								if (actionTimer <= 0 || !engaged) {
									if (!engaged) {
										if (onScreen) {
											setState(3);
											decision = 1;
											chooseTarget(false);
										} else {
											setState(3);
											decision = 1;
										}
									} else {
										boolean attacked;
										if (decision != 10) {
											int roll = Game.random(0, 100);
											if (moveChoice == 1) {
												if (Game.tick % 2 == 0) {
													setState(13);
												} else {
													setState(14);
												}
												decision = 10;
												attacked = true;
											} else if (aggression == 1 && roll < 70) {
												if (Game.tick % 2 == 0) {
													setState(13);
												} else {
													setState(14);
												}
												decision = 10;
												attacked = true;
											} else if ((aggression == 2 || aggression == 3) && roll < 80) {
												setState(15);
												decision = 10;
												attacked = true;
											} else {
												attacked = false;
											}
										} else {
											attacked = false;
										}
										if (!attacked) {
											if (Game.random(0, 100) < 50) {
												setState(3);
												decision = 1;
												chooseTarget(false);
											} else {
												setState(3);
												decision = 1;
												chooseTarget(true);
											}
										}
									}
									engaged = onScreen;
									active = true;
									break done;
								}
							}
							break moving;
						case 1:
							resetVelocity();
							if (isAnimDone()) {
								setState(0);
								active = true;
								break done;
							}
							break moving;
						case 3:
							if (!engaged) {
								if (facingLeft) {
									targetX = Game.cameraX + 320 - 20 << 8;
								} else {
									targetX = Game.cameraX + 20 << 8;
								}
								targetY = posY;
							}
							moveAndCollide(1792, false, false);
							if (decision == 1 && (moveTowards(targetX, targetY) || targetX == -1 || targetY == -1)) {
								setState(0);
								// Bosses wait a random 5 to 25 ticks before deciding again.
								actionTimer = Game.random(5, 25);
								active = true;
								break done;
							}
							break moving;
						case 5:
							resetVelocity();
							if (health > 0 && (Game.player.state == 10 && Game.player.frame > 2 || Game.player.state == 11)) {
								Game.player.spawnHeld(29, fixedX, fixedY - 80);
							}
							if (isAnimDone()) {
								if (health <= 0) {
									setState(11);
									active = false;
									break done;
								}
								setState(0);
								active = false;
								break done;
							}
							break;
						case 6:
						case 7:
						case 8:
							resetVelocity();
							// Being knocked sends all three parts to their resting state 24.
							bossPartA.setState(24);
							bossPartB.setState(24);
							bossPartC.setState(24);
							if (state == 7 && velZ < 0) {
								setState(6);
							}
							if (fixedZ <= 0) {
								setState(9);
								active = true;
								break done;
							}
							break moving;
						case 9:
							bossPartA.setState(24);
							bossPartB.setState(24);
							bossPartC.setState(24);
							if (health <= 0) {
								setState(11);
								active = false;
								break done;
							}
							if (isAnimDone()) {
								setState(10);
								active = false;
								break done;
							}
							break;
						case 10:
							// Recovering re-centres the parts on the boss.
							resetBossParts();
							if (isAnimDone()) {
								facingLeft = Game.player.fixedX < fixedX;
								if (Game.tick % 3 == 0) {
									setState(14);
									active = false;
									break done;
								}
								if (Game.tick % 3 == 1) {
									setState(15);
									active = false;
									break done;
								}
								if (Game.tick % 3 == 2) {
									// Rank 1 bosses replace one of the three counter-attacks with
									// the trap state 18.
									if (rank == 1) {
										setState(18);
										active = false;
										break done;
									}
									setState(14);
									active = false;
									break done;
								}
							}
							break;
						case 11:
							velY = 0;
							velX = 0;
							if (isAnimDone()) {
								velY = 0;
								velX = 0;
								for (int i = 0; i < Game.actorCount; i++) {
									Actor actor = Game.actors[i];
									// Defeat removes the minions (child type 11) it summoned.
									if (actor != null && actor.isChild && actor.type == 11) {
										Game.removeActor(actor);
									}
								}
								setState(12);
								actionTimer = 10;
								if ((Game.achievements & 0x8000) == 0) {
									Game.achievements |= 0x8000;
									Game.unlockAchievement(15);
								}
								onEvent(1, 0, this);
							}
							return;
						case 12:
							actionTimer--;
							if (actionTimer <= 0) {
								Game.removeActor(bossPartA);
								Game.removeActor(bossPartB);
								Game.removeActor(bossPartC);
								bossPartA = null;
								bossPartB = null;
								bossPartC = null;
								Game.removeActor(this);
							}
							if (actionTimer % 5 > 3) {
								flags |= 0x80;
								active = false;
								break done;
							}
							flags &= ~0x80;
							active = false;
							break done;
						case 13:
						case 14:
							resetVelocity();
							if (attackBounds[0] != attackBounds[2] && intersects(Game.player.bounds, attackBounds) && this.subFrame == 0) {
								Game.player.onEvent(0, 0, this);
							}
							if (isAnimDone()) {
								setState(0);
								actionTimer = Game.random(5, 25);
								active = false;
								break done;
							}
							break;
						case 15:
							resetVelocity();
							// Throw: the parts rise 5 pixels on frame 2 and launch on frames 4, 5
							// and 6; the state ends once all three rest in state 24 after their
							// strike.
							if (frame == 2) {
								bossPartA.fixedY -= 5;
								bossPartB.fixedY -= 5;
								bossPartC.fixedY -= 5;
							}
							if (frame == 4) {
								bossPartA.launchToward();
							}
							if (frame == 5) {
								bossPartB.launchToward();
							}
							if (frame == 6) {
								bossPartC.launchToward();
							}
							if (bossPartA.state == 24 && bossPartB.state == 24 && bossPartC.state == 24) {
								setState(0);
								resetBossParts();
								actionTimer = 25;
								active = false;
								break done;
							}
							break;
						case 16:
							resetVelocity();
							if (isAnimDone()) {
								setState(0);
								actionTimer = 25;
								// Summons two type 11 minions 60 pixels in front, with row 3 stats
								// at the player level.
								if (Game.sprites[20] != null) {
									for (int i = 0; i < 2; i++) {
										spawnAt(11, LevelData.SPRITE_IDS[11], 0, 100);
										spawnedActor.fixedY = fixedY;
										spawnedActor.fixedX = facingLeft ? fixedX - 60 : fixedX + 60;
										spawnedActor.posX = spawnedActor.fixedX << 8;
										spawnedActor.posY = spawnedActor.fixedY << 8;
										spawnedActor.flags &= ~0x20;
										spawnedActor.flags &= ~0x80;
										spawnedActor.flags |= 0x10;
										spawnedActor.health = spawnedActor.maxHealth = Game.enemyStats[3][0][Game.playerLevel];
										spawnedActor.attackPower = Game.enemyStats[3][2][Game.playerLevel];
										spawnedActor.bonus = Game.enemyStats[3][1][Game.playerLevel];
									}
								}
							}
							break;
						case 17:
							resetVelocity();
							// Screen-wide attack from the view centre: frames 7 and 8 reset the
							// pulse ring and frame 9 hits the player wherever they stand.
							fixedX = Game.cameraX + 160;
							fixedY = Game.cameraY + 160;
							bossPartA.setState(24);
							bossPartB.setState(24);
							bossPartC.setState(24);
							Game.flashActive = 1;
							Game.flashType = 3;
							Game.flashColor = 2781234;
							if (Game.player.state != 4 && Game.player.state != 5 && Game.player.state != 7) {
								Game.player.idleWait();
							}
							if (frame == 7) {
								pulseSize = 50;
							}
							if (frame == 8) {
								pulseSize = 50;
							}
							if (frame == 9) {
								Game.player.onEvent(0, 0, this);
							}
							if (isAnimDone()) {
								Game.flashActive = 0;
								setState(0);
								actionTimer = 25;
								active = false;
								break done;
							}
							break;
						case 18:
							resetVelocity();
							if (frame == 7) {
								// On frame 7 a trap (type 153) appears under the player.
								spawnAt(153, 3, 27, 100);
								spawnedActor.fixedX = Game.player.fixedX;
								spawnedActor.fixedY = Game.player.fixedY;
								spawnedActor.posX = spawnedActor.fixedX << 8;
								spawnedActor.posY = spawnedActor.fixedY << 8;
								spawnedActor.flags &= ~0x20;
								spawnedActor.flags &= ~0x80;
								spawnedActor.flags |= 0x10;
							}
							if (isAnimDone()) {
								setState(0);
								actionTimer = 25;
							}
							break;
						default:
							break moving;
					}
					active = false;
					break done;
				}
				active = true;
			}
			// Rank 1 rage: state 16 summons minions below 90%, 70% and 60% health, counted as soon
			// as it starts. Below 50% it places a trap every 100 ticks outside state 17, and below
			// 20% it uses the screen attack every 150 ticks outside state 18.
			if (rank == 1 && health > 0) {
				if (health < maxHealth * 60 / 100) {
					if (rageCount == 2) {
						setState(16);
						rageCount++;
					}
				} else if (health < maxHealth * 70 / 100) {
					if (rageCount == 1) {
						setState(16);
						rageCount++;
					}
				} else if (health < maxHealth * 90 / 100 && rageCount == 0) {
					setState(16);
					rageCount++;
				}
				if (health < maxHealth * 50 / 100 && state != 17) {
					flagCount++;
					if (flagCount > 100) {
						setState(18);
						flagCount = 0;
					}
				}
				if (health < maxHealth * 20 / 100 && state != 18) {
					trickTimer++;
					if (trickTimer > 150) {
						setState(17);
						trickTimer = 0;
					}
				}
			}
			stillActive = active;
			if (state != 12 && active) {
				tryAttack(1, 0);
			}
		}
	}

	// Orbiting part of the boss
	private void tickBossPart() {
		// States: 19 appears, 20 orbits or rides the owner, 22 flies to the target, 23 strikes,
		// and 24 rests and hides after its animation.
		switch (state) {
			case 19:
				resetVelocity();
				if (isAnimDone()) {
					setState(20);
				}
				break;
			case 20:
				flags &= ~0x80;
				if (launched) {
					// An orbiting part turns 5 degrees per tick and moves along its heading at
					// speed 512, plus the owner's velocity so the orbit follows the boss.
					angle += 5;
					moveAndCollide(512, false, false);
					velX += owner.velX;
					velY += owner.velY;
				} else {
					fixedX = owner.fixedX;
					fixedY = owner.fixedY - 15;
				}
				// Part A releases B after 120 degrees and C after 240, spacing them a third of a
				// turn apart.
				if (angle > 120 && this == bossPartA) {
					bossPartB.launched = true;
				}
				if (angle > 240 && this == bossPartA) {
					bossPartC.launched = true;
				}
				break;
			case 22:
				{
					moveTowards(targetX, targetY);
					if (isAnimDone()) {
						setState(23);
					}
					break;
				}
			case 23:
				resetVelocity();
				if (attackBounds[0] != attackBounds[2] && intersects(Game.player.bounds, attackBounds) && subFrame == 0) {
					Game.player.onEvent(0, 0, this);
				}
				if (isAnimDone()) {
					setState(24);
				}
				break;
			case 24:
				resetVelocity();
				if (isAnimDone()) {
					flags |= 0x80;
				}
				break;
			default:
				break;
		}
	}

	private static void resetBossParts() {
		// Puts all three parts back on the boss, 15 pixels above its origin, with only part A
		// orbiting.
		bossPartA.setState(20);
		bossPartB.setState(20);
		bossPartC.setState(20);
		bossPartA.fixedX = bossPartA.owner.fixedX;
		bossPartB.fixedX = bossPartB.owner.fixedX;
		bossPartC.fixedX = bossPartC.owner.fixedX;
		bossPartA.fixedY = bossPartA.owner.fixedY - 15;
		bossPartB.fixedY = bossPartB.owner.fixedY - 15;
		bossPartC.fixedY = bossPartC.owner.fixedY - 15;
		bossPartA.angle = 0;
		bossPartB.angle = 0;
		bossPartC.angle = 0;
		bossPartA.facingLeft = false;
		bossPartB.facingLeft = false;
		bossPartC.facingLeft = false;
		bossPartA.launched = true;
		bossPartB.launched = false;
		bossPartC.launched = false;
	}

	// Throw this boss part at the player
	private void launchToward() {
		// Aims at a point 10 pixels (2560 in 24.8) below the player and sets speed to the distance
		// divided by the flight state's frame count; moveTowards snaps the part onto the target
		// once it is within that speed plus a random margin.
		int distance = approxDistance(Game.player.posX - (fixedX << 8), Game.player.posY - (fixedY << 8));
		targetX = Game.player.posX;
		targetY = Game.player.posY;
		targetY += 2560;
		facingLeft = owner.facingLeft;
		setState(22);
		speed = distance / spriteSet.getFrameSize(state);
		moveAndCollide(speed, false, false);
	}

	private void tickProjectile() {
		// Type 151 persists through its animation and can hit repeatedly, limited by the player's
		// invulnerability; other projectiles vanish on the first touch, or after leaving the
		// screen horizontally while their owner is still active.
		if (intersects(Game.player.bounds, bounds)) {
			Game.player.onEvent(0, 0, this);
			if (type != 151) {
				Game.removeActor(this);
				return;
			}
		}
		if (type == 151 && isAnimDone()) {
			Game.removeActor(this);
		}
		if (type != 151 && (fixedX > Game.cameraX + 320 || fixedX < Game.cameraX) && owner.isActive()) {
			Game.removeActor(this);
		}
	}

	private void tickFlyer() {
		// Flyer: state 18 winds up, 19 flies 5 pixels per tick until it touches the player or
		// leaves the screen, and 20 strikes with its hit box and then disappears.
		switch (state) {
			case 18:
				velX = 0;
				if (isAnimDone()) {
					setState(19);
				}
				break;
			case 19:
				velX = facingLeft ? -1280 : 1280;
				if (intersects(Game.player.bounds, bounds)) {
					setState(20);
				}
				// It is only removed off screen while its owner is active.
				if (fixedX <= Game.cameraX + 320 && fixedX >= Game.cameraX || !owner.isActive()) {
					break;
				}
				Game.removeActor(this);
				break;
			case 20:
				velX = 0;
				if (intersects(Game.player.bounds, attackBounds)) {
					Game.player.onEvent(0, 0, this);
				}
				if (isAnimDone()) {
					Game.removeActor(this);
				}
				break;
			default:
				break;
		}
	}

	private void tickTimedEffect() {
		// Trap: while it overlaps the player during state 27 it holds the player in state 56 and
		// lifts them 10 pixels per frame. If the player was still inside on the last tick it goes
		// to 28, dropping the player and hitting them with the heavy reaction each tick; otherwise
		// 29 plays out and releases them.
		boolean caught = true;
		switch (state) {
			case 27:
				if (intersects(Game.player.bounds, bounds)) {
					Game.player.resetVelocity();
					Game.player.setState(56);
					Game.player.fixedZ = frame * 10;
				} else {
					caught = false;
				}
				if (isAnimDone()) {
					if (caught) {
						setState(28);
						break;
					}
					setState(29);
				}
				break;
			case 28:
				Game.player.fixedZ = 0;
				Game.player.onEvent(0, 1, this);
				if (isAnimDone()) {
					Game.removeActor(this);
				}
				break;
			case 29:
				if (isAnimDone()) {
					Game.player.fixedZ = 0;
					Game.removeActor(this);
				}
				break;
			default:
				break;
		}
	}

	// Grid spawner: releases its children wave by wave
	private void tickSpawnerA() {
		// Grid spawner: children carry id = -group, so each release wakes (state 1) the children
		// whose id is -waveIndex. Releases happen when intervalCounter exceeds timerParam; with
		// timerParam 30 and the counter primed to 20 by setupGroups, the first release comes on
		// the 12th tick after waking and later ones every 31 ticks.
		if (waveCount > 0) {
			if (intervalCounter > timerParam) {
				for (int j = 0; j < Game.actorCount; j++) {
					Actor actor = Game.actors[j];
					if (actor != null && actor.isChild) {
						if (actor.type == 18 && actor.id == -waveIndex) {
							actor.setState(1);
						}
						if (actor.type == 19 && actor.id == -waveIndex) {
							actor.setState(1);
						}
					}
				}
				waveIndex++;
				// Groups run up to waveLength; after the last one a wave is used up and the groups
				// restart from 0.
				if (waveIndex > waveLength) {
					waveIndex = 0;
					waveCount--;
				}
				intervalCounter = 0;
			}
			intervalCounter++;
		} else {
			// After the last wave, once another timerParam ticks pass, all its children play their
			// exit state and the spawner removes itself.
			if (intervalCounter > timerParam) {
				for (int i = 0; i < Game.actorCount; i++) {
					Actor actor = Game.actors[i];
					if (actor != null && actor.isChild && actor.owner == this) {
						actor.setState(3);
					}
				}
				Game.removeActor(this);
			}
			intervalCounter++;
		}
	}

	private void tickGridChild() {
		// Grid cell: state 1 is the strike, hurting the player for a fifth of current hp before
		// defense; states 1 and 2 return to 0, and 3 plays once and removes the cell.
		updateBounds();
		switch (state) {
			case 1:
				if (intersects(attackBounds, Game.player.bounds)) {
					attackPower = Game.hp / 5;
					Game.player.onEvent(0, 0, this);
				}
				if (isAnimDone()) {
					setState(0);
				}
				break;
			case 2:
				if (isAnimDone()) {
					setState(0);
				}
				break;
			case 3:
				if (isAnimDone()) {
					Game.removeActor(this);
				}
				break;
			default:
				break;
		}
	}

	// Lane spawner: sends crawlers in from the screen edges
	private void tickSpawnerB() {
		// Lane spawner: after its last wave it stays until no awake crawler child is left, then
		// removes itself.
		boolean found = true;
		if (waveCount <= 0) {
			int i = 0;
			while (true) {
				if (i >= Game.actorCount) {
					found = false;
					break;
				}
				Actor actor = Game.actors[i];
				if (actor != null && actor.type == 20 && actor.isChild && (actor.flags & 0x10) != 0) {
					break;
				}
				i++;
			}
			if (!found) {
				Game.removeActor(this);
			}
			return;
		}
		if (intervalCounter > timerParam) {
			// Each pattern row has one entry per lane: negative spawns a crawler 40 pixels left of
			// the screen moving right at 7 pixels per tick, positive 40 pixels right of it moving
			// left, and 0 spawns nothing; -1 and 1 use state 0, other values state 1.
			int[][] pattern = SpawnPatterns.LANE_PATTERNS[variant];
			for (int lane = 0; lane < pattern[waveIndex].length; lane++) {
				int side = pattern[waveIndex][lane];
				if (side < 0) {
					spawnChild(20, 32, side == -1 ? 0 : 1, Game.cameraX - 40, laneY[lane], -1);
					spawnedActor.velX = 1792;
				} else if (side > 0) {
					spawnChild(20, 32, side == 1 ? 0 : 1, Game.cameraX + 320 + 40, laneY[lane], -1);
					spawnedActor.velX = -1792;
				}
			}
			waveIndex++;
			if (waveIndex >= waveLength) {
				waveIndex = 0;
				waveCount--;
			}
			intervalCounter = 0;
		}
		intervalCounter++;
	}

	private void tickCrawler() {
		// Crawlers end on touching the player (dealing a fifth of hp), on being hit unless in
		// state 1, or on passing the far screen edge; state 2 plays the ending with a sound each
		// tick and removes them.
		switch (state) {
			case 0:
			case 1:
				if (intersects(bounds, Game.player.bounds)) {
					attackPower = Game.hp / 5;
					Game.player.onEvent(0, 0, this);
					setState(2);
					velX = 0;
					velY = 0;
				}
				if (intersects(bounds, Game.player.attackBounds) && state != 1) {
					spawnEffect(10, 0, Game.player.facingLeft, fixedX, fixedY - 30, fixedZ);
					setState(2);
					velX = 0;
					velY = 0;
				}
				if (velX > 0 && fixedX > Game.cameraX + 320 || velX < 0 && fixedX < Game.cameraX) {
					setState(2);
					velX = 0;
					velY = 0;
				}
				break;
			case 2:
				Game.playSound(5);
				if (isAnimDone()) {
					Game.removeActor(this);
				}
				break;
			default:
				break;
		}
	}

	// Collision result bits for a vertical line segment within the level
	private int probeColumn(Actor actor, int probeX, int topY, int bottomY) {
		// Samples tiles along a vertical segment: 0x80 when the top tile is solid, 0x40 when the
		// bottom tile is solid, and 0x20 when any tile sampled at 20-pixel steps from the top is
		// solid. moveAndCollide uses 0x80 and 0x40 to slide past corners.
		int side = 0;
		if (isSolidTile(Game.getTile(probeX / 20, topY / 20))) {
			side = 128;
		}
		// end is bottomY rounded down to a tile edge, for example 57 gives 40; with topY 35 only
		// 35 is sampled in the loop, and the bottom tile is covered by the separate end check.
		int end = bottomY / 20 * 20;
		for (; topY <= end; topY += 20) {
			if (isSolidTile(Game.getTile(probeX / 20, topY / 20))) {
				side |= 0x20;
			}
		}
		return isSolidTile(Game.getTile(probeX / 20, bottomY / 20)) ? side | 0x40 : side;
	}

	private void spawnHeld(int state, int x, int y) {
		// Shows a prompt (type 17, sprite 23) at the given point only when nothing is held, so a
		// running prompt is not rebuilt every tick.
		if (heldActor == null) {
			replaceHeld(17, 23, state, 302);
			heldActor.fixedX = x;
			heldActor.fixedY = y;
			heldActor.facingLeft = false;
		}
	}

	private void replaceHeld(int type, int spriteId, int state, int layer) {
		// The old held actor is only dropped from this reference; the new one comes from
		// spawnEntity, and spawnedActor is cleared once it is stored.
		if (heldActor != null) {
			heldActor = null;
		}
		spawnEntity(type, spriteId, state, layer);
		heldActor = spawnedActor;
		spawnedActor = null;
	}

	// Actor events: player damage (0) and enemy defeat (1)
	private void onEvent(int event, int kind, Actor sender) {
		switch (event) {
			case 0:
				// Event 0 damages this actor as the player: it is ignored in the listed states and
				// while barrierTimer runs, and limited to once per 3 ticks by hitTimer.
				if (state != 4 && state != 5 && state != 6 && state != 8 && state != 23 && state != 24 && state != 26
						&& state != 30 && state != 59 && state != 15 && state != 16 && state != 17 && state != 18
						&& state != 61 && barrierTimer <= 0) {
					boolean hit;
					if (hitTimer == 0) {
						hitTimer = 3;
						if (Game.hp > 0) {
							// Damage is attackPower minus defense, but at least 1: attack 12
							// against defense 5 costs 7 hp, attack 4 against defense 5 costs 1.
							if (sender.attackPower <= Game.defense) {
								Game.hp--;
							} else {
								Game.hp -= sender.attackPower - Game.defense;
							}
						}
						hit = true;
					} else {
						hit = false;
					}
					if (hit) {
						Game.player.health = 3;
						// Kind 1 hits and rolls of 15 or below use the heavy reaction (state 5),
						// the rest the light one (state 4).
						if (kind != 1 && Game.random(0, 100) > 15) {
							setState(4);
						} else {
							setState(5);
						}
						spawnEffect(10, 0, facingLeft, fixedX, fixedY - 30, fixedZ);
						// A hit from a type 13 attacker in states 13 to 15 starts the special mode
						// and shows the counter popup at a random x.
						if (Game.specialMode == 0 && sender.type == 13
								&& (sender.state == 13 || sender.state == 14 || sender.state == 15)) {
							Game.specialMode = 1;
							if (Game.counterPopup != null) {
								Game.counterPopup.fixedX = Game.random(0, 160) + 80;
								Game.counterPopup.fixedY = fixedY - Game.cameraY;
								Game.counterPopup.setState(Game.random(0, 3));
							}
						}
						// Any hit on the player ends the combo.
						Game.comboCount = 0;
					}
				}
				break;
			case 1:
				// Event 1 handles a defeat: experience and its popup below level 49, the area
				// count, then drops.
				if (Game.playerLevel < 49) {
					Game.experience += bonus;
					if (Game.popupCount < 5) {
						Game.popupValues[Game.popupCount] = bonus;
						Game.popupTimers[Game.popupCount] = 70;
						Game.popupTypes[Game.popupCount] = 1;
						Game.popupCount++;
					}
				}
				if (!isChild && (type != 9 || rank != 3)) {
					spawnCount--;
				}
				displayHealth = 0;
				dying = true;
				if (!Game.isBoss(this)) {
					int roll = Game.random(0, 100);
					int chance = 0;
					// Regular enemies roll once against cumulative chances in drop table row
					// variant / 10: with a row starting {10, 5}, a roll of 12 passes 10 but not 15
					// and drops item 1. A roll at or above the row's total drops nothing.
					for (int item = 0; item < 8; item++) {
						chance += Game.dropTable[variant / 10][item];
						if (roll < chance) {
							spawnAt(27, 25, item, 0);
							spawnedActor.velX = fixedX > Game.player.fixedX ? 768 : -768;
							spawnedActor.velZ = 12800;
							spawnedActor.heightLimit = 130;
							break;
						}
					}
				} else if (!isChild) {
					// Bosses drop their whole list, scattered up to 80 pixels sideways and 40
					// pixels vertically, upward when low on the map (y above 240) and downward
					// otherwise.
					for (int i = 0; i < HitTables.BOSS_DROPS[spawnSet].length; i++) {
						spawnAt(27, 25, HitTables.BOSS_DROPS[spawnSet][i], 0);
						spawnedActor.velX = 0;
						spawnedActor.velZ = 12800;
						spawnedActor.heightLimit = 130;
						spawnedActor.fixedX = Game.random(fixedX - 80, fixedX + 80);
						if (fixedY > 240) {
							spawnedActor.fixedY = Game.random(fixedY - 40, fixedY);
						} else {
							spawnedActor.fixedY = Game.random(fixedY, fixedY + 40);
						}
					}
				}
				Game.killCount++;
				break;
			default:
				break;
		}
		// A state change made during the event is applied to the boxes now.
		if (needsRefresh) {
			updateBounds();
		}
	}

	// Spawn an effect particle at the specified location
	private void spawnEffect(int spriteId, int state, boolean facingLeft, int x, int y, int height) {
		// Reuses the held effect when it already uses this sprite sheet and restarts it from frame
		// 0; the y offset subtracts half the height, as drawing does.
		if (heldActor == null || heldActor.spriteSet != Game.getSpriteSheet(spriteId)) {
			replaceHeld(150, spriteId, state, baseId - 1);
		}
		heldActor.setState(state);
		heldActor.facingLeft = facingLeft;
		heldActor.fixedX = x;
		heldActor.fixedY = y - (height >> 1);
		heldActor.flags &= ~0x20;
		heldActor.flags &= ~0x80;
		heldActor.frame = 0;
		heldActor.subFrame = 0;
		heldActor.tick = 0;
	}

	private void moveAndCollide(int speed, boolean checkHoriz, boolean checkVert) {
		// Sets this tick's velocity from the heading and speed; update adds it to the position on
		// the next tick. With collision checks on, it probes the leading edges of the current box
		// and, when only one end is blocked, nudges the actor half a speed step toward the open
		// side; if neither end is open it returns to its previous position.
		this.speed = speed;
		velX = Game.cos(angle) * speed >> 8;
		velY = Game.sin(angle) * speed >> 8;
		if (checkHoriz || checkVert) {
			short left = bounds[0];
			short top = bounds[1];
			short right = bounds[2];
			short bottom = bounds[3];
			blocked = false;
			boolean moveLeft = false;
			boolean moveRight = false;
			boolean moveUp = false;
			boolean moveDown = false;
			boolean corrected = false;
			// Diagonal headings probe both axes; exactly 0, 90, 180 and 270 probe one.
			if (angle == 180) {
				moveLeft = true;
			} else if (angle == 0) {
				moveRight = true;
			} else if (angle == 270) {
				moveUp = true;
			} else if (angle == 90) {
				moveDown = true;
			} else if (angle > 0 && angle < 90) {
				moveDown = true;
				moveRight = true;
			} else if (angle > 270) {
				moveRight = true;
				moveUp = true;
			} else if (angle > 180 && angle < 270) {
				moveUp = true;
				moveLeft = true;
			} else if (angle > 90 && angle < 180) {
				moveLeft = true;
				moveDown = true;
			}
			// Only requested axes are probed; the player's calls pass both, and every other caller
			// in this class passes neither, so only the player collides with tiles.
			if (!checkHoriz) {
				moveLeft = false;
				moveRight = false;
			}
			if (!checkVert) {
				moveUp = false;
				moveDown = false;
			}
			if (moveLeft) {
				int hit = probeColumn(this, left, top, bottom);
				if (hit != 0) {
					blocked = true;
					// Top end open: slide up; else bottom end open: slide down; both blocked: fall
					// back to the previous position below.
					if ((hit & 0x80) == 0) {
						placeAtAngle(270);
						corrected = true;
					} else if ((hit & 0x40) == 0) {
						placeAtAngle(90);
						corrected = true;
					}
				}
			}
			if (moveRight) {
				int hit = probeColumn(this, right, top, bottom);
				if (hit != 0) {
					blocked = true;
					if ((hit & 0x80) == 0) {
						placeAtAngle(270);
						corrected = true;
					} else if ((hit & 0x40) == 0) {
						placeAtAngle(90);
						corrected = true;
					}
				}
			}
			if (moveUp) {
				int hit = probeRow(this, left, top, right);
				if (hit != 0) {
					blocked = true;
					if ((hit & 0x80) == 0) {
						placeAtAngle(180);
						corrected = true;
					} else if ((hit & 0x40) == 0) {
						placeAtAngle(0);
						corrected = true;
					}
				}
			}
			if (moveDown) {
				int hit = probeRow(this, left, bottom, right);
				if (hit != 0) {
					blocked = true;
					if ((hit & 0x80) == 0) {
						placeAtAngle(180);
						corrected = true;
					} else if ((hit & 0x40) == 0) {
						placeAtAngle(0);
						corrected = true;
					}
				}
			}
			if (blocked && !corrected) {
				fixedX = prevX;
				fixedY = prevY;
				updateBounds();
			}
		}
	}

	private static void armTrigger(Actor actor) {
		// Only trigger types 1, 2 and 5 can be armed; other types and null are ignored.
		if (actor != null) {
			switch (actor.type) {
				case 1:
				case 2:
				case 5:
					actor.isArmed = true;
					break;
				default:
					break;
			}
		}
	}

	private void chooseTarget(boolean far) {
		// Chooses among all nine slots.
		chooseTargetRange(far, 0, 8);
	}

	private void chooseTargetRange(boolean far, int min, int max) {
		// Picks a slot from min to max. With far, the slot is on the side the actor faces, which
		// is past the player when it faces them; otherwise it is on the actor's own side. The
		// slot's column then sets aggression.
		moveChoice = Game.random(min, max + 1);
		if (far) {
			if (!facingLeft) {
				targetX = rightTargetsTable[moveChoice][0];
				targetY = rightTargetsTable[moveChoice][1];
			} else {
				targetX = leftTargetsTable[moveChoice][0];
				targetY = leftTargetsTable[moveChoice][1];
			}
		} else if (facingLeft) {
			targetX = rightTargetsTable[moveChoice][0];
			targetY = rightTargetsTable[moveChoice][1];
		} else {
			targetX = leftTargetsTable[moveChoice][0];
			targetY = leftTargetsTable[moveChoice][1];
		}
		if (moveChoice != 0 && moveChoice != 1 && moveChoice != 2) {
			if (moveChoice != 3 && moveChoice != 4 && moveChoice != 5) {
				if (moveChoice == 6 || moveChoice == 7 || moveChoice == 8) {
					aggression = 3;
				}
			} else {
				aggression = 2;
			}
		} else {
			aggression = 1;
		}
	}

	// Rectangle intersection; empty rectangles never intersect
	private static boolean intersects(short[] rect1, short[] rect2) {
		// Edges are inclusive, so boxes that only touch count: {0, 0, 10, 10} and {10, 5, 20, 15}
		// intersect. A box counts as empty only when both its width and height are zero, and a
		// short array yields false through the caught exception.
		boolean collide = false;
		if (rect1 != null && rect2 != null) {
			try {
				if (rect1[0] <= rect2[2] && rect1[2] >= rect2[0] && rect1[1] <= rect2[3] && rect1[3] >= rect2[1]
						&& (rect1[0] != rect1[2] || rect1[1] != rect1[3])) {
					if (rect2[0] == rect2[2] && rect2[1] == rect2[3]) {
						return collide;
					}
					collide = true;
				}
			} catch (Exception e1) {
			}
		}
		return collide;
	}

	// Horizontal offset of the current frame, mirrored when facing left
	private int readFrameOffset() {
		// Frame records are 7 entries wide when the sheet stores int frames and 5 otherwise,
		// starting at frameOffset[state] + frame; the x offset sits at entry 2, with entry 3 as
		// its high byte in the wide format.
		int index;
		if ((spriteSet.flags & SpriteSheet.FLAG_IntFrames) != 0) {
			index = (spriteSet.frameOffset[state] + frame) * 7;
		} else {
			index = (spriteSet.frameOffset[state] + frame) * 5;
		}
		int offset;
		if ((spriteSet.flags & SpriteSheet.FLAG_IntFrames) != 0) {
			if ((flags & 1) != 0) {
				int low = spriteSet.frameData[index + 2] & 0xff;
				offset = -((spriteSet.frameData[index + 3] << 8) + low);
			} else {
				int low = spriteSet.frameData[index + 2] & 0xff;
				offset = (spriteSet.frameData[index + 3] << 8) + low;
			}
		} else if ((flags & 1) != 0) {
			offset = -spriteSet.frameData[index + 2];
		} else {
			offset = spriteSet.frameData[index + 2];
		}
		return offset;
	}

	// Collision result bits for a horizontal line segment within the level
	private int probeRow(Actor actor, int leftX, int probeY, int rightX) {
		// Same sampling as probeColumn along a horizontal segment: 0x80 for the left end, 0x40 for
		// the right end, 0x20 for any sample.
		int side = 0;
		if (isSolidTile(Game.getTile(leftX / 20, probeY / 20))) {
			side = 128;
		}
		int end = rightX / 20 * 20;
		for (; leftX <= end; leftX += 20) {
			if (isSolidTile(Game.getTile(leftX / 20, probeY / 20))) {
				side |= 0x20;
			}
		}
		return isSolidTile(Game.getTile(rightX / 20, probeY / 20)) ? side | 0x40 : side;
	}

	// Spawn a child actor that belongs to this one
	private void spawnChild(int type, int spriteId, int state, int x, int y, int group) {
		(spawnedActor = new Actor()).isChild = true;
		// Storing -group as the id lets the grid spawner find a group by comparing id with
		// -waveIndex. Children start awake and visible, inherit this actor's attack power and are
		// added to Game at once.
		spawnedActor.id = -group;
		spawnedActor.screenDistance = 0;
		spawnedActor.activeRange = 2;
		spawnedActor.type = type;
		spawnedActor.spriteSet = Game.getSpriteSheet(spriteId);
		spawnedActor.setState(state);
		spawnedActor.fixedX = x;
		spawnedActor.fixedY = y;
		spawnedActor.facingLeft = false;
		spawnedActor.updateBounds();
		spawnedActor.attackPower = attackPower;
		spawnedActor.flags &= ~0x20;
		spawnedActor.flags &= ~0x80;
		spawnedActor.flags |= 0x10;
		spawnedActor.owner = this;
		Game.addActor(spawnedActor);
	}

	// Search a combo table for the next state from the current state and pressed key
	private boolean matchInputSequence(int[] seq) {
		boolean result = false;
		// A table holds states in its first half and keys in its second: for length 7, half is 4,
		// states sit at 0 to 3 and keys at 4 to 6. In state seq[i] with key seq[i + half] pressed,
		// the next state is seq[i + 1]; the first match wins.
		int half = (seq.length + 1) / 2;
		for (int i = 0; i < half - 1; i++) {
			if (state == seq[i] && Game.isKeyPressed(seq[i + half])) {
				nextState = seq[i + 1];
				hitCount++;
				result = true;
				break;
			}
		}
		return result;
	}

	// Approximate vector length using shifts
	private static int approxDistance(int dx, int dy) {
		// Returns about 0.96 times the larger component plus 0.40 times the smaller: the shifts
		// multiply the larger by 246 and the smaller by 102, then divide by 256. For 30 and 40
		// this gives (246 * 40 + 102 * 30) >> 8 = 50, the exact length.
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		// Swaps so dy holds the larger component.
		if (dx >= dy) {
			int swap = dy;
			dy = dx;
			dx = swap;
		}
		return (dy << 8) + (dy << 3) - (dy << 4) - (dy << 1) + (dx << 7) - (dx << 5) + (dx << 3) - (dx << 1) >> 8;
	}

	private void setTarget(int targetX, int targetY) {
		this.targetX = targetX;
		this.targetY = targetY;
	}

	private static void drawPulse(int x, int y, int size, int angle) {
		// Caches five pulse images once, cycles them every 2 ticks, scales them in steps of 10
		// above size 50, and places each on a circle of radius size around the screen centre (160,
		// 120).
		if (cachedFrames == null) {
			cachedFrames = new Image[5];
			for (int i = 45; i <= 49; i++) {
				cachedFrames[i - 45] = Game.sprites[3].frameImages[0][i];
			}
			pulseSize = 50;
		}
		Image image = cachedFrames[Game.tick / 2 % 5];
		if (size > 50) {
			image = Game.scaleImage(image, Game.scaleWidths[(size - 50) / 10], Game.scaleHeights[(size - 50) / 10]);
		}
		if (image != null) {
			// Sine drives x and cosine drives y here, so angle 0 puts the image straight below the
			// centre.
			graphics.drawImage(image, (Game.sin(angle) * size >> 8) + 160, (Game.cos(angle) * size >> 8) + 120, 3);
		}
	}

	private static boolean isSolidTile(int tileId) {
		// Tile 20 is solid terrain and 21 is terrain marked solid by blockTiles.
		return tileId == 20 || tileId == 21;
	}

	private void placeAtAngle(int angle) {
		// Places the actor half a speed step from its fixed-point position along the given
		// heading, then restores the heading: speed 2560 moves it 5 pixels.
		int savedAngle = this.angle;
		this.angle = angle;
		int half = speed >> 1;
		fixedX = (half * Game.cos(this.angle) >> 8) + posX >> 8;
		fixedY = (half * Game.sin(this.angle) >> 8) + this.posY >> 8;
		this.angle = savedAngle;
	}

	// Move toward the point; true once it is reached
	private boolean moveTowards(int pointX, int pointY) {
		// Snaps onto the point once within speed plus 1 to 20 random pixels and returns true; when
		// less than one pixel away it neither moves nor returns true.
		faceToward(pointX, pointY);
		if (approxDistance(pointX - posX, pointY - this.posY) >> 8 != 0) {
			int reach = speed + (Game.random(1, 20) << 8);
			if (reach == 0 || approxDistance(posX - pointX, this.posY - pointY) <= reach) {
				posX = pointX;
				this.posY = pointY;
				return true;
			}
		}
		return false;
	}

	private int calcDamage(int playerState) {
		// Damage by the player's state: normal attacks use Game.attack, and states 15 to 18 and 30
		// use their skill's damage. A critical, with chance critChance / 2 percent, multiplies by
		// 1.5, so 20 becomes 30, and starts the crit flash.
		int damage;
		switch (playerState) {
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				damage = Game.attack;
				break;
			case 15:
			case 16:
			case 17:
			case 18:
				damage = Game.skillTable[2][Game.skillLevels[2]][1];
				break;
			case 23:
				damage = Game.attack;
				break;
			case 24:
				damage = Game.attack;
				break;
			case 30:
				damage = Game.skillTable[3][Game.skillLevels[3]][1];
				break;
			default:
				damage = 0;
				break;
		}
		if (Game.random(0, 100) < Game.critChance / 2) {
			critFlash = Game.sprites[27].getFrameSize(1);
			damage = damage * 3 / 2;
		}
		return damage;
	}

	private void faceToward(int pointX, int pointY) {
		// Heading from the pixel offset; a zero offset keeps the old heading.
		int deltaX = pointX - posX >> 8;
		int deltaY = pointY - posY >> 8;
		if (deltaX != 0 || deltaY != 0) {
			angle = Game.angleOf(deltaX, deltaY);
		}
	}

	private void setAnimDelay(int animDelay) {
		// A negative delay marks a hold that just ended; it must be reset to 0 before a new hold
		// is accepted.
		if (this.animDelay >= 0) {
			this.animDelay = animDelay;
		}
	}

	private boolean isOnScreen() {
		// Inclusive 320 by 240 view test on the origin point.
		int viewX = fixedX - Game.cameraX;
		int viewY = fixedY - Game.cameraY;
		return viewX >= 0 && viewX <= 320 && viewY >= 0 && viewY <= 240;
	}

	// Check whether the player's attack hits this enemy and apply the hit reaction
	private boolean tryAttack(int hitBase, int stateBase) {
		boolean result;
		// A hit needs the player to be animating (attackReady) and either in a fighting state or
		// having an ally whose attack box can land.
		if (!playerIsFighting() && Game.player.ally == null || !attackReady) {
			// Returns true when this enemy was hit this tick by the player or the ally.
			result = false;
		} else {
			// Player state 30 hits every enemy except the charger regardless of boxes, as long as
			// the attack box has moved off the player's x.
			if (intersects(bounds, Game.player.attackBounds) || (type != 9 || rank != 3) && Game.player.state == 30
					&& Game.player.attackBounds[0] != Game.player.fixedX) {
				Game.lastTarget = this;
				// Targets already airborne (stateBase + 6 to 8) use the air table, the rest the
				// ground table; each row maps a player state to a reaction state.
				if (state == stateBase + 6 || state == stateBase + 7 || state == stateBase + 8) {
					for (int i = 0; i < HitTables.AIR_HIT_STATES.length; i++) {
						if (Game.player.state == HitTables.AIR_HIT_STATES[i][0]) {
							// Late frames of player state 18 send the target into the high launch.
							if (Game.player.state == 18 && Game.player.frame > 9) {
								setState(stateBase + 8);
								// Setting state and clearing the counters after setState restarts
								// the animation even when the reaction equals the current state,
								// which setState alone ignores.
								state = stateBase + 8;
								frame = 0;
								subFrame = 0;
								tick = 0;
							} else if (HitTables.AIR_HIT_STATES[i][1] != -1) {
								setState(HitTables.AIR_HIT_STATES[i][1] + stateBase);
								state = HitTables.AIR_HIT_STATES[i][1] + stateBase;
								frame = 0;
								subFrame = 0;
								tick = 0;
							}
							this.health -= calcDamage(Game.player.state);
							int direction = posX > Game.player.posX ? 270 : 180;
							int presetX = Game.emitterPresets[11][0] << 8;
							int presetY = Game.emitterPresets[11][1] << 8;
							short presetSpeed = Game.emitterPresets[11][2];
							short presetTicks = Game.emitterPresets[11][3];
							short presetColor = Game.emitterPresets[11][4];
							short presetSize = Game.emitterPresets[11][5];
							emitterId = Game.spawnEmitter(posX, posY, 9, direction, presetSpeed, presetTicks, presetColor, presetSize, presetX, presetY);
							if (critFlash > 0) {
								spawnEffect(13, 0, Game.player.facingLeft, fixedX, fixedY - 30, fixedZ);
								break;
							}
							spawnEffect(10, 0, Game.player.facingLeft, fixedX, fixedY - 30, fixedZ);
							break;
						}
					}
				} else {
					for (int i = 0; i < HitTables.GROUND_HIT_STATES.length; i++) {
						if (Game.player.state == HitTables.GROUND_HIT_STATES[i][0]) {
							setState(HitTables.GROUND_HIT_STATES[i][1] + stateBase);
							this.health -= calcDamage(Game.player.state);
							int direction = posX > Game.player.posX ? 0 : 90;
							int presetX = Game.emitterPresets[10][0] << 8;
							int presetY = Game.emitterPresets[10][1] << 8;
							short presetSpeed = Game.emitterPresets[10][2];
							short presetTicks = Game.emitterPresets[10][3];
							short presetColor = Game.emitterPresets[10][4];
							short presetSize = Game.emitterPresets[10][5];
							emitterId = Game.spawnEmitter(posX, posY, 9, direction, presetSpeed, presetTicks, presetColor, presetSize, presetX, presetY);
							if (critFlash > 0) {
								spawnEffect(13, 0, Game.player.facingLeft, fixedX, fixedY - 30, fixedZ);
								break;
							}
							spawnEffect(10, 0, Game.player.facingLeft, fixedX, fixedY - 30, fixedZ);
							break;
						}
					}
				}
				// Launch heights: reaction 5 stays grounded, 6 rises to 100, 7 to 160, and 8 to
				// 100 or to 200 for player state 18; 8960 is 35 pixels per tick upward.
				if (state == stateBase + 5) {
					velZ = 0;
					heightLimit = 0;
				} else if (state == stateBase + 6) {
					velZ = 8960;
					heightLimit = 100;
				} else if (state == stateBase + 8) {
					velZ = 8960;
					if (Game.player.state == 18) {
						heightLimit = 200;
					} else {
						heightLimit = 100;
					}
				} else if (state == stateBase + 7) {
					velZ = 8960;
					heightLimit = 160;
				}
				int i = 0;
				// The sound of the first matching hit-reaction row plays.
				while (i < ActionTables.HIT_REACTIONS.length) {
					if (Game.player.state != ActionTables.HIT_REACTIONS[i][0]) {
						i++;
						continue;
					}
					if (ActionTables.HIT_REACTIONS[i][3] > 0) {
						Game.playSound(ActionTables.HIT_REACTIONS[i][3]);
					}
					break;
				}
				wasHit = true;
				Game.lastHitTime = System.currentTimeMillis();
				Game.comboTimer = 6;
				Game.comboCount++;
				if (!Game.comboShown) {
					Game.comboShown = true;
				}
				// The combo count caps at 999.
				if (Game.comboCount > 999) {
					Game.comboCount = 999;
				}
				// Clearing both delays lets setAnimDelay set the new hit-stop on the player and
				// this enemy.
				Game.player.animDelay = 0;
				animDelay = 0;
				for (int j = 0; j < ActionTables.HIT_REACTIONS.length; j++) {
					if (Game.player.state == ActionTables.HIT_REACTIONS[j][0]) {
						Game.player.setAnimDelay(ActionTables.HIT_REACTIONS[j][1]);
						setAnimDelay(ActionTables.HIT_REACTIONS[j][2]);
						break;
					}
				}
				return true;
			}
			// The ally's attacks hit by box, and its state 23 hits every non-charger regardless;
			// they deal Game.attack and start no hit-stop.
			if (Game.player.ally != null && (intersects(bounds, Game.player.ally.attackBounds)
					|| Game.player.ally.state == 23 && (type != 9 || rank != 3)
							&& Game.player.ally.attackBounds[0] != Game.player.ally.fixedX)) {
				if (state == 6 || state == 8) {
					setState(6);
					state = 6;
					frame = 0;
					subFrame = 0;
					tick = 0;
					this.health -= Game.attack;
					int direction = posX > Game.player.posX ? 270 : 180;
					int presetX = Game.emitterPresets[11][0] << 8;
					int presetY = Game.emitterPresets[11][1] << 8;
					short presetSpeed = Game.emitterPresets[11][2];
					short presetTicks = Game.emitterPresets[11][3];
					short presetColor = Game.emitterPresets[11][4];
					short presetSize = Game.emitterPresets[11][5];
					emitterId = Game.spawnEmitter(posX, posY, 9, direction, presetSpeed, presetTicks, presetColor, presetSize, presetX, presetY);
					spawnEffect(10, 0, Game.player.facingLeft, fixedX, fixedY - 30, fixedZ);
				} else {
					if (Game.player.ally.state == 23) {
						setState(6);
					} else {
						setState(5);
					}
					this.health -= Game.attack;
					int direction = posX > Game.player.posX ? 0 : 90;
					int presetX = Game.emitterPresets[10][0] << 8;
					int presetY = Game.emitterPresets[10][1] << 8;
					short presetSpeed = Game.emitterPresets[10][2];
					short presetTicks = Game.emitterPresets[10][3];
					short presetColor = Game.emitterPresets[10][4];
					short presetSize = Game.emitterPresets[10][5];
					emitterId = Game.spawnEmitter(posX, posY, 9, direction, presetSpeed, presetTicks, presetColor, presetSize, presetX, presetY);
					spawnEffect(10, 0, Game.player.facingLeft, fixedX, fixedY - 30, fixedZ);
					if (Game.specialMode == 0 && (Game.player.ally.state == 13 || Game.player.ally.state == 14
							|| Game.player.ally.state == 15) && Game.counterPopup != null) {
						Game.counterPopup.fixedX = Game.random(0, 160) + 80;
						Game.counterPopup.fixedY = fixedY - Game.cameraY;
						Game.counterPopup.setState(Game.random(0, 3));
					}
				}
				if (state == 5) {
					velZ = 0;
					heightLimit = 0;
				} else if (state == 6 || state == 8) {
					velZ = 8960;
					heightLimit = 100;
				}
				wasHit = true;
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	// Pay the MP cost of a skill; shows a warning when it cannot be paid
	private static boolean canAffordSkill(int skillState) {
		// States 23, 26 and 59 cost the MP in column 0 of skill tables 0, 1 and 3 at their current
		// levels, paid on success. Otherwise, and for any other state, a warning popup is queued
		// and false returned.
		switch (skillState) {
			case 23:
				if (Game.mp >= Game.skillTable[0][Game.skillLevels[0]][0]) {
					Game.mp -= Game.skillTable[0][Game.skillLevels[0]][0];
					return true;
				}
				break;
			case 26:
				if (Game.mp >= Game.skillTable[1][Game.skillLevels[1]][0]) {
					Game.mp -= Game.skillTable[1][Game.skillLevels[1]][0];
					return true;
				}
				break;
			case 59:
				if (Game.mp >= Game.skillTable[3][Game.skillLevels[3]][0]) {
					Game.mp -= Game.skillTable[3][Game.skillLevels[3]][0];
					return true;
				}
				break;
			default:
				break;
		}
		if (Game.popupCount < 5) {
			Game.popupValues[Game.popupCount] = 0;
			Game.popupTimers[Game.popupCount] = 70;
			Game.popupTypes[Game.popupCount] = 10;
			Game.popupCount++;
		}
		return false;
	}

	// Slow the game down for a moment
	private static void pauseFor(int interval) {
		// Frame delay 35 with velocities divided by the interval; the player uses it during states
		// 14 and 18 and the tutorial.
		paused = true;
		pauseInterval = interval;
		Game.frameDelay = 35;
	}

	private void setDecision(int decision) {
		this.decision = decision;
	}

	private void resetVelocity() {
		velY = 0;
		velX = 0;
	}

	public static void resetStatics() {
		// Resets shared state for a new game; Game.player is cleared too, so a new player must be
		// assigned before any update reads it.
		paused = false;
		pauseInterval = 1;
		spawnedActor = null;
		hitTimer = 0;
		Game.player = null;
	}

	private static boolean playerIsFighting() {
		// States 9 to 30 inclusive count as attacks or skills.
		return Game.player.state >= 9 && Game.player.state <= 30;
	}

	// Player movement input
	private boolean handleInput() {
		// Turning takes a tick: the first tick a new direction is held the heading turns and
		// idleWait runs, and on the next tick, with the heading matching, startRun begins the run.
		// Tapping the faced direction again starts a dash (state 3). Every path returns true.
		boolean result = true;
		// pickupType is reused on the player and cleared each input pass.
		pickupType = 0;
		canAct = true;
		hitCount = 0;
		if (facingLeft ? Game.isKeyDown(4112) && Game.wasKeyTapped(4112) : Game.isKeyDown(8256) && Game.wasKeyTapped(8256)) {
			moveAndCollide(0, true, true);
			setState(3);
		} else {
			// During a screen flash directions are ignored and the player idles.
			if (Game.flashActive == 0) {
				if (Game.isKeyDown(4112)) {
					if (angle == 180) {
						return startRun();
					}
					moveAndCollide(0, true, true);
					angle = 180;
					facingLeft = true;
				} else if (Game.isKeyDown(8256)) {
					if (angle == 0) {
						return startRun();
					}
					moveAndCollide(0, true, true);
					angle = 0;
					facingLeft = false;
				} else if (Game.isKeyDown(16388)) {
					if (angle == 270) {
						return startRun();
					}
					moveAndCollide(0, true, true);
					angle = 270;
				} else if (Game.isKeyDown(33024)) {
					if (angle == 90) {
						return startRun();
					}
					moveAndCollide(0, true, true);
					angle = 90;
				}
			}
			result = idleWait();
		}
		return result;
	}

	// Player idle
	private boolean idleWait() {
		// Stops all motion, then every 200 ticks plays idle state 1, and otherwise returns to 0
		// once that has finished.
		velX = 0;
		velY = 0;
		pushX = 0;
		pushY = 0;
		moveAndCollide(0, true, true);
		if (Game.tick % 200 == 0) {
			setState(1);
		} else if (state != 1 || isAnimDone() && owner == null) {
			setState(0);
		}
		return true;
	}

	// Player starts running
	private boolean startRun() {
		// runTicks restarts only when the run begins.
		resetVelocity();
		if (state != 2) {
			runTicks = 0;
		}
		setState(2);
		moveAndCollide(1792, true, true);
		return true;
	}

	// Area trigger: camera limits, area entry and respawn points
	private void tickTrigger() {
		// A camera limit held by this trigger is released first and set again below only while the
		// trigger overlaps the view, so limits last only while their trigger is visible.
		if (pickupType == 10 && bounds[0] == Game.cameraMinX) {
			Game.cameraMinX = 0;
		}
		if (pickupType == 11 && bounds[2] == Game.cameraMaxX) {
			Game.cameraMaxX = 0;
		}
		if (pickupType == 12 && bounds[1] == Game.cameraMinY) {
			Game.cameraMinY = 0;
		}
		if (pickupType == 13 && bounds[3] == Game.cameraMaxY) {
			Game.cameraMaxY = 0;
		}
		if (intersects(bounds, Game.viewBounds)) {
			Actor player = Game.player;
			switch (pickupType) {
				case 0:
				case 2:
					// Kinds 0 and 2 enter the area while the player is inside and leave it when
					// the player is outside the active area; the area completes, removing this
					// trigger, once the linked actor exists and checkLevelProgress passes.
					if (intersects(player.bounds, bounds)) {
						Game.enterArea(this);
					} else if (Game.activeArea != null && !intersects(player.bounds, Game.activeArea.bounds)) {
						Game.exitArea();
					}
					if (intersects(player.bounds, bounds) && Game.activeArea != null
							&& Game.findActor(Game.activeArea.areaLink) != null && checkLevelProgress()) {
						Game.exitArea();
						Game.removeActor(this);
					}
					break;
				case 1:
					{
						boolean isInRange;
						if (triggerMode == 0) {
							isInRange = intersects(player.bounds, attackBounds);
						} else if (triggerMode == 1) {
							if (!isArmed) {
								break;
							}
							isInRange = true;
						} else {
							isInRange = false;
						}
						// Kind 1 is a fight area: entering wakes the actors inside via setupGroups
						// and blocks warps; completion sets areaState 18, leaves the area, removes
						// the trigger and allows warps again.
						if (Game.activeArea == null && isInRange) {
							Game.enterArea(this);
							setupGroups();
							Game.areaClear = false;
						}
						if (Game.activeArea != null && checkLevelProgress()) {
							Game.areaState = 18;
							Game.exitArea();
							Game.removeActor(this);
							Game.areaClear = true;
						}
						break;
					}
				case 3:
					// Kind 3 shifts the respawn point by the activation box's offset from the
					// trigger: if attackBounds[2] is 30 pixels right of fixedX, respawnX becomes
					// the spawn point's x minus 30. It then removes itself.
					if (intersects(player.bounds, bounds)) {
						if (attackBounds[2] - fixedX != 0) {
							Game.respawnX = Game.spawnPoint.fixedX - (attackBounds[2] - fixedX);
						}
						if (attackBounds[3] - fixedY != 0) {
							Game.respawnY = Game.spawnPoint.fixedY - (attackBounds[3] - fixedY);
						}
						Game.removeActor(this);
					}
					break;
				case 10:
					if (intersects(bounds, Game.viewBounds)) {
						Game.cameraMinX = bounds[0];
					}
					break;
				case 11:
					if (intersects(bounds, Game.viewBounds)) {
						Game.cameraMaxX = bounds[2];
					}
					break;
				case 12:
					if (intersects(bounds, Game.viewBounds)) {
						Game.cameraMinY = bounds[1];
					}
					break;
				case 13:
					if (intersects(bounds, Game.viewBounds)) {
						Game.cameraMaxY = bounds[3];
					}
					break;
				default:
					break;
			}
		}
	}

	// Area switch: starts a fight area and tracks its timers
	private void tickSwitch() {
		// Switch areas work like fight triggers and add the phase cycle, plus for tutorial
		// switches (state 1) an opening scene, a practice target and a closing scene.
		if (intersects(bounds, Game.viewBounds)) {
			Game.areaState = 0;
			Actor player = Game.player;
			boolean isInRange;
			if (triggerMode == 0) {
				isInRange = intersects(player.bounds, attackBounds);
			} else if (triggerMode == 1) {
				if (!isArmed) {
					return;
				}
				isInRange = true;
			} else {
				isInRange = false;
			}
			if (Game.activeArea == null && isInRange) {
				Game.enterArea(this);
				setupGroups();
				Game.areaClear = false;
				stateTimer = 0;
				phase = 0;
				phaseVariant = 0;
				if (state == 1) {
					if (spawnParam != -1) {
						// Tutorial switches with spawnParam other than -1 load that scene on
						// entry; timerParam's scene plays on completion.
						if (Game.loadScene(1, spawnParam, spawnParam)) {
							Game.setGameState(21);
						}
						Game.pendingScene = -1;
					}
					if (linkedId != -1) {
						hintTarget = Game.findActor(linkedId);
					}
					stepCounter = 0;
					waitTicks = 0;
					timedOut = false;
				}
			}
			if (state == 0 && Game.activeArea != null && spawnParam != 0) {
				// Example with spawnParam 90: 91 ticks of phase 0, then 31 of phase 1 where
				// enemies rush to their slots, then 11 of phase 2 where they attack, then back to
				// 0.
				if (phase == 0) {
					if (++stateTimer > spawnParam) {
						phase = 1;
						stateTimer = 0;
						phaseVariant = Game.random(1, 3);
					}
				} else if (phase == 1) {
					if (++stateTimer > 30) {
						phase = 2;
						stateTimer = 0;
					}
				} else if (phase == 2 && ++stateTimer > 10) {
					phase = 0;
					stateTimer = 0;
				}
			}
			// cycleTimer counts up to timerParam + 1 and wraps to 0, giving chargers one start
			// chance per cycle.
			if (state == 0 && Game.activeArea != null && timerParam != 0 && ++cycleTimer > timerParam) {
				cycleTimer = 0;
			}
			if (Game.activeArea != null && checkLevelProgress()) {
				for (int i = 0; i < Game.actorCount; i++) {
					Actor actor = Game.actors[i];
					// Chargers never count toward clearing, so they are removed here.
					if (actor != null && actor.type == 9 && actor.rank == 3 && Game.isEnemy(actor) && (actor.flags & 0x10) != 0) {
						Game.removeActor(actor);
					}
				}
				Game.areaState = 18;
				// The phase cycle ends with its area, so enemies elsewhere do not keep its step.
				phase = 0;
				Game.exitArea();
				Game.removeActor(this);
				Game.areaClear = true;
				Game.lastTarget = null;
				if (Game.resumePending) {
					Game.resumeBackground();
					Game.resumePending = false;
				}
				if (state == 1 && timerParam != -1) {
					if (Game.loadScene(1, timerParam, timerParam)) {
						Game.setGameState(21);
					}
					Game.pendingScene = -1;
				}
			}
		}
	}

	// Wake up the enemies and spawners inside this area
	private void setupGroups() {
		// Wakes every enemy whose box overlaps this area, resets its AI and boss counters and
		// counts it, then starts every overlapping spawner. A type 14 boss gets three orbiting
		// parts stored in the static boss slots.
		spawnCount = 0;
		for (int i = 0; i < Game.actorCount; i++) {
			Actor actor = Game.actors[i];
			if (actor != null && intersects(bounds, actor.bounds) && Game.isEnemy(actor)) {
				// Enemies pinned by 0x200 keep their hidden state.
				if ((actor.flags & 0x200) == 0) {
					actor.flags &= ~0x20;
					actor.flags &= ~0x80;
					actor.flags |= 0x10;
				}
				actor.engaged = false;
				actor.decision = -1;
				actor.rageCount = 0;
				actor.blastTimer = 0;
				actor.trickTimer = 0;
				actor.flagCount = 0;
				if (actor.type == 9 && actor.rank == 3) {
					// Chargers wait off screen on their own side, facing the player, and the
					// charge cycle restarts.
					actor.placeOffscreen();
					if (actor.fixedX > Game.player.fixedX) {
						actor.facingLeft = true;
					} else {
						actor.facingLeft = false;
					}
					cycleTimer = 0;
				}
				if (actor.type == 14) {
					for (int j = 0; j < 3; j++) {
						actor.spawnAt(152, 3, 20, 0);
						spawnedActor.posX = spawnedActor.fixedX << 8;
						spawnedActor.posY = spawnedActor.fixedY << 8;
						spawnedActor.flags &= ~0x20;
						spawnedActor.flags &= ~0x80;
						spawnedActor.flags |= 0x10;
						spawnedActor.owner = actor;
						spawnedActor.fixedX = actor.fixedX;
						spawnedActor.fixedY = actor.fixedY - 15;
						spawnedActor.angle = 0;
						if (j == 0) {
							(bossPartA = spawnedActor).launched = true;
						}
						if (j == 1) {
							(bossPartB = spawnedActor).launched = false;
						}
						if (j == 2) {
							(bossPartC = spawnedActor).launched = false;
						}
					}
				}
				if (actor.type != 9 || actor.rank != 3) {
					spawnCount++;
				}
			}
		}
		for (int i = 0; i < Game.actorCount; i++) {
			Actor actor = Game.actors[i];
			if (actor != null && intersects(bounds, actor.bounds) && Game.isSpawner(actor)) {
				actor.flags &= ~0x20;
				actor.flags |= 0x10;
				if (actor.type == 18 && !actor.isChild || actor.type == 19 && !actor.isChild) {
					// Grid spawners create one child per pattern cell at the cell's centre, with
					// the cell value as its group. A 200 by 100 spawner with 2 rows of 4 cells has
					// 50 by 50 cells centred 25 pixels in; waveLength becomes the largest group
					// number.
					int[][] grid = SpawnPatterns.GRID_PATTERNS[actor.variant];
					int cellWidth = (actor.bounds[2] - actor.bounds[0]) / grid[0].length;
					int cellHeight = (actor.bounds[3] - actor.bounds[1]) / grid.length;
					short top = actor.bounds[1];
					actor.waveLength = 0;
					int row = 0;
					int rowY = top;
					while (row < grid.length) {
						int cellX = actor.bounds[0];
						for (int column = 0; column < grid[row].length; column++) {
							if (actor.type == 18) {
								actor.spawnChild(18, 31, 2, (cellWidth >> 1) + cellX, (cellHeight >> 1) + rowY,
										SpawnPatterns.GRID_PATTERNS[actor.variant][row][column]);
							}
							if (actor.type == 19) {
								actor.spawnChild(19, 33, 2, (cellWidth >> 1) + cellX, (cellHeight >> 1) + rowY,
										SpawnPatterns.GRID_PATTERNS[actor.variant][row][column]);
							}
							cellX += cellWidth;
							if (grid[row][column] > actor.waveLength) {
								actor.waveLength = grid[row][column];
							}
						}
						row++;
						rowY += cellHeight;
					}
					// Waves come from spawnSet; the counter is primed 10 below timerParam so the
					// first release comes early, and groups start at 1.
					actor.waveCount = actor.spawnSet;
					actor.intervalCounter = actor.timerParam - 10;
					actor.waveIndex = 1;
				} else if (actor.type == 20 && !actor.isChild) {
					int[][] lanes = SpawnPatterns.LANE_PATTERNS[actor.variant];
					// Lane spawners split their height into one lane per pattern column and store
					// each lane's centre; waveLength is the number of pattern rows.
					int laneHeight = (actor.bounds[3] - actor.bounds[1]) / lanes[0].length;
					actor.laneY = new int[lanes[0].length];
					int laneTop = actor.bounds[1];
					actor.waveLength = lanes.length;
					for (int lane = 0; lane < lanes[0].length; lane++) {
						actor.laneY[lane] = (laneHeight >> 1) + laneTop;
						laneTop += laneHeight;
					}
					actor.waveCount = actor.spawnSet;
					actor.intervalCounter = actor.timerParam - 10;
					actor.waveIndex = 1;
				}
			}
		}
	}

	final void clearBounds() {
		// Drops the boxes and the held reference; intersects treats null boxes as no contact.
		bounds = null;
		attackBounds = null;
		reachBounds = null;
		heldActor = null;
	}

	final void drawSprite(int cameraX, int cameraY) {
		// A non-negative subFrame draws an animation frame; otherwise state picks a tile, or else
		// frame picks a single sprite. Height lifts the sprite by half of fixedZ.
		if (spriteSet != null) {
			if (subFrame >= 0) {
				spriteSet.drawFrame(graphics, state, frame, fixedX, fixedY - (fixedZ >> 1), flags, cameraX, cameraY);
			} else if (state >= 0) {
				spriteSet.drawTile(graphics, state, fixedX, fixedY - (fixedZ >> 1), flags);
			} else if (frame >= 0) {
				spriteSet.drawSprite(graphics, frame, fixedX, fixedY - (fixedZ >> 1), flags, cameraX, cameraY);
			}
		}
	}

	public final void spawnAt(int type, int spriteId, int state, int layer) {
		// spawnEntity only builds the actor; this also adds it to Game's actor list.
		spawnEntity(type, spriteId, state, layer);
		Game.addActor(spawnedActor);
	}

	final void setState(int state) {
		// Repeating the current state does nothing, so the animation keeps running; callers that
		// need a restart reset the counters themselves.
		if (state != this.state) {
			// Carry the frame's horizontal offset over when leaving some animations
			if (type != 8 && type != 10 && type != 9 && type != 11) {
				// Types 8 to 11 leaving 8 or 14, types 12 and 14 leaving 8, and type 13 leaving 15
				// or 8 (43 in the second form) add the last frame's x offset to the position.
				if (type == 13) {
					if (altMode) {
						if (this.state == 43) {
							fixedX += readFrameOffset();
						}
					} else if (this.state == 15 || this.state == 8) {
						fixedX += readFrameOffset();
					}
				} else if (type == 12) {
					if (this.state == 8) {
						fixedX += readFrameOffset();
					}
				} else if (type == 14 && this.state == 8) {
					fixedX += readFrameOffset();
				}
			} else if (this.state == 8 || this.state == 14) {
				fixedX += readFrameOffset();
			}
			this.state = state;
			frame = 0;
			subFrame = 0;
			tick = 0;
			// A state change releases the frame hold bit 0x40.
			flags &= ~0x40;
			if (spriteSet != null) {
				animLength = spriteSet.getFrameSize(this.state);
			}
			// The boxes are rebuilt at the end of the current update or event.
			needsRefresh = true;
		}
	}

	public final void spawnEntity(int type, int spriteId, int state, int baseId) {
		(spawnedActor = new Actor()).isChild = true;
		// The new actor starts at this actor's position and facing with its attack power and is
		// not added to Game here; spawnAt or replaceHeld decides what happens to it.
		// Projectile-like types start at this actor's attack box corner and the area effects at a
		// random spot in view.
		spawnedActor.id = -1;
		spawnedActor.screenDistance = 0;
		spawnedActor.type = type;
		spawnedActor.spriteSet = Game.getSpriteSheet(spriteId);
		spawnedActor.setState(state);
		spawnedActor.baseId = baseId;
		spawnedActor.fixedX = fixedX;
		spawnedActor.fixedY = fixedY;
		spawnedActor.facingLeft = facingLeft;
		spawnedActor.attackPower = attackPower;
		if (type == 145) {
			spawnedActor.fixedX = attackBounds[0];
			spawnedActor.fixedY = attackBounds[1];
			spawnedActor.posX = spawnedActor.fixedX << 8;
			spawnedActor.posY = spawnedActor.fixedY << 8;
			// Type 145 flies 10 pixels per tick in its facing direction.
			spawnedActor.velX = spawnedActor.facingLeft ? -2560 : 2560;
			spawnedActor.velY = 0;
			spawnedActor.flags &= ~0x20;
			spawnedActor.flags &= ~0x80;
			spawnedActor.flags |= 0x10;
			spawnedActor.owner = this;
		} else if (type == 144) {
			spawnedActor.fixedY = Game.cameraY + Game.random(140, 260);
			spawnedActor.fixedX = Game.cameraX + Game.random(20, 300);
			spawnedActor.posX = spawnedActor.fixedX << 8;
			spawnedActor.posY = spawnedActor.fixedY << 8;
			spawnedActor.velX = 0;
			spawnedActor.velY = 0;
			spawnedActor.flags &= ~0x20;
			spawnedActor.flags &= ~0x80;
			spawnedActor.flags |= 0x10;
			spawnedActor.owner = this;
		} else if (type == 151) {
			spawnedActor.fixedX = attackBounds[0];
			spawnedActor.fixedY = attackBounds[1];
			spawnedActor.posX = spawnedActor.fixedX << 8;
			spawnedActor.posY = spawnedActor.fixedY << 8;
			spawnedActor.velX = 0;
			spawnedActor.velY = 0;
			spawnedActor.flags &= ~0x20;
			spawnedActor.flags &= ~0x80;
			spawnedActor.flags |= 0x10;
			spawnedActor.owner = this;
		} else if (type == 154) {
			spawnedActor.fixedX = attackBounds[0];
			spawnedActor.fixedY = attackBounds[1];
			spawnedActor.posX = spawnedActor.fixedX << 8;
			spawnedActor.posY = spawnedActor.fixedY << 8;
			spawnedActor.velX = 0;
			spawnedActor.velY = 0;
			spawnedActor.flags &= ~0x20;
			spawnedActor.flags &= ~0x80;
			spawnedActor.flags |= 0x10;
			spawnedActor.owner = this;
		} else if (type == 155) {
			spawnedActor.fixedX = attackBounds[0];
			spawnedActor.fixedY = attackBounds[1];
			spawnedActor.posX = spawnedActor.fixedX << 8;
			spawnedActor.posY = spawnedActor.fixedY << 8;
			spawnedActor.velX = 0;
			spawnedActor.velY = 0;
			spawnedActor.flags &= ~0x20;
			spawnedActor.flags &= ~0x80;
			spawnedActor.flags |= 0x10;
		} else if (type == 156) {
			spawnedActor.fixedY = Game.cameraY + Game.random(140, 260);
			spawnedActor.fixedX = Game.cameraX + Game.random(20, 300);
			spawnedActor.posX = spawnedActor.fixedX << 8;
			spawnedActor.posY = spawnedActor.fixedY << 8;
			spawnedActor.velX = 0;
			spawnedActor.velY = 0;
			spawnedActor.flags &= ~0x20;
			spawnedActor.flags &= ~0x80;
			spawnedActor.flags |= 0x10;
			spawnedActor.facingLeft = false;
		} else if (type == 27) {
			spawnedActor.facingLeft = false;
		}
		spawnedActor.updateBounds();
	}

	final boolean isAnimDone() {
		// True on the last tick of the last frame: with 4 frames and a frame duration of 3, that
		// is frame 3 at subFrame 2. A last frame with duration 0 counts as done at once.
		boolean done = false;
		if (frame == spriteSet.getFrameSize(state) - 1) {
			int duration = spriteSet.getFrameParam(state, frame);
			if (duration == 0 || subFrame == --duration) {
				done = true;
			}
		}
		return done;
	}

	final void advanceFrame() {
		// Steps subFrame on each call and moves to the next frame when it reaches the frame's
		// duration, looping to 0 after the last frame and clearing animDelay. Frames with duration
		// 0 never advance.
		if ((flags & 0x40) == 0 && spriteSet != null && subFrame >= 0) {
			int duration = spriteSet.getFrameParam(state, frame);
			if (duration != 0) {
				subFrame++;
				tick++;
				if (duration <= subFrame) {
					subFrame = 0;
					frame++;
					if (frame >= spriteSet.getFrameSize(state)) {
						frame = 0;
						animDelay = 0;
					}
				}
			}
		}
	}

	public final boolean isActive() {
		// screenDistance counts half-screens from the view centre, 160 pixels across and 120 down:
		// dx 400 and dy 50 give 2 + 0 = 2. Within activeRange the boxes are refreshed and the
		// actor is active if its reach box, or for trigger-like types its fixed box, overlaps the
		// view.
		int dx = fixedX - (Game.cameraX + 160);
		int dy = fixedY - (Game.cameraY + 120);
		int absY = dy < 0 ? -dy : dy;
		int screensX = (dx < 0 ? -dx : dx) / 160;
		screenDistance = absY / 120 + screensX;
		boolean visible;
		if (screenDistance <= activeRange) {
			updateBounds();
			visible = type != 1 && type != 5 && type != 2 && type != 3 && (type != 18 || isChild) && (type != 19 || isChild)
					&& (type != 20 || isChild) ? intersects(Game.viewBounds, reachBounds) : intersects(Game.viewBounds, bounds);
		} else {
			visible = false;
		}
		return visible;
	}

	public final void update() {
		// Each tick first adopts any direct change to fixedX, fixedY or fixedZ into the
		// fixed-point position, keeping the fraction, then adds velocity. The shift binds last, so
		// the step is (fixedX - whole part of posX) << 8: posX at 18.5 pixels with fixedX set to
		// 30 becomes 30.5. In slow motion the velocity is divided by pauseInterval.
		if (paused) {
			prevX = fixedX;
			prevY = fixedY;
			posX += fixedX - (posX >> 8) << 8;
			posY += fixedY - (posY >> 8) << 8;
			posZ += fixedZ - (posZ >> 8) << 8;
			posX += velX / pauseInterval;
			posY += velY / pauseInterval;
			posZ += velZ / pauseInterval;
			fixedX = posX >> 8;
			fixedY = posY >> 8;
			fixedZ = posZ >> 8;
		} else {
			prevX = fixedX;
			prevY = fixedY;
			posX += fixedX - (posX >> 8) << 8;
			posY += fixedY - (posY >> 8) << 8;
			posZ += fixedZ - (posZ >> 8) << 8;
			posX += velX;
			posY += velY;
			posZ += velZ;
			fixedX = posX >> 8;
			fixedY = posY >> 8;
			fixedZ = posZ >> 8;
		}
		switch (type) {
			case 0:
				// Player logic. The special and flash modes end whenever the player leaves the
				// states that own them.
				if (state != 30) {
					Game.specialMode = 0;
				}
				if (state != 24 && state != 59 && state != 30) {
					Game.flashActive = 0;
				}
				// During a warp fade all player logic waits.
				if (!warpLocked) {
					// Enough experience triggers level-up state 61, which calls Game.levelUp when
					// it ends; at level 49 experience is held at 0.
					if (Game.nextLevelExp != -1 && Game.experience >= Game.nextLevelExp && state != 61) {
						setState(61);
					}
					if (Game.playerLevel == 49) {
						Game.experience = 0;
					}
					if (levelComplete && state != 61 && Game.levelState < 52) {
						setState(8);
					}
					if (state == 8) {
						velX = 0;
						velY = 0;
						if (isAnimDone()) {
							if (Game.level == 6) {
								Game.finalLevelComplete();
								break;
							}
							// LEVEL_LINKS holds four entries per level, and entries 2 and 3 name
							// the outgoing scene; when loadScene returns false, game state 15 is
							// set instead.
							if (Game.loadScene(1, LevelData.LEVEL_LINKS[(Game.level << 2) + 2], LevelData.LEVEL_LINKS[(Game.level << 2) + 3])) {
								Game.setGameState(21);
								break;
							}
							Game.setGameState(15);
						}
						break;
					}
					if (hitTimer > 0) {
						hitTimer--;
					}
					if (barrierTimer > 0) {
						if (barrierTimer % 5 > 3) {
							flags |= 0x80;
						} else {
							flags &= ~0x80;
						}
						barrierTimer--;
					} else {
						flags &= ~0x80;
					}
					if (Game.hp <= 0) {
						setState(6);
					}
					// On state 23's frame 7 after its second tick the boxes are not refreshed
					// here.
					if (state != 23 || this.frame != 7 || subFrame <= 1) {
						updateBounds();
					}
					canAct = false;
					switch (state) {
						// Running counts its ticks and falls through to the shared input handling.
						case 2:
							runTicks++;
						case 0:
						case 1:
							{
								handleInput();
								break;
							}
						case 3:
							runTicks++;
							moveAndCollide(2560, true, true);
							// A dash ends once its direction is released: the attack key turns it
							// into state 14, and otherwise input resumes when the animation ends
							// or a key is pressed.
							if (facingLeft ? !Game.isKeyDown(4112) : !Game.isKeyDown(8256)) {
								if (Game.isKeyPressed(65568)) {
									setState(14);
								}
								if (!isAnimDone() && !Game.isKeyPressed(12368)) {
									break;
								}
								handleInput();
							}
							break;
						case 4:
							resetVelocity();
							// Hit reactions cancel any queued combo; state 4 keeps the hit effect
							// on the player.
							this.nextState = -1;
							if (heldActor != null) {
								heldActor.facingLeft = facingLeft;
								heldActor.fixedX = fixedX;
								heldActor.fixedY = fixedY - 30;
							}
							if (isAnimDone()) {
								heldActor = null;
								handleInput();
							}
							break;
						case 5:
							resetVelocity();
							this.nextState = -1;
							if (isAnimDone()) {
								setState(7);
							}
							break;
						case 6:
							// Death: hp is forced to 0 on frame 1, the slide slows to a quarter
							// each tick, and game state 12 follows.
							if (this.frame == 1 && subFrame == 0) {
								Game.hp = 0;
								heldActor = null;
							}
							velX >>= 2;
							velY = 0;
							pushY = 0;
							if (isAnimDone()) {
								Game.setGameState(12);
							}
							break;
						case 7:
							resetVelocity();
							if (isAnimDone()) {
								handleInput();
							}
							break;
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
							resetVelocity();
							canAct = false;
							// The combo tables are matched for their side effect on nextState
							if (this.nextState == -1 && !matchInputSequence(ActionTables.SECONDARY_COMBOS)
									&& !matchInputSequence(ActionTables.TERTIARY_COMBOS)
									&& matchInputSequence(ActionTables.PRIMARY_COMBOS)) {
							}
							if (isAnimDone()) {
								if (this.nextState != -1) {
									setState(this.nextState);
									this.nextState = -1;
									// Entering state 15 from a combo adds its effect.
									if (state == 15) {
										spawnEffect(30, 33, false, fixedX, fixedY, fixedZ);
									}
									break;
								}
								handleInput();
							}
							break;
						case 14:
							canAct = false;
							moveAndCollide(2560, true, true);
							// The dash attack slows time on frame 1 (on ticks divisible by 3)
							// until frame 3.
							if (this.frame == 1 && Game.tick % 3 == 0) {
								pauseFor(4);
							}
							if (this.frame == 3 && paused) {
								resetPause();
							}
							if (isAnimDone()) {
								handleInput();
							}
							break;
						// States 15 to 18 chain automatically.
						case 15:
						case 16:
						case 17:
							resetVelocity();
							canAct = false;
							if (isAnimDone()) {
								setState(state + 1);
							}
							break;
						case 18:
							resetVelocity();
							canAct = false;
							if (this.frame == 2) {
								// Simple-effects mode swaps the slow motion for game state 47.
								if (Game.simpleEffects) {
									Game.setGameState(47);
								} else {
									pauseFor(2);
								}
							}
							if (this.frame == 5 && paused) {
								resetPause();
							}
							if (isAnimDone()) {
								handleInput();
							}
							break;
						case 19:
							resetVelocity();
							canAct = false;
							if (isAnimDone()) {
								handleInput();
							}
							break;
						case 23:
							resetVelocity();
							canAct = false;
							if (attackBounds[0] != attackBounds[2] && subFrame == 1) {
								// Skill 0 fires skill level + 1 shots (6 in level 0) on the second
								// tick of each hit-box frame, fanned vertically 2 pixels per tick
								// apart: 3 shots get -2, 0 and 2, and 4 shots get -4, -2, 0 and 2.
								int count = Game.skillLevels[0] + 1;
								if (Game.level == 0) {
									count = 6;
								}
								int spread = count / 2 * -2;
								for (int i = 0; i < count; i++) {
									spawnAt(155, 30, 60, 100);
									spawnedActor.velY = spread << 8;
									spread += 2;
								}
							}
							if (isAnimDone()) {
								handleInput();
							}
							break;
						case 24:
							{
								resetVelocity();
								canAct = false;
								// Skill 1 uses at least 4 strikes, 9 in level 0. With 4 they start
								// after frame 10 and with 5 after frame 9, one per frame (one
								// frame later on sheets with more than 15 frames); 6 to 8 spawn
								// one per tick after frame 10, and 9 or more two per tick.
								int count = Game.skillLevels[1] + 1;
								if (Game.level == 0) {
									count = 9;
								}
								if (count < 4) {
									count = 4;
								}
								if (count < 6) {
									if (spriteSet.getFrameSize(24) <= 15 && attackBounds[0] != attackBounds[2]
											&& this.frame > 5 - count + 9 && subFrame == 1) {
										spawnAt(156, 30, 62, 100);
									} else if (attackBounds[0] != attackBounds[2] && this.frame > 5 - count + 10 && subFrame == 1) {
										spawnAt(156, 30, 62, 100);
									}
								} else if (count < 9) {
									if (attackBounds[0] != attackBounds[2] && this.frame > 10) {
										spawnAt(156, 30, 62, 100);
									}
								} else if (attackBounds[0] != attackBounds[2] && this.frame > 10) {
									spawnAt(156, 30, 62, 100);
									spawnAt(156, 30, 62, 100);
								}
								if (this.frame == 10) {
									Game.flashActive = 1;
									Game.flashType = 0;
									Game.flashColor = 5701889;
								}
								if (isAnimDone()) {
									Game.flashActive = 0;
									handleInput();
								}
								break;
							}
						case 26:
							// Skill state 26 charges forward 5 pixels per tick, then becomes state
							// 24.
							if (facingLeft) {
								angle = 180;
							} else {
								angle = 0;
							}
							moveAndCollide(1280, true, true);
							canAct = false;
							if (isAnimDone()) {
								setState(24);
							}
							break;
						case 30:
							resetVelocity();
							canAct = false;
							if (this.frame == 1) {
								// Game.tick is reset while the special plays.
								Game.specialMode = 2;
								Game.tick = 1;
							}
							if (this.frame == 2) {
								Game.flashActive = 2;
								Game.specialEffect.frame = 0;
								Game.specialEffect.setState(0);
							}
							if (isAnimDone()) {
								Game.specialMode = 0;
								handleInput();
							}
							break;
						case 59:
							resetVelocity();
							canAct = false;
							Game.flashActive = 1;
							Game.flashType = 4;
							// State 59 flashes the screen through a colour table by frame, then
							// becomes state 30.
							Game.flashColor = Game.skillColors[this.frame];
							if (isAnimDone()) {
								setState(30);
							}
							break;
						case 61:
							resetVelocity();
							canAct = false;
							if (isAnimDone()) {
								Game.levelUp();
								handleInput();
								if (Game.popupCount < 5) {
									Game.popupValues[Game.popupCount] = 0;
									Game.popupTimers[Game.popupCount] = 70;
									Game.popupTypes[Game.popupCount] = 0;
									Game.popupCount++;
								}
							}
							break;
						default:
							break;
					}
					// Slow motion only survives in states 14 and 18.
					if (state != 14 && state != 18) {
						resetPause();
					}
					// Drops a held effect that is in state 0 outside state 4, and the state 33
					// effect outside state 15.
					if (state != 4 && heldActor != null && heldActor.state == 0) {
						heldActor = null;
					}
					if (state != 15 && heldActor != null && heldActor.state == 33) {
						heldActor = null;
					}
					// The attack key starts combo state 9 when the player is free.
					if (canAct && Game.flashActive == 0 && Game.isKeyPressed(65568)) {
						setState(9);
					}
					// Skills can start when free or during combo states 9 to 13, and are paid for
					// before the state changes.
					if (canAct || (state == 9 || state == 10 || state == 11 || state == 12 || state == 13) && Game.flashActive == 0) {
						if (Game.isKeyPressed(2)) {
							if (canAffordSkill(23)) {
								setState(23);
							}
						} else if (Game.isKeyPressed(8)) {
							if (canAffordSkill(26)) {
								setState(26);
							}
						} else if (Game.isKeyPressed(512) && canAffordSkill(59)) {
							setState(59);
						}
					}
					// Trail row 0 is this tick and older rows shift down, each holding x, y, state
					// and frame; render draws row 1 during state 23.
					if (trail == null) {
						trail = new int[4][4];
					}
					for (int i = 3; i > 0; i--) {
						trail[i][0] = trail[i - 1][0];
						trail[i][1] = trail[i - 1][1];
						trail[i][2] = trail[i - 1][2];
						trail[i][3] = trail[i - 1][3];
					}
					trail[0][0] = fixedX;
					trail[0][1] = fixedY;
					trail[0][2] = state;
					trail[0][3] = this.frame;
					// Positions around the player that enemies move to; blocked ones are -1
					int[] columns = {2, 4, 6};
					// Example for a player at (200, 150): left slot 0 is (160, 120), slot 1 is
					// (160, 150) and slot 8 is (80, 180), each stored shifted left by 8. Only
					// slots off the player's row are tested for walls.
					int[] rows = {-1, 0, 1};
					for (int i = 0; i < 9; i++) {
						leftTargetsTable[i][0] = fixedX - columns[i / 3] * 20 << 8;
						leftTargetsTable[i][1] = fixedY + rows[i % 3] * 30 << 8;
					}
					for (int i = 0; i < 9; i++) {
						rightTargetsTable[i][0] = fixedX + columns[i / 3] * 20 << 8;
						rightTargetsTable[i][1] = leftTargetsTable[i][1];
					}
					for (int i = 0; i < 9; i++) {
						if (i % 3 != 1) {
							if (isSolidTile(Game.getTile((leftTargetsTable[i][0] >> 8) / 20, (leftTargetsTable[i][1] >> 8) / 20))) {
								leftTargetsTable[i][0] = -1;
								leftTargetsTable[i][1] = -1;
							}
							if (isSolidTile(Game.getTile((rightTargetsTable[i][0] >> 8) / 20, (rightTargetsTable[i][1] >> 8) / 20))) {
								rightTargetsTable[i][0] = -1;
								rightTargetsTable[i][1] = -1;
							}
						}
					}
				}
				break;
			case 1:
				tickTrigger();
				break;
			case 2:
				applyInteraction();
				break;
			case 3:
				triggerLinked();
				break;
			case 5:
				tickSwitch();
				break;
			case 6:
				checkTrigger();
				break;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 145:
			case 151:
			case 153:
			case 154:
				{
					// Enemy and projectile types share the health bar catch-up after their logic.
					updateBounds();
					wasHit = false;
					enemyLogic: switch (type) {
						case 8:
						case 9:
						case 10:
						case 11:
							{
								// Types 8 to 11 share one state machine: 0 idles and decides, 2
								// and 3 walk, 4 recoils or retreats the charger, 5 to 12 cover
								// hits, launches, recovery and death, 13 to 15 are attacks and 16
								// a lunge.
								boolean active = true;
								boolean onScreen = isOnScreen();
								if ((type != 9 || rank != 3) && (state == 0 || state == 1 || state == 2 || state == 3)) {
									facingLeft = Game.player.fixedX < fixedX;
								}
								if (emitterId >= 0) {
									if (Game.emitters[emitterId][4] == 0) {
										emitterId = -1;
									} else {
										Game.moveEmitter(emitterId, posX, posY);
									}
								}
								switch (state) {
									case 0:
										resetVelocity();
										if (Game.flashActive == 0) {
											// The charger waits off screen; when the cycle is at 1
											// and the player is on the half of the screen away
											// from it, it starts its run.
											if (type == 9 && rank == 3) {
												active = false;
												if (cycleTimer == 1) {
													if (facingLeft) {
														if (Game.player.fixedX - Game.cameraX < 160) {
															setState(2);
														}
													} else if (Game.player.fixedX - Game.cameraX > 160) {
														setState(2);
													}
												}
												placeOffscreen();
												break;
											}
											actionTimer--;
											// In phase 1 of the area cycle each enemy heads once
											// for the slot group picked by phaseVariant at rush
											// speed; phase 2 turns the rush into the matching
											// attack.
											if (phase == 1) {
												active = false;
												if (decision != 5) {
													setState(2);
													if (phaseVariant == 0) {
														chooseTargetRange(false, 0, 2);
													}
													if (phaseVariant == 1) {
														chooseTargetRange(false, 3, 5);
													} else if (phaseVariant == 2) {
														chooseTargetRange(false, 6, 8);
													}
													setDecision(5);
												}
												break;
											}
											if (phase == 2) {
												active = false;
												if (decision == 5) {
													if (phaseVariant == 0) {
														setState(13);
														setDecision(10);
														break;
													}
													if (phaseVariant == 1) {
														setState(14);
														setDecision(10);
														break;
													}
													if (phaseVariant == 2) {
														setState(15);
														setDecision(10);
													}
												}
												break;
											}
											if (actionTimer > 0 && engaged) {
												break;
											}
											if (!engaged) {
												if (onScreen) {
													// Newly engaged enemies on screen lunge on two ticks
													// in three and otherwise walk toward a near slot.
													if (Game.tick % 3 < 2) {
														setState(16);
														setDecision(10);
													} else {
														setState(2);
														setDecision(1);
														chooseTarget(false);
													}
												} else {
													setState(2);
													setDecision(1);
												}
											} else {
												boolean attacked = false;
												if (decision != 10) {
													int roll = Game.random(0, 100);
													// Attack chance is 20% from the nearest column and
													// 15% from the others, each column with its own
													// attack.
													if (aggression == 1 && roll < 20) {
														setState(13);
														setDecision(10);
														attacked = true;
													} else if (aggression == 2 && roll < 15) {
														setState(14);
														setDecision(10);
														attacked = true;
													} else if (aggression == 3 && roll < 15) {
														setState(15);
														setDecision(10);
														attacked = true;
													}
												}
												if (!attacked) {
													// Otherwise 90% go to a slot on their own side,
													// walking (state 2) or running (state 3) by tick
													// parity, and the rest go past the player.
													if (Game.random(0, 100) < 90) {
														if (Game.tick % 2 == 0) {
															setState(2);
														} else {
															setState(3);
														}
														setDecision(1);
														chooseTarget(false);
													} else {
														setState(3);
														setDecision(1);
														chooseTarget(true);
													}
												}
											}
											engaged = onScreen;
										}
										break;
									case 1:
										velY = 0;
										velX = 0;
										if (isAnimDone()) {
											setState(0);
										}
										break;
									case 2:
									case 3:
										if (type == 9 && rank == 3) {
											moveAndCollide(1792, false, false);
											targetX = facingLeft ? Game.cameraX + 320 - 20 << 8 : Game.cameraX + 20 << 8;
											targetY = posY;
											if (moveTowards(targetX, targetY)) {
												setState(13);
											}
											break;
										}
										if (phase == 1) {
											active = false;
										} else {
											active = true;
										}
										if (!engaged) {
											if (facingLeft) {
												targetX = Game.cameraX + 320 - 20 << 8;
											} else {
												targetX = Game.cameraX + 20 << 8;
											}
											targetY = posY;
										}
										// Rush speed 3584 in phase 1, 896 walking and 1792
										// running.
										if (decision == 5) {
											moveAndCollide(3584, false, false);
										} else if (state == 2) {
											moveAndCollide(896, false, false);
										} else {
											moveAndCollide(1792, false, false);
										}
										// The walk ends on arrival or on a -1 target, but only
										// when the decision was a walk or a rush.
										if (decision != 1 && decision != 5 || !moveTowards(targetX, targetY) && targetX != -1 && targetY != -1) {
											break;
										}
										setState(0);
										actionTimer = Game.random(8, 30);
										break;
									case 4:
										// The charger runs back off screen at 14 pixels per tick,
										// then waits again.
										if (type == 9 && rank == 3) {
											moveAndCollide(3584, false, false);
											if (fixedX > Game.player.fixedX) {
												setTarget(Game.cameraX + 320 + 40 << 8, posY);
											} else {
												setTarget(Game.cameraX - 40 << 8, posY);
											}
											if (moveTowards(targetX, targetY)) {
												placeOffscreen();
												setState(0);
											}
											break;
										}
										if (isAnimDone()) {
											setState(0);
										}
										break;
									case 5:
										velY = 0;
										velX = 0;
										active = false;
										if (health > 0 && (Game.player.state == 10 && Game.player.frame > 2 || Game.player.state == 11)) {
											Game.player.spawnHeld(29, fixedX, fixedY - 80);
										}
										if (isAnimDone()) {
											if (health <= 0) {
												setState(11);
												break;
											}
											setState(0);
										}
										break;
									case 6:
									case 7:
									case 8:
										resetVelocity();
										if (state == 7 && velZ < 0) {
											setState(6);
										}
										if (fixedZ <= 0) {
											setState(9);
										}
										break;
									case 9:
										active = false;
										if (health <= 0) {
											setState(11);
											break;
										}
										if (isAnimDone()) {
											setState(10);
										}
										break;
									case 10:
										active = false;
										if (isAnimDone()) {
											setState(0);
										}
										break;
									case 11:
										velY = 0;
										velX = 0;
										if (isAnimDone()) {
											velY = 0;
											velX = 0;
											setState(12);
											actionTimer = 10;
											onEvent(1, 0, this);
										}
										break enemyLogic;
									case 12:
										active = false;
										actionTimer--;
										if (actionTimer <= 0) {
											Game.removeActor(this);
										}
										if (actionTimer % 5 > 3) {
											flags |= 0x80;
											break;
										}
										flags &= ~0x80;
										break;
									case 13:
									case 14:
									case 15:
										resetVelocity();
										// Types 9 and 11 shoot a projectile on every hit-box tick,
										// type 11 choosing by state; the others hit by contact.
										if (type == 9) {
											if (attackBounds[0] != attackBounds[2]) {
												spawnAt(145, LevelData.SPRITE_IDS[9], 17, 100);
											}
										} else if (type == 11) {
											if (attackBounds[0] != attackBounds[2]) {
												if (state == 15) {
													spawnAt(151, LevelData.SPRITE_IDS[11], 22, 100);
												} else {
													spawnAt(154, LevelData.SPRITE_IDS[11], 19, 100);
												}
											}
										} else if (attackBounds[0] != attackBounds[2] && intersects(Game.player.bounds, attackBounds) && subFrame == 0) {
											Game.player.onEvent(0, 0, this);
										}
										if (isAnimDone()) {
											// The charger retreats after its attack; the others
											// idle and get a new delay if theirs ran out.
											if (type == 9 && rank == 3) {
												setState(4);
												break;
											}
											setState(0);
											if (actionTimer <= 0) {
												setState(0);
												actionTimer = Game.random(8, 30);
											}
										}
										break;
									case 16:
										// Lunge: moves horizontally toward the player at 5 pixels
										// per tick, hitting on contact.
										faceToward(Game.player.posX, posY);
										moveAndCollide(1280, false, false);
										if (attackBounds[0] != attackBounds[2] && intersects(Game.player.bounds, attackBounds) && subFrame == 0) {
											Game.player.onEvent(0, 0, this);
										}
										if (isAnimDone()) {
											setState(0);
											actionTimer = 0;
										}
										break;
									default:
										break;
								}
								stillActive = active;
								// Player state 18 can hit these enemies even when they are not
								// active.
								if (state != 12 && (active || Game.player.state == 18)) {
									tryAttack(1, 0);
								}
								break;
							}
						case 12:
							tickMonsterAiAlt();
							break;
						case 13:
							// Second form of type 13. Its states are offset from the first form,
							// with 35 as idle, so hits use stateBase 35.
							if (altMode) {
								if (fixedY < 0) {
									Game.removeActor(this);
									break;
								}
								if (!isChild) {
									if (linkedId != -1 && health < maxHealth * variant / 100) {
										fixedZ = 0;
										Game.prepareEvent();
										Game.startEvent(linkedId);
										linkedId = -1;
										break;
									}
									if (linkedId2 != -1 && health < maxHealth * spawnParam / 100) {
										fixedZ = 0;
										Game.prepareEvent();
										Game.startEvent(linkedId2);
										linkedId2 = -1;
										break;
									}
									if (linkedId3 != -1 && health < maxHealth * timerParam / 100) {
										fixedZ = 0;
										Game.prepareEvent();
										Game.startEvent(linkedId3);
										linkedId3 = -1;
										break;
									}
								}
								boolean active = true;
								boolean onScreen = isOnScreen();
								if (state == 35 || state == 36 || state == 37) {
									facingLeft = Game.player.fixedX < fixedX;
								}
								if (emitterId >= 0) {
									if (Game.emitters[emitterId][4] == 0) {
										emitterId = -1;
									} else {
										Game.moveEmitter(emitterId, posX, posY);
									}
								}
								switch (state) {
									case 6:
										resetVelocity();
										active = false;
										if (isAnimDone()) {
											setState(35);
										}
										break;
									case 35:
										resetVelocity();
										if (Game.flashActive == 0) {
											actionTimer--;
											if (actionTimer > 0 && engaged) {
												break;
											}
											if (!engaged) {
												if (onScreen) {
													setState(38);
													setDecision(1);
													chooseTarget(false);
												} else {
													setState(38);
													setDecision(1);
												}
											} else {
												boolean attacked = false;
												if (decision != 10) {
													int roll = Game.random(0, 100);
													if (moveChoice == 1) {
														// Same decision scheme as the first form with its
														// own attack and move states; the move roll splits
														// 25, 25, 20, 20 and 10 percent between five target
														// choices.
														if (Game.tick % 2 == 0) {
															setState(48);
														} else {
															setState(49);
														}
														setDecision(10);
														attacked = true;
													} else if (aggression == 1 && roll < 60) {
														int pick = Game.tick % 4;
														if (pick == 0) {
															setState(48);
														} else if (pick == 1) {
															setState(49);
														} else if (pick == 2) {
															setState(50);
														} else if (pick == 3) {
															setState(52);
														}
														setDecision(10);
														attacked = true;
													} else if ((aggression == 2 || aggression == 3) && roll < 70) {
														if (Game.tick % 3 == 0) {
															setState(50);
														} else {
															setState(49);
														}
														attacked = true;
														setDecision(10);
													}
												}
												if (!attacked) {
													int roll = Game.random(0, 100);
													if (roll < 25) {
														setState(37);
														setDecision(1);
														chooseTargetRange(false, 6, 8);
													} else if (roll < 50) {
														setState(38);
														setDecision(1);
														chooseTargetRange(false, 1, 1);
													} else if (roll < 70) {
														setState(38);
														setDecision(1);
														chooseTargetRange(true, 1, 1);
													} else if (roll < 90) {
														setState(38);
														setDecision(1);
														chooseTargetRange(true, 6, 8);
													} else {
														setState(37);
														setDecision(1);
														chooseTargetRange(false, 3, 5);
													}
												}
											}
											engaged = onScreen;
											active = true;
										}
										break;
									case 36:
										resetVelocity();
										if (isAnimDone()) {
											setState(35);
											active = true;
										}
										break;
									case 37:
									case 38:
										if (!engaged) {
											if (facingLeft) {
												targetX = Game.cameraX + 320 - 20 << 8;
											} else {
												targetX = Game.cameraX + 20 << 8;
											}
											targetY = posY;
										}
										if (state == 38) {
											moveAndCollide(2048, false, false);
										} else {
											moveAndCollide(1024, false, false);
										}
										if (decision == 1 && (moveTowards(targetX, targetY) || targetX == -1 || targetY == -1)) {
											setState(35);
											actionTimer = 0;
											active = true;
										}
										break;
									case 40:
										resetVelocity();
										active = false;
										if (health > 0 && (Game.player.state == 10 && Game.player.frame > 2 || Game.player.state == 11)) {
											Game.player.spawnHeld(29, fixedX, fixedY - 80);
										}
										if (isAnimDone()) {
											setState(35);
										}
										break;
									case 41:
									case 42:
									case 43:
										resetVelocity();
										if (state == 42 && velZ < 0) {
											setState(41);
										}
										if (fixedZ <= 0) {
											setState(44);
											active = true;
										}
										break;
									case 44:
										active = false;
										if (health <= 0) {
											setState(46);
											break;
										}
										if (isAnimDone()) {
											setState(45);
										}
										break;
									case 45:
										active = false;
										if (isAnimDone()) {
											facingLeft = Game.player.fixedX < fixedX;
											setState(49);
											active = false;
										}
										break;
									case 46:
										velY = 0;
										velX = 0;
										if (isAnimDone()) {
											velY = 0;
											velX = 0;
											setState(47);
											actionTimer = 10;
										}
										break enemyLogic;
									case 47:
										active = false;
										actionTimer--;
										if (actionTimer <= 0) {
											Game.removeActor(this);
										}
										if (actionTimer % 5 > 3) {
											flags |= 0x80;
											break;
										}
										flags &= ~0x80;
										break;
									case 48:
									case 49:
									case 50:
									case 51:
									case 52:
										active = false;
										resetVelocity();
										if (attackBounds[0] != attackBounds[2] && intersects(Game.player.bounds, attackBounds) && subFrame == 0) {
											Game.player.onEvent(0, 0, this);
										}
										if (isAnimDone()) {
											setState(35);
											actionTimer = 15;
										}
										break;
									case 53:
										active = false;
										resetVelocity();
										// Attack 53 is a screen special that hits on every frame's
										// first tick.
										if (this.frame == 1) {
											Game.specialMode = 2;
											Game.tick = 1;
										}
										if (attackBounds[0] != attackBounds[2] && subFrame == 0) {
											Game.player.onEvent(0, 0, this);
										}
										if (isAnimDone()) {
											Game.specialMode = 0;
											setState(35);
											actionTimer = 15;
										}
										break;
									case 54:
										active = false;
										resetVelocity();
										if (isAnimDone()) {
											setState(35);
											actionTimer = 15;
										}
										break;
									case 55:
										active = false;
										resetVelocity();
										if (isAnimDone()) {
											altMode = false;
											// Leaving the second form restores sprite 5 and state
											// 24.
											spriteSet = Game.sprites[5];
											setState(24);
										}
										break;
									default:
										break;
								}
								// Below 30% health after the form change (flagCount 1), health is
								// held at 30% and the actor plays state 55 back to its first form.
								if (health < maxHealth * 30 / 100 && flagCount == 1) {
									health = maxHealth * 30 / 100;
									setState(55);
									flagCount++;
								}
								stillActive = active;
								if (state != 47 && active) {
									tryAttack(1, 35);
								}
								break;
							}
							// First form of type 13.
							tickMonsterAi();
							break;
						case 14:
							tickBossAi();
							break;
						case 145:
						case 151:
							tickProjectile();
							break;
						case 153:
							tickTimedEffect();
							break;
						case 154:
							tickFlyer();
							break;
						default:
							break;
					}
					// The displayed health bar catches up with the real health after a short delay
					healthBarDelay++;
					// Example: displayHealth 100 and health 40 differ by 60, so the bar drops 6
					// this tick; with a difference under 10 it falls 1 per tick.
					if (wasHit) {
						healthBarDelay = 0;
					}
					if (health != displayHealth && healthBarDelay > 3) {
						if (displayHealth - health < 10) {
							displayHealth--;
						} else {
							displayHealth -= (displayHealth - health) / 10;
						}
						if (displayHealth < health) {
							displayHealth = health;
						}
					}
					break;
				}
			case 16:
				tickBreakable();
				break;
			case 17:
				releaseHeld();
				break;
			case 18:
			case 19:
				if (isChild) {
					tickGridChild();
					break;
				}
				tickSpawnerA();
				break;
			case 20:
				if (isChild) {
					tickCrawler();
					break;
				}
				tickSpawnerB();
				break;
			case 27:
				tickPickup();
				break;
			case 144:
				tickAreaEffect();
				break;
			case 150:
				// Effect particles remove themselves at the end of their animation and are hidden.
				if (isAnimDone()) {
					Game.removeActor(this);
					flags |= 0xa0;
				}
				break;
			case 152:
				tickBossPart();
				break;
			case 155:
			case 156:
				{
					updateBounds();
					// Skill 1 strikes (156) and skill 0 shots (155) knock every active, awake
					// enemy in their box into launch state 6 for the skill's damage. Strikes
					// vanish at the end of their animation; shots fly 12 pixels per tick in the
					// player's facing and vanish once the player leaves state 23.
					if (type == 156) {
						if (bounds[0] != bounds[2]) {
							for (int i = 0; i < Game.actorCount; i++) {
								Actor actor = Game.actors[i];
								if (actor != null && Game.isEnemy(actor) && (actor.flags & 0x10) != 0 && actor.stillActive
										&& intersects(bounds, actor.bounds)) {
									actor.setState(6);
									actor.state = 6;
									actor.frame = 0;
									actor.subFrame = 0;
									actor.tick = 0;
									actor.health -= Game.skillTable[1][Game.skillLevels[1]][1];
									int direction = posX > Game.player.posX ? 270 : 180;
									int presetX = Game.emitterPresets[11][0] << 8;
									int presetY = Game.emitterPresets[11][1] << 8;
									short presetSpeed = Game.emitterPresets[11][2];
									short presetTicks = Game.emitterPresets[11][3];
									short presetColor = Game.emitterPresets[11][4];
									short presetSize = Game.emitterPresets[11][5];
									emitterId = Game.spawnEmitter(actor.posX, actor.posY, 9, direction, presetSpeed, presetTicks, presetColor, presetSize, presetX, presetY);
									actor.spawnEffect(10, 0, Game.player.facingLeft, actor.fixedX, actor.fixedY - 30, actor.fixedZ);
									actor.velZ = 8960;
									actor.heightLimit = 100;
									// The first enemy struck becomes the last target when none is
									// set.
									if (Game.lastTarget == null) {
										Game.lastTarget = actor;
									}
								}
							}
						}
						if (isAnimDone()) {
							Game.playSound(8);
							Game.removeActor(this);
						}
						break;
					}
					velX = Game.player.facingLeft ? -3072 : 3072;
					if (bounds[0] != bounds[2]) {
						for (int i = 0; i < Game.actorCount; i++) {
							Actor actor = Game.actors[i];
							if (actor != null && Game.isEnemy(actor) && (actor.flags & 0x10) != 0 && actor.stillActive
									&& intersects(bounds, actor.bounds)) {
								actor.setState(6);
								actor.state = 6;
								actor.frame = 0;
								actor.subFrame = 0;
								actor.tick = 0;
								actor.health -= Game.skillTable[0][Game.skillLevels[0]][1];
								int direction = posX > Game.player.posX ? 270 : 180;
								int presetX = Game.emitterPresets[11][0] << 8;
								int presetY = Game.emitterPresets[11][1] << 8;
								short presetSpeed = Game.emitterPresets[11][2];
								short presetTicks = Game.emitterPresets[11][3];
								short presetColor = Game.emitterPresets[11][4];
								short presetSize = Game.emitterPresets[11][5];
								emitterId = Game.spawnEmitter(actor.posX, actor.posY, 9, direction, presetSpeed, presetTicks, presetColor, presetSize, presetX, presetY);
								actor.spawnEffect(10, 0, Game.player.facingLeft, actor.fixedX, actor.fixedY - 30, actor.fixedZ);
								actor.velZ = 8960;
								actor.heightLimit = 100;
								if (Game.lastTarget == null) {
									Game.lastTarget = actor;
								}
							}
						}
					}
					if (Game.player.state != 23) {
						Game.removeActor(this);
					}
					break;
				}
			default:
				break;
		}
		// Boxes follow any state change made this tick.
		if (needsRefresh) {
			updateBounds();
		}
		// Type 13's screen-wide states 23 and 17 are always drawn mirrored.
		if (type == 13 && (state == 23 || state == 17)) {
			flags |= 1;
			facingLeft = true;
		} else if (facingLeft) {
			flags |= 1;
		} else {
			flags &= ~1;
		}
		// Gravity: while above ground velZ falls by 1792 per tick and height is capped at
		// heightLimit; going below ground lands at 0 and stops vertical motion.
		if (fixedZ != 0) {
			if (fixedZ > 0) {
				if (!paused) {
					velZ -= 1792;
					if (fixedZ > heightLimit) {
						fixedZ = heightLimit;
					}
				}
			} else if (fixedZ < 0) {
				fixedZ = 0;
				velZ = 0;
				pushZ = 0;
			}
		}
	}

	public final short[] updateBounds() {
		// Sprite-driven actors rebuild their three boxes from the sheet's frame offsets plus the
		// position; trigger-like types keep the fixed boxes from the constructor and return them
		// unchanged.
		if (type != 1 && type != 2 && type != 3 && (type != 18 || isChild) && (type != 19 || isChild) && (type != 20 || isChild) && type != 5) {
			needsRefresh = false;
			if (this.bounds == null) {
				this.bounds = new short[4];
				attackBounds = new short[4];
				reachBounds = new short[4];
			}
			if (spriteSet != null) {
				// Box index 0 is the body, 1 the attack area and -1 the reach area.
				if (subFrame >= 0) {
					spriteSet.getFrameBounds(this.bounds, state, frame, 0, flags, 0, 0);
				} else if (state >= 0) {
					spriteSet.getTileBounds(this.bounds, state);
				} else if (frame >= 0) {
					spriteSet.getPartBounds(this.bounds, frame, 0, flags, 0, 0);
				}
				if (subFrame >= 0) {
					spriteSet.getFrameBounds(attackBounds, state, frame, 1, flags, 0, 0);
				} else {
					spriteSet.getPartBounds(attackBounds, state, 1, flags, 0, 0);
				}
				if (subFrame >= 0) {
					spriteSet.getFrameBounds(reachBounds, state, frame, -1, flags, 0, 0);
				} else {
					spriteSet.getPartBounds(reachBounds, state, -1, flags, 0, 0);
				}
			}
			this.bounds[0] += fixedX;
			this.bounds[1] += fixedY;
			this.bounds[2] += fixedX;
			this.bounds[3] += fixedY;
			attackBounds[0] += fixedX;
			attackBounds[1] += fixedY;
			attackBounds[2] += fixedX;
			attackBounds[3] += fixedY;
			reachBounds[0] += fixedX;
			reachBounds[1] += fixedY;
			reachBounds[2] += fixedX;
			reachBounds[3] += fixedY;
		}
		return this.bounds;
	}

	public final boolean render() {
		// Awake actors (0x10) are drawn only while isActive, and hidden ones (0x80) are skipped
		// but still animate. It always returns true.
		if ((this.flags & 0x10) == 0 || isActive()) {
			if (this.type == 13 && altMode) {
				spriteSet.setCurrentFrame(1);
			}
			if ((this.flags & 0x80) == 0) {
				// Held prompts in states 21 to 24 are not shown during a fight.
				if (this.type == 17 && Game.activeArea != null && state >= 21 && state <= 24) {
					return true;
				}
				if (this.type == 13) {
					if (state == 17) {
						Game.sprites[9].drawFrame(graphics, 0, frame, fixedX, fixedY, 0, Game.cameraX, Game.cameraY);
						Game.sprites[16].drawFrame(graphics, 0, frame, fixedX, fixedY, 0, Game.cameraX, Game.cameraY);
					} else if (state == 23) {
						Game.sprites[16].drawFrame(graphics, 1, frame, fixedX, fixedY, 0, Game.cameraX, Game.cameraY);
					}
				}
				// The motion trail draws row 1 of trail with tint 204 during frames 1 to 4 of the
				// player's state 23.
				if (this.type == 0 && state == 23 && frame > 0 && frame < 5) {
					if (!Game.skipTrails()) {
						spriteSet.useAltImages = true;
						spriteSet.tint = alphaLevels[1];
						spriteSet.drawFrame(graphics, trail[1][2], trail[1][3], trail[1][0], trail[1][1], this.flags, Game.cameraX, Game.cameraY);
						spriteSet.useAltImages = false;
					}
				}
				int kind = this.type;
				// Characters and items get an ellipse shadow at least 34 pixels wide, centred
				// under their box.
				if (!(kind != 0 && kind != 8 && kind != 9 && kind != 10 && kind != 11 && kind != 12 && kind != 13 && kind != 14
						&& kind != 15 && kind != 100 && kind != 27 && (kind != 19 || !isChild) && (kind != 20 || !isChild) && kind != 144
						&& kind != 154)) {
					// Shadow under the actor
					int shadowX = bounds[0] - Game.cameraX;
					int shadowY = fixedY - Game.cameraY - 5;
					int shadowWidth = bounds[2] - bounds[0];
					// A 20-pixel box widens to 34 and its shadow shifts left by 7.
					if (shadowWidth < 34) {
						shadowX -= 34 - shadowWidth >> 1;
						shadowWidth = 34;
					}
					Game.directGraphics.setARGBColor(1711276032);
					graphics.fillArc(shadowX, shadowY, shadowWidth, 15, 0, 360);
				}
				if (this.type == 31 && Game.activeArea == null) {
					Game.sprites[14].drawFrame(graphics, 2, Game.tick / 2 % 2, fixedX, fixedY, 0, Game.cameraX, Game.cameraY);
				}
				drawSprite(Game.cameraX, Game.cameraY);
				// Extra player overlays per state, then the pickup sparkle.
				if (this.type == 0) {
					if (state == 18) {
						if (frame >= 8 && frame <= 11) {
							if (Game.simpleEffects) {
								Image image = Game.sprites[30].frameImages[0][0];
								graphics.drawImage(Game.scaleImage(image, Game.scaleWidths[frame - 8], Game.scaleHeights[frame - 8]),
										fixedX - Game.cameraX, fixedY - Game.cameraY, 33);
							} else {
								Game.sprites[30].drawFrame(graphics, 62, frame - 8, fixedX, fixedY, 0, Game.cameraX, Game.cameraY);
							}
						} else {
							Game.sprites[30].drawFrame(graphics, 58, frame, fixedX, fixedY, 0, Game.cameraX, Game.cameraY);
						}
					} else if (state == 61) {
						Game.sprites[12].drawFrame(graphics, 0, frame, fixedX, fixedY, 0, Game.cameraX, Game.cameraY);
					} else if (state == 59) {
						Game.sprites[13].drawFrame(graphics, 3, frame, fixedX, fixedY - 20, 0, Game.cameraX, Game.cameraY);
						Game.sprites[16].drawFrame(graphics, 3, frame, fixedX, fixedY, 0, Game.cameraX, Game.cameraY);
					}
					if (pickupFlash > 0) {
						Game.sprites[11].drawFrame(graphics, 0, Game.sprites[11].getFrameSize(0) - pickupFlash, fixedX, fixedY, 0,
								Game.cameraX, Game.cameraY);
						if (Game.tick % 2 == 0) {
							pickupFlash--;
						}
					}
				}
				if (this.type == 14) {
					if (state == 16) {
						Game.sprites[3].drawFrame(graphics, 25, frame, fixedX, fixedY, facingLeft ? 1 : 0, Game.cameraX, Game.cameraY);
					}
					if (state == 17) {
						Game.sprites[3].drawFrame(graphics, 26, frame, fixedX, fixedY, 0, Game.cameraX, Game.cameraY);
						if (frame == 8) {
							// Frame 8 grows the pulse ring by one pair of images per tick, 36
							// degrees apart; frame 9 shows the whole ring of ten and expands it.
							for (int i = 0; i < subFrame; i++) {
								drawPulse(160, 120, pulseSize, i * 36);
							}
							for (int i = 0; i < subFrame; i++) {
								drawPulse(160, 120, pulseSize, 360 - i * 36);
							}
						} else if (frame == 9) {
							for (int i = 0; i < 10; i++) {
								drawPulse(160, 120, pulseSize, i * 36);
							}
							if ((pulseSize += 8) >= 100) {
								pulseSize = 50;
							}
						}
					}
				}
				if (this.type == 13) {
					if (state != 17 && state != 26) {
						if (state == 23) {
							Game.sprites[13].drawFrame(graphics, 2, frame, fixedX, fixedY, 0, Game.cameraX, Game.cameraY);
							Game.sprites[15].drawFrame(graphics, 3, frame, 0, 0, 0, 0, 0);
						}
					} else {
						Game.sprites[13].drawFrame(graphics, 1, frame, fixedX, fixedY, 0, Game.cameraX, Game.cameraY);
					}
				}
				if (this.type == 13 && altMode) {
					spriteSet.setCurrentFrame(0);
				}
			}
		}
		// Animation advances only on slow-motion ticks and while the game is not frozen. A
		// hit-stop hold counts down instead and, for the player, keeps attackReady false.
		if ((!paused || Game.tick % pauseInterval == 0) && !Game.frozen) {
			if (animDelay > 0) {
				animDelay--;
				if (animDelay == 0) {
					animDelay--;
				}
				if (this.type == 0) {
					attackReady = false;
				}
			} else {
				advanceFrame();
				if (this.type == 0) {
					attackReady = true;
				}
			}
		}
		return true;
	}
}
