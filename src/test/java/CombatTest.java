import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

// Fight, skills, enemies striking back, defeat and growth, pick-ups
public class CombatTest {
	// Walks into the fight area of level 1, which wakes its two enemies
	private static Actor wakeEnemy() {
		Play.start(1);
		Play.put(540, 150);
		Play.hold(Play.RIGHT, 10);
		return Play.byId(31);
	}

	// Taps fire every few ticks and collects the player's states
	private static Set<Integer> fire(int ticks) {
		Set<Integer> states = new HashSet<>();
		for (int t = 0; t < ticks; t++) {
			if (t % 4 == 0) {
				Game.keyDown(Play.FIRE);
			}
			Game.tick();
			Game.keyUp(Play.FIRE);
			states.add(Game.player.state);
		}
		return states;
	}

	@Test
	public void fireChainsTheComboAndBlowsLand() {
		Actor enemy = wakeEnemy();
		assertEquals(0x10, enemy.flags & 0x30);
		int health = enemy.health;
		Play.strike(enemy);
		assertEquals(9, Game.player.state);
		// The blow takes the attack from the enemy's health and plays its hurt state.
		assertEquals(health - Game.attack, enemy.health);
		assertEquals(5, enemy.state);
		assertEquals(enemy, Game.lastTarget);
		assertEquals(1, Game.comboCount);
		boolean sparks = false;
		for (int[] emitter : Game.emitters) {
			sparks |= emitter[4] > 0;
		}
		assertTrue(sparks);
		// More presses chain the ground combo to 13, whose blow knocks the enemy up.
		Set<Integer> states = fire(40);
		assertTrue(states.containsAll(Set.of(10, 11, 12, 13)));
		assertTrue(enemy.state >= 6 || enemy.fixedZ > 0 || enemy.health <= 0);
	}

	@Test
	public void comboBranchesAndDashAttack() {
		Play.start(1);
		// Up in state 10 starts the chain 15 to 18, which plays on by itself.
		Play.tap(Play.FIRE);
		Set<Integer> states = new HashSet<>();
		for (int t = 0; t < 60 && !states.contains(18); t++) {
			Game.keyDown(Game.player.state == 9 ? Play.FIRE : Game.player.state == 10 ? Play.UP : 0);
			Game.tick();
			Game.keyUp(Play.FIRE | Play.UP);
			states.add(Game.player.state);
		}
		assertTrue(states.containsAll(Set.of(10, 15, 16, 17, 18)));
		Play.ticks(40);
		// Down in state 12 ends the combo with 19.
		states.clear();
		for (int t = 0; t < 60 && !states.contains(19); t++) {
			int state = Game.player.state;
			Game.keyDown(state == 0 || state == 9 || state == 10 || state == 11 ? Play.FIRE : state == 12 ? Play.DOWN : 0);
			Game.tick();
			Game.keyUp(Play.FIRE | Play.DOWN);
			states.add(Game.player.state);
		}
		assertTrue(states.contains(19));
		assertFalse(states.contains(13));
		Play.ticks(40);
		// Fire during a dash is the dash attack.
		Play.tap(Play.RIGHT);
		Game.keyDown(Play.RIGHT);
		Game.tick();
		assertEquals(3, Game.player.state);
		Game.keyUp(Play.RIGHT);
		Play.tap(Play.FIRE);
		assertEquals(14, Game.player.state);
	}

	@Test
	public void skillsSpendMpAndHitTheEnemies() {
		Actor enemy = wakeEnemy();
		Actor other = Play.byId(32);
		int[] keys = {2, 8, 512};
		int[] costs = {10, 20, 40};
		for (int i = 0; i < 3; i++) {
			Game.mp = 50;
			enemy.health = other.health = 500;
			Play.put(enemy.fixedX - 70, enemy.fixedY);
			Play.tap(keys[i]);
			assertEquals(50 - costs[i], Game.mp);
			boolean flashed = false;
			boolean shots = false;
			for (int t = 0; t < 60 && Game.player.state != 0; t++) {
				Game.tick();
				flashed |= Game.flashActive != 0;
				shots |= Play.find(155) != null || Play.find(156) != null;
			}
			assertTrue(enemy.health < 500 || other.health < 500);
			assertTrue(i == 0 ? shots : flashed);
		}
		// Without the MP nothing is cast and a popup says so.
		Game.mp = 5;
		Play.tap(512);
		assertEquals(5, Game.mp);
		assertTrue(Game.player.state < 3);
		assertEquals(10, Game.popupTypes[Game.popupCount - 1]);
	}

