import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Breakables, fight areas, the tutorial, interactions, linked triggers, spawners
public class LevelsTest {
	// Walks right (or in another direction) until the game leaves play or the test says stop
	private static void walk(int key, int ticks) {
		Play.hold(key, ticks);
		Play.skipScene();
	}

	private static boolean awake(Actor actor) {
		return (actor.flags & 0x30) == 0x10;
	}

	@Test
	public void breakablesHoldTheWayUntilBroken() {
		Play.start(1);
		Actor wall = Play.byId(35);
		int column = wall.fixedX / 20;
		int row = (wall.fixedY - 10) / 20;
		assertEquals(21, Game.getTile(column, row));
		Actor enemy = Play.byId(36);
		assertFalse(awake(enemy));
		// The first blow cracks it, the second breaks it and frees its tiles.
		Play.put(wall.fixedX - 45, wall.fixedY);
		Play.tap(Play.FIRE);
		Play.ticks(4);
		assertEquals(1, wall.state);
		Play.ticks(20);
		assertEquals(0, wall.state);
		assertEquals(21, Game.getTile(column, row));
		Play.tap(Play.FIRE);
		Play.ticks(4);
		assertEquals(2, wall.state);
		assertEquals(0, Game.getTile(column, row));
		Play.ticks(10);
		assertNull(Game.findActor(35));
		assertTrue(awake(enemy));
	}

	@Test
	public void fightAreasWakeTheirEnemiesAndClear() {
		Play.start(1);
		Actor area = Play.byId(30);
		Actor first = Play.byId(31);
		Actor second = Play.byId(32);
		assertFalse(awake(first));
		Play.put(540, 150);
		Play.hold(Play.RIGHT, 10);
		// Only the enemies inside the area wake.
		assertEquals(area, Game.activeArea);
		assertFalse(Game.areaClear);
		assertTrue(awake(first) && awake(second));
		assertFalse(awake(Play.byId(36)));
		for (Actor enemy : new Actor[] {first, second}) {
			enemy.health = 1;
			Play.strike(enemy);
		}
		Play.ticks(60);
		assertNull(Game.activeArea);
		assertTrue(Game.areaClear);
		assertNull(Game.findActor(30));
		// The respawn point moves the respawn to the right.
		Play.put(910, 150);
		assertEquals(900, Game.respawnX);
		// The camera limit on the right holds while it is in view, until interaction 38 removes it.
		Play.put(1360, 130);
		Play.ticks(1);
		assertEquals(1500 - 320, Game.cameraX);
		Play.put(1450, 130);
		assertNull(Game.findActor(37));
		Play.ticks(1);
		assertEquals(1450 - 160, Game.cameraX);
	}

	@Test
	public void tutorialStepsPlayInTurnToTheEnd() {
		Play.start(0);
		// The alert of each step's case
		int[] alerts = {38, 39, 40, 41, 42, 43, 45, 44};
		for (int step = 0; step < 8; step++) {
			Actor target = step < 2 ? null : Play.byId(20 + step);
			// The MP item before the last step refills MP for the ultimate.
			if (step == 7) {
				Play.put(Play.byId(40).fixedX, 160);
			}
			// The view takes in the area a tick after the put.
			Play.put(Play.byId(10 + step).fixedX + 20, 150);
			Play.ticks(1);
			Play.skipScene();
			// A step with a target is played beside it.
			if (target != null) {
				Play.beside(target);
			}
			assertEquals(Play.byId(10 + step), Game.activeArea);
			assertEquals(step, Game.hintIndex);
			assertEquals(alerts[step], Actor.alertAnimState);
			// The step's move with the keys: run, dash, combo, dash attack, skill 1, skill 3, chain, ultimate
			if (step == 0) {
				Play.hold(Play.LEFT, 8);
			} else if (step == 1) {
				Play.tap(Play.RIGHT);
				Play.hold(Play.RIGHT, 8);
			} else if (step == 2) {
				Play.strike(target);
			} else if (step == 3) {
				Play.tap(Play.RIGHT);
				Play.hold(Play.RIGHT, 1);
				Play.tap(Play.FIRE);
			} else if (step == 6) {
				Play.tap(Play.FIRE);
				for (int t = 0; t < 60 && Game.player.state != 18; t++) {
					Game.keyDown(Game.player.state == 9 ? Play.FIRE : Game.player.state == 10 ? Play.UP : 0);
					Game.tick();
					Game.keyUp(Play.FIRE | Play.UP);
				}
			} else {
				Play.tap(step == 4 ? 2 : step == 5 ? 8 : 512);
			}
			// Some moves reach the state the step asks for a few ticks after the key.
			for (int t = 0; t < 40 && Game.hintIndex == step; t++) {
				Game.tick();
			}
			assertEquals(step + 1, Game.hintIndex);
			// The area clears once its target has fallen.
			if (target != null) {
				target.health = 1;
				Play.strike(target);
			}
			for (int t = 0; t < 100 && Game.activeArea != null; t++) {
				Game.tick();
			}
			assertNull(Game.findActor(10 + step));
		}
		// The last hint, "WELL DONE!", shows on screen once the last step is done.
		assertEquals(8, Game.hintIndex);
		boolean shown = false;
		for (int i = 0; i < 60 * 14; i++) {
			shown |= Play.pixel(26 + i % 60, 38 + i / 60) == 0xffff80;
		}
		assertTrue(shown);
	}

