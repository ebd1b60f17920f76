import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import org.junit.Test;

// The bosses and the achievements
public class BossTest {
	private static int count(int type) {
		int count = 0;
		for (int i = 0; i < Game.actorCount; i++) {
			count += Game.actors[i].type == type ? 1 : 0;
		}
		return count;
	}

	// Plays on for some ticks, through scenes and continues, and collects the boss's states
	private static Set<Integer> fight(Actor boss, int ticks) {
		Set<Integer> states = new HashSet<>();
		for (int t = 0; t < ticks; t++) {
			Play.skipScene();
			if (Game.levelState == 12) {
				Play.ticks(12);
				Play.tap(Play.FIRE);
			}
			Game.tick();
			states.add(boss.state);
		}
		return states;
	}

	// Felling the boss: its fall through state 11, its drops, the achievement and the player being told
	private static void fell(Actor boss, int achievement) {
		boss.health = 1;
		int items = count(27);
		boolean falling = false;
		for (int t = 0; t < 300 && Game.findActor(boss.id) != null; t++) {
			Play.skipScene();
			if (Game.player.state == 0) {
				Play.beside(boss);
				Game.keyDown(Play.FIRE);
			}
			Game.tick();
			Game.keyUp(Play.FIRE);
			falling |= boss.state == 11;
		}
		assertNull(Game.findActor(boss.id));
		assertTrue(falling);
		assertTrue((Game.achievements & 1 << achievement) != 0);
		assertEquals(achievement, Game.achievementShown);
		assertTrue(Game.achievementTimer > 0);
		assertTrue(count(27) > items);
	}

	@Test
	public void theBossOfType12PlaysItsEventsAndFalls() {
		Play.start(3);
		Play.put(1405, 130);
		Play.ticks(1);
		Actor boss = Play.byId(36);
		assertEquals(Play.byId(35), Game.activeArea);
		// Below 75 percent its first event plays.
		boss.health = boss.maxHealth * 70 / 100;
		Play.ticks(1);
		assertEquals(21, Game.levelState);
		Set<Integer> states = fight(boss, 300);
		assertTrue(states.contains(16));
		fell(boss, 14);
	}

	@Test
	public void theBossOfType13SummonsChangesFormAndQuakes() {
		for (int seed = 1; seed <= 5; seed++) {
			Play.start(4);
			Game.rng = new Random(seed);
			// The ally fights the ordinary enemies of its area beside the player, who stands by: they
			// fall to its blows, and the area clears while it stays awake, as it is no enemy.
			Actor ally = Play.byId(30);
			Play.put(205, 130);
			Play.put(405, 130);
			Play.ticks(1);
			assertEquals(Play.byId(35), Game.activeArea);
			for (int t = 0; t < 600 && Game.activeArea != null; t++) {
				fight(ally, 1);
			}
			assertTrue(Game.areaClear);
			assertEquals(0x10, ally.flags & 0x30);
			// Walking on, the player leaves it behind before the boss's area: it sleeps through the
			// boss fight.
			Game.keyDown(Play.RIGHT);
			for (int t = 0; t < 300 && Game.activeArea == null; t++) {
				Game.tick();
			}
			Game.keyUp(Play.RIGHT);
			assertEquals(Play.byId(32), Game.activeArea);
			assertEquals(0x20, ally.flags & 0x30);
			Actor boss = Play.byId(33);
			// Below 90 percent it summons two helpers.
			boss.health = boss.maxHealth * 85 / 100;
			fight(boss, 40);
			// The boss, the sleeping ally and two helpers
			assertEquals(4, count(13));
			// Below 50 percent it takes its alternate form, with the second palette.
			boss.health = boss.maxHealth * 45 / 100;
			fight(boss, 30);
			assertEquals(Game.sprites[30], boss.spriteSet);
			// At 30 percent it returns to its own sheet.
			boss.health = boss.maxHealth * 25 / 100;
			fight(boss, 30);
			assertEquals(Game.sprites[5], boss.spriteSet);
			// Low on health it quakes and blasts, flashing the screen.
			Set<Integer> colours = new HashSet<>();
			Set<Integer> states = new HashSet<>();
			boolean countered = false;
			for (int t = 0; t < 600; t++) {
				boss.health = boss.maxHealth * 15 / 100;
				states.addAll(fight(boss, 1));
				if (Game.flashActive == 1) {
					colours.add(Game.flashColor);
				}
				countered |= Game.counterPopup.state >= 0;
			}
			// Its blows on the player show the counter popup.
			assertTrue(countered);
			assertTrue(states.containsAll(Set.of(17, 23)));
			assertTrue(colours.contains(Game.quakeColors[0]) && colours.contains(Game.blastColors[30]));
			fell(boss, 16);
		}
	}

	@Test
	public void theBossOfType14ThrowsItsPartsSummonsGrabsAndPulses() {
		Play.start(5);
		Play.put(305, 130);
		Play.ticks(1);
		Actor boss = Play.byId(31);
		assertEquals(3, count(152));
		// Below 90 percent it summons two of type 11.
		boss.health = boss.maxHealth * 85 / 100;
		Set<Integer> states = fight(boss, 300);
		assertTrue(states.contains(15));
		assertEquals(2, count(11));
		// Below 60 percent its event plays, below 50 it grabs, below 20 it pulses.
		boss.health = boss.maxHealth * 55 / 100;
		Play.ticks(1);
		assertEquals(21, Game.levelState);
		boss.health = boss.maxHealth * 45 / 100;
		boolean grabbed = false;
		for (int t = 0; t < 300 && !grabbed; t++) {
			fight(boss, 1);
			grabbed = count(153) > 0;
		}
		assertTrue(grabbed);
		boss.health = boss.maxHealth * 15 / 100;
		boolean pulsed = false;
		for (int t = 0; t < 400 && !pulsed; t++) {
			fight(boss, 1);
			pulsed = boss.state == 17 && boss.frame == 9 && Game.flashType == 3;
		}
		assertTrue(pulsed);
		fell(boss, 15);
	}

	@Test
	public void leavingALevelUnlocksItsAchievement() {
		Play.start(1);
		Play.put(2345, 130);
		assertTrue((Game.achievements & 1 << 1) != 0);
		assertEquals(1, Game.achievementShown);
		assertTrue(Game.achievementTimer > 0);
		// Once per level
		Game.achievementShown = -1;
		Play.start(1);
		Game.achievements = 2;
		Play.put(2345, 130);
		assertEquals(-1, Game.achievementShown);
	}
}
