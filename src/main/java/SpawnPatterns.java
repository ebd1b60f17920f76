// Release patterns of the spawners, chosen by the spawner's variant
public interface SpawnPatterns {
	// Rows by columns of group numbers; the groups are released one after another.
	int[][][] GRID_PATTERNS = {
		{{1, 2, 1}, {2, 1, 2}},
		{{1, 2, 3, 4}, {4, 3, 2, 1}}
	};

	// Waves by lanes: negative enters from the left, positive from the right, 1 for state 0,
	// 2 for state 1, 0 for nothing.
	int[][][] LANE_PATTERNS = {
		{{-1, 0, 1}, {0, 2, 0}, {1, 0, -1}},
		{{-2, 1, 0, -1}, {1, 0, -1, 2}}
	};
}