	@Test
	public void aCutDashMovesTheHintOnceAndAStepTimesOut() {
		Play.start(0);
		walk(Play.RIGHT, 40);
		walk(Play.LEFT, 8);
		assertEquals(1, Game.hintIndex);
		// Tap, tap, 3 dash ticks, then back: the hint moves once and the step waits for a longer dash.
		Play.put(Play.byId(11).fixedX + 20, 150);
		Play.tap(Play.RIGHT);
		Play.hold(Play.RIGHT, 3);
		Play.hold(Play.LEFT, 10);
		assertEquals(2, Game.hintIndex);
		assertTrue(Actor.hintActive);
		// Left alone, the step times out and shows the next hint once.
		Play.ticks(480);
		assertTrue(Actor.timedOut);
		assertEquals(3, Game.hintIndex);
		assertFalse(Actor.hintActive);
	}

	@Test
	public void interactionsPlayTheirParts() {
		Play.start(1);
		Play.put(1565, 130);
		assertEquals(7, Game.triggerValue);
		Game.resumePending = false;
		Play.put(1625, 130);
		assertTrue(Game.resumePending);
		// A scene, then the scene after it
		Play.put(1685, 130);
		assertEquals(21, Game.levelState);
		Play.tap(Play.FIRE);
		assertEquals(21, Game.levelState);
		Play.tap(Play.FIRE);
		assertEquals(0, Game.levelState);
		Play.put(1745, 130);
		assertNull(Game.findActor(42));
		// An event plays its scene.
		Play.put(1805, 130);
		assertEquals(21, Game.levelState);
		Play.skipScene();
		// The exit: victory, the closing scene, then the next level with its opening scene
		Play.put(2345, 130);
		assertTrue(Actor.levelComplete);
		Play.ticks(1);
		assertEquals(8, Game.player.state);
		assertTrue((Game.achievements & 2) != 0);
		Play.ticks(30);
		assertEquals(21, Game.levelState);
		Play.tap(Play.FIRE);
		assertEquals(2, Game.level);
		assertEquals(21, Game.levelState);
		assertFalse(Actor.levelComplete);
	}

	@Test
	public void objectiveAllyWarpAndTheEnd() {
		Play.start(2);
		Play.put(205, 130);
		assertTrue(Game.objectiveActive);
		assertEquals(1, Game.questParams[0]);
		assertEquals(3, Game.questParams[Game.questSlot1]);
		// The warp takes only a move straight down, then fades out and in.
		Play.put(1820, 200);
		Play.hold(Play.RIGHT, 6);
		assertFalse(Game.fading);
		Game.player.facingLeft = false;
		Play.put(1900, 150);
		Play.hold(Play.DOWN, 8);
		assertTrue(Game.fading);
		// The player stays where it stood through the fade-out, whatever is held.
		int x = Game.player.fixedX;
		Play.hold(Play.RIGHT, 25);
		assertEquals(x, Game.player.fixedX);
		Play.ticks(25);
		assertEquals(1900, Game.player.fixedX);
		assertEquals(470, Game.player.fixedY);
		assertTrue(Game.transitionTimer > 0);
		// The camera follows the player down, and the lower street's limits hold: top and left.
		Play.hold(Play.LEFT, 120);
		assertEquals(340, Game.cameraY);
		assertEquals(1000, Game.cameraX);
		// The ally joins and leaves.
		Play.start(4);
		Actor ally = Play.byId(30);
		assertEquals(13, ally.type);
		assertFalse(awake(ally));
		Play.put(205, 130);
		assertTrue(awake(ally));
		Play.put(1105, 130);
		assertFalse(awake(ally));
		// The exit of level 6 shows its closing lines, then ends the game.
		Play.start(6);
		Play.put(1945, 130);
		Play.ticks(30);
		assertEquals(21, Game.levelState);
		Play.skipScene();
		assertEquals(52, Game.levelState);
	}