	// Stands still among the woken enemies until the HP is down to the given value, for at most the
	// given ticks. Each blow costs the striker's attack less defence, at least 1, and knocks the
	// player back or down.
	private static void standBy(int hp, int ticks) {
		for (int t = 0; t < ticks && Game.hp > hp; t++) {
			int before = Game.hp;
			Game.tick();
			if (Game.hp != before && Game.hp > 0) {
				// Type 8 has row 0 of the stats, type 10 row 1.
				int cost = before - Game.hp;
				assertTrue(cost == Math.max(1, Game.enemyStats[0][2][0] - Game.defense)
					|| cost == Math.max(1, Game.enemyStats[1][2][0] - Game.defense));
				assertTrue(Game.player.state == 4 || Game.player.state == 5);
			}
		}
	}

	@Test
	public void enemiesStrikeBackAndDeathEndsInAContinue() {
		wakeEnemy();
		int defense = Game.defense;
		// Against a defence above the attack a blow still takes 1.
		Game.defense = 100;
		standBy(Game.maxHp - 1, 1000);
		assertEquals(Game.maxHp - 1, Game.hp);
		// They strike from where they stand, 40 to 120 px off, so standing still the player falls
		// within 6000 ticks.
		Game.defense = defense;
		standBy(0, 6000);
		Play.ticks(60);
		assertEquals(12, Game.levelState);
		assertEquals(0, Game.hp);
		Play.ticks(12);
		Play.tap(Play.FIRE);
		assertEquals(0, Game.levelState);
		assertEquals(Game.maxHp, Game.hp);
		assertEquals(Game.respawnX, Game.player.fixedX);
		assertTrue(Actor.barrierTimer > 0);
	}

	@Test
	public void defeatGivesExperienceAndLevelsUp() {
		Actor enemy = wakeEnemy();
		Game.experience = Game.nextLevelExp - 1;
		enemy.health = 1;
		Play.strike(enemy);
		for (int t = 0; t < 100 && Game.findActor(31) != null; t++) {
			Game.tick();
		}
		// The enemy falls, blinks and goes; its experience shows in a popup.
		assertNull(Game.findActor(31));
		assertEquals(1, Game.killCount);
		assertTrue(Game.experience >= Game.nextLevelExp || Game.playerLevel == 1);
		int maxHp = Game.maxHp;
		Set<Integer> states = new HashSet<>();
		for (int t = 0; t < 40 && Game.playerLevel == 0; t++) {
			Game.tick();
			states.add(Game.player.state);
		}
		assertTrue(states.contains(61));
		assertEquals(1, Game.playerLevel);
		assertTrue(Game.maxHp > maxHp);
		assertEquals(Game.maxHp, Game.hp);
		assertEquals(0, Game.popupTypes[Game.popupCount - 1]);
	}

	@Test
	public void itemsAreTakenOnTouchUpToTheMaximum() {
		Play.start(1);
		Actor hpItem = Play.byId(46);
		Game.hp = Game.maxHp - 5;
		Play.put(hpItem.fixedX, hpItem.fixedY);
		assertEquals(Game.maxHp, Game.hp);
		assertNull(Game.findActor(46));
		assertEquals(2, Game.popupTypes[Game.popupCount - 1]);
		int gold = Game.gold;
		Actor goldItem = Play.byId(47);
		Play.put(goldItem.fixedX, goldItem.fixedY);
		assertEquals(gold + Game.itemTable[1][4], Game.gold);
		// A dropped item flies off as an enemy's does, and is taken only once it has landed,
		// where it lies.
		Game.player.spawnAt(27, 25, 3, 0);
		Actor mpItem = Actor.spawnedActor;
		mpItem.velX = 768;
		mpItem.velZ = 12800;
		mpItem.heightLimit = 130;
		Game.mp = 0;
		Play.ticks(4);
		Play.put(mpItem.fixedX, mpItem.fixedY);
		assertEquals(0, Game.mp);
		Play.ticks(30);
		assertEquals(0, Game.mp);
		Play.put(mpItem.fixedX, mpItem.fixedY);
		assertEquals(Game.itemTable[1][3], Game.mp);
	}
}
