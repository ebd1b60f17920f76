// Sprite sheets of the actor types and the scenes that frame each level
public interface LevelData {
	// Sheet id by actor type; -1 for types drawn without a sheet
	int[] SPRITE_IDS = {
		0, -1, -1, -1, -1, -1, 6, -1, 8, 7,
		1, 20, 2, 5, 3, -1, 4, 23, -1, -1,
		-1, 14, 14, 14, 14, 14, -1, 25, -1, 14,
		-1, 14, 4, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, 5, -1, -1
	};

	// Four entries per level: the scene lines played when it starts (first, last) and when it
	// is left (first, last); -1 for none
	int[] LEVEL_LINKS = {
		0, 1, 2, 2,
		3, 3, 4, 4,
		5, 5, 6, 6,
		7, 7, 8, 8,
		9, 9, 10, 10,
		11, 11, 12, 12,
		13, 13, 14, 15
	};
}