	@Test
	public void linkedTriggersArmWhatTheyName() {
		Play.start(2);
		Play.put(205, 130);
		// On entry: trigger 32 arms interaction 33, which sets its trigger value without a touch.
		Play.put(305, 130);
		Play.ticks(1);
		assertEquals(5, Game.triggerValue);
		assertNull(Game.findActor(32));
		// Trigger 34 also needs fire; it arms the fight area 35.
		Play.put(420, 130);
		Play.ticks(2);
		assertNull(Game.activeArea);
		Play.tap(Play.FIRE);
		Play.ticks(1);
		assertEquals(Play.byId(35), Game.activeArea);
		// Trigger 38 waits while a fight runs.
		Play.put(905, 130);
		assertNotNull(Game.findActor(38));
		for (int id = 36; id <= 37; id++) {
			Actor enemy = Play.byId(id);
			enemy.health = 1;
			Play.strike(enemy);
		}
		Play.ticks(60);
		// The objective is done once the area's enemies are down.
		assertEquals(1, Game.objectiveState);
		assertNull(Game.activeArea);
		Play.put(905, 130);
		Play.ticks(2);
		assertEquals(Play.byId(39), Game.activeArea);
		// Trigger 43 waits for enemy 40 to fall, then arms the sound 44.
		Game.resumePending = false;
		Actor enemy = Play.byId(40);
		enemy.health = 1;
		Play.strike(enemy);
		for (int t = 0; t < 60 && Game.findActor(43) != null; t++) {
			Game.tick();
		}
		assertNull(Game.findActor(43));
		assertTrue(Game.resumePending);
		// An enemy already gone counts as fallen.
		Play.start(2);
		Game.resumePending = false;
		Game.removeActor(Play.byId(40));
		Play.ticks(60);
		assertNull(Game.findActor(43));
		assertTrue(Game.resumePending);
	}

	// Waits for a crawler coming from the right (-1) or the left (1)
	private static Actor crawler(int direction) {
		for (int t = 0; t < 60; t++) {
			Game.tick();
			for (int i = 0; i < Game.actorCount; i++) {
				if (Game.actors[i].type == 20 && Game.actors[i].velX * direction > 0) {
					return Game.actors[i];
				}
			}
		}
		return null;
	}

	@Test
	public void spawnersReleaseChildrenAndCrawlers() {
		Play.start(3);
		Play.put(305, 130);
		Actor grid = Play.byId(31);
		assertTrue(awake(grid));
		int children = 0;
		for (int i = 0; i < Game.actorCount; i++) {
			children += Game.actors[i].type == 18 && Game.actors[i] != grid ? 1 : 0;
		}
		assertEquals(6, children);
		// Group 1 is released first, into its blow.
		Play.ticks(12);
		int released = 0;
		for (int i = 0; i < Game.actorCount; i++) {
			Actor child = Game.actors[i];
			if (child.type == 18 && child != grid) {
				assertEquals(child.id == -1 ? 1 : 0, child.state == 1 ? 1 : 0);
				released += child.state == 1 ? 1 : 0;
			}
		}
		assertEquals(3, released);
		// After its passes the spawner ends its children and goes; the area clears.
		Play.ticks(300);
		assertNull(Game.findActor(31));
		assertNull(Game.findActor(30));
		assertTrue(Game.areaClear);
		// The lane spawner sends crawlers across, which hurt on touch and break under blows.
		Play.put(805, 130);
		Actor crawler = crawler(-1);
		Play.put(crawler.fixedX - 40, crawler.fixedY);
		Play.ticks(8);
		assertEquals(100 - (100 / 5 - Game.defense), Game.hp);
		crawler = crawler(1);
		Game.player.facingLeft = true;
		// Crawlers are low: the blow lands from a little further down.
		Play.put(crawler.fixedX + 70, crawler.fixedY + 15);
		Play.tap(Play.FIRE);
		Play.ticks(3);
		assertEquals(2, crawler.state);
		assertEquals(100 - (100 / 5 - Game.defense), Game.hp);
		// The spawner stays until its last crawler has gone.
		for (int t = 0; t < 300 && Game.findActor(34) != null; t++) {
			Game.tick();
		}
		assertNull(Play.find(20));
	}

	@Test
	public void aFightAreaThatClearsMidPhaseLeavesNoPhaseBehind() {
		Play.start(2);
		Play.put(905, 130);
		Play.ticks(31);
		// Felled before the area's phase cycle moves on, its enemies go while the next phase runs.
		for (int id : new int[] {40, 42}) {
			Actor enemy = Play.byId(id);
			enemy.health = 1;
			Play.strike(enemy);
		}
		for (int t = 0; t < 100 && Game.activeArea != null; t++) {
			Game.tick();
		}
		assertNull(Game.activeArea);
		// The enemies of the next area fight as usual.
		Play.put(420, 130);
		Play.tap(Play.FIRE);
		Play.ticks(2);
		assertEquals(Play.byId(35), Game.activeArea);
		Actor enemy = Play.byId(36);
		Play.strike(enemy);
		assertTrue(enemy.health < enemy.maxHealth);
	}
}
