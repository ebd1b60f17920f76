import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The start on level 0 and the player's movement
public class StartAndMoveTest {
	@Test
	public void levelZeroLoadsAndDraws() {
		Game.newGame();
		assertEquals(0, Game.level);
		// The opening scene plays first, and fire goes on.
		assertEquals(21, Game.levelState);
		Play.skipScene();
		assertEquals(0, Game.levelState);
		assertEquals(0, Game.player.type);
		assertTrue(Game.actorCount > 10);
		assertEquals(20, Game.getTile(0, 0));
		assertEquals(0, Game.getTile(3, 8));
		// Outside the grid reads as solid.
		assertEquals(20, Game.getTile(-1, 8));
		Play.ticks(1);
		// The player's sheet colour is drawn at its feet, the wall's at the top.
		assertEquals(0x33aaff, Play.pixel(Game.player.fixedX - Game.cameraX, Game.player.fixedY - Game.cameraY - 10));
		assertEquals(0x707888, Play.pixel(100, 30));
	}

	@Test
	public void directionsTurnRunAndDash() {
		Play.start(0);
		Actor player = Game.player;
		Play.hold(Play.LEFT, 1);
		assertTrue(player.facingLeft);
		int x = player.fixedX;
		Play.hold(Play.RIGHT, 20);
		assertFalse(player.facingLeft);
		assertEquals(2, player.state);
		assertTrue(player.fixedX > x + 100);
		Play.ticks(3);
		assertEquals(0, player.state);
		Play.tap(Play.RIGHT);
		Game.keyDown(Play.RIGHT);
		Play.ticks(1);
		assertEquals(3, player.state);
		Game.keyUp(Play.RIGHT);
	}

	@Test
	public void solidTilesStopAndCornersSlide() {
		Play.start(0);
		Actor player = Game.player;
		// The wall above the floor stops the player.
		Play.hold(Play.UP, 40);
		assertTrue(player.fixedY - 44 >= 70 && player.fixedY < 140);
		// The pillar at column 8 turns a run into a slide down round its corner.
		Play.put(120, 150);
		Play.hold(Play.RIGHT, 16);
		assertTrue(player.fixedX > 180);
		assertTrue(player.fixedY > 150);
		// The camera follows inside the level.
		assertEquals(player.fixedX - 160, Game.cameraX);
		Play.put(40, 170);
		assertEquals(0, Game.cameraX);
		assertNotEquals(20, Game.getTile(player.fixedX / 20, player.fixedY / 20));
	}
}
