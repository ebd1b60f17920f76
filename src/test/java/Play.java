import java.util.Random;

// Drives the game headless as a player would: keys through Game's input, ticks through Game's loop
final class Play {
	static final int LEFT = 0x1000;
	static final int RIGHT = 0x2000;
	static final int UP = 0x4000;
	static final int DOWN = 0x8000;
	static final int FIRE = 0x10000;

	// A new game on the shipped data, past the opening scene
	static void start(int level) {
		Game.rng = new Random(7);
		Game.newGame();
		if (level != 0) {
			Game.loadLevel(level);
		}
		skipScene();
	}

	static void ticks(int count) {
		for (int i = 0; i < count; i++) {
			Game.tick();
		}
	}

	static void tap(int key) {
		Game.keyDown(key);
		Game.tick();
		Game.keyUp(key);
		Game.tick();
	}

	static void hold(int key, int count) {
		Game.keyDown(key);
		ticks(count);
		Game.keyUp(key);
	}

	static void skipScene() {
		for (int i = 0; i < 20 && Game.levelState == 21; i++) {
			tap(FIRE);
		}
	}

	// Places the player, as a warp does
	static void put(int x, int y) {
		Game.player.fixedX = x;
		Game.player.fixedY = y;
		Game.tick();
	}

	static Actor find(int type) {
		for (int i = 0; i < Game.actorCount; i++) {
			if (Game.actors[i] != null && Game.actors[i].type == type) {
				return Game.actors[i];
			}
		}
		return null;
	}

	// The back buffer's pixel at a screen position
	static int pixel(int x, int y) {
		int[] out = new int[1];
		Game.backBuffer.getRGB(out, 0, 1, x, y, 1, 1);
		return out[0] & 0xffffff;
	}

	static Actor byId(int id) {
		return Game.findActor(id);
	}

	// Stands the player just left of the actor, facing it
	static void beside(Actor actor) {
		Game.player.facingLeft = false;
		put(actor.fixedX - 26, actor.fixedY);
	}

	// Walks up to the actor and fires until a blow lands
	static void strike(Actor actor) {
		int health = actor.health;
		for (int t = 0; t < 100 && actor.health == health; t++) {
			if (Game.player.state == 0) {
				beside(actor);
				Game.keyDown(FIRE);
			}
			Game.tick();
			Game.keyUp(FIRE);
		}
	}
}
