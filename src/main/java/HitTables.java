// How enemies react to the player's blows, and what bosses drop
public interface HitTables {
	// Rows of {player state, enemy hit state}: 5 hurt, 6 knocked up, 7 knocked high, 8 juggled
	int[][] GROUND_HIT_STATES = {
		{9, 5}, {10, 5}, {11, 5}, {12, 5}, {13, 6}, {14, 7}, {15, 5}, {16, 5}, {17, 6}, {18, 8},
		{19, 6}, {23, 5}, {24, 6}, {26, 7}, {30, 6}
	};

	// The same for an enemy in the air; -1 keeps its current state
	int[][] AIR_HIT_STATES = {
		{9, 8}, {10, 8}, {11, 8}, {12, 8}, {13, 7}, {14, -1}, {15, 8}, {16, 8}, {17, 8}, {18, 8},
		{19, -1}, {23, -1}, {24, -1}, {26, -1}, {30, 8}
	};

	// Item indices dropped by a boss, by the boss's spawnSet
	int[][] BOSS_DROPS = {{6, 7}, {4, 6, 7}, {5, 6, 7, 7}};
}
