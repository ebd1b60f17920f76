/*
 * Tests Game's base rules directly, without a level, except where input, crits and levels need
 * Play.start to set up a running game. The checks cover random ranges, fixed-point trigonometry
 * with 256 as one, key masks with press and double-tap timing, crit damage, drop-table sums and
 * the level cap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The rules that the fight rests on: numbers, input, crits, drops and levels
public class RulesTest {
	@Test
	public void randomStaysInItsRange() {
		// The upper bound is exclusive, and a maximum not above the minimum gives the minimum
		// back, as (5, 3) gives 5.
		assertEquals(15, Game.random(15, 15));
		assertEquals(5, Game.random(5, 3));
		boolean[] seen = new boolean[3];
		for (int i = 0; i < 300; i++) {
			int r = Game.random(0, 3);
			assertTrue(r >= 0 && r < 3);
			seen[r] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
	}

	@Test
	public void anglesAndFixedPointTrigonometry() {
		// Results are scaled by 256, so cos 45 is 256 × 0.7071 ≈ 181, and degrees wrap, so sin 450
		// equals sin 90.
		assertEquals(256, Game.cos(0));
		assertEquals(256, Game.sin(90));
		assertEquals(-256, Game.cos(180));
		assertEquals(-256, Game.sin(-90));
		assertEquals(256, Game.sin(450));
		assertEquals(181, Game.cos(45));
		// angleOf turns a vector into degrees 0 to 359, so (3, -3) gives 315.
		assertEquals(0, Game.angleOf(5, 0));
		assertEquals(90, Game.angleOf(0, 5));
		assertEquals(180, Game.angleOf(-5, 0));
		assertEquals(270, Game.angleOf(0, -5));
		assertEquals(315, Game.angleOf(3, -3));
	}

	@Test
	public void keysAreDownPressedAndDoubleTapped() {
		Play.start(0);
		Game.keyDown(Play.RIGHT);
		Game.tick();
		// The masks join the arrow and its digit key.
		assertTrue(Game.isKeyDown(8256));
		assertTrue(Game.isKeyPressed(8256));
		assertFalse(Game.wasKeyTapped(8256));
		Game.tick();
		assertTrue(Game.isKeyDown(8256));
		// A held key counts as pressed only on its first tick.
		assertFalse(Game.isKeyPressed(8256));
		Game.keyUp(Play.RIGHT);
		Game.tick();
		assertFalse(Game.isKeyDown(8256));
		Game.keyDown(Play.RIGHT);
		Game.tick();
		// A release and a press one tick apart count as a double tap.
		assertTrue(Game.wasKeyTapped(8256));
		Game.keyUp(Play.RIGHT);
		// A second press long after the first is no double tap.
		Play.ticks(10);
		Game.keyDown(Play.RIGHT);
		Game.tick();
		assertTrue(Game.isKeyPressed(8256));
		assertFalse(Game.wasKeyTapped(8256));
		Game.keyUp(Play.RIGHT);
		// The digit key 6 is right too.
		Game.keyDown(1 << 6);
		assertTrue(Game.isKeyDown(8256));
		Game.keyUp(1 << 6);
	}

	@Test
	public void aCritDealsHalfAgainAndIsShown() {
		Play.start(1);
		Play.put(540, 150);
		Play.hold(Play.RIGHT, 10);
		Actor enemy = Play.byId(31);
		Game.critChance = 200;
		Play.strike(enemy);
		// With attack 10, for example, the crit takes 10 * 3 / 2 = 15.
		assertEquals(enemy.maxHealth - Game.attack * 3 / 2, enemy.health);
		int flash = enemy.critFlash;
		assertTrue(flash > 0);
		Play.ticks(2);
		assertEquals(flash - 1, enemy.critFlash);
	}

	@Test
	public void dropChancesAndLevelThresholds() {
		for (short[] row : Game.dropTable) {
			int sum = 0;
			for (short chance : row) {
				sum += chance;
			}
			assertTrue(sum <= 100);
		}
		Play.start(0);
		int next = Game.nextLevelExp;
		// Each of 48 level-ups raises the threshold; the next reaches level 49, where the
		// threshold becomes -1.
		for (int level = 1; level < 49; level++) {
			Game.levelUp();
			assertEquals(level, Game.playerLevel);
			assertTrue(Game.nextLevelExp > next);
			next = Game.nextLevelExp;
		}
		Game.levelUp();
		assertEquals(49, Game.playerLevel);
		assertEquals(-1, Game.nextLevelExp);
		// At the cap, experience is cleared on the next tick and the player stays in state 0.
		Game.experience = 500;
		Play.ticks(1);
		assertEquals(0, Game.experience);
		assertEquals(0, Game.player.state);
	}
}
