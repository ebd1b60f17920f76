// The player's combo tables and the reactions to the player's blows
public interface ActionTables {
	// Rows of {player state, player hit-stop ticks, enemy hit-stop ticks, sound id}
	int[][] HIT_REACTIONS = {
		{9, 2, 3, 1}, {10, 2, 3, 1}, {11, 2, 3, 1}, {12, 2, 4, 2}, {13, 3, 5, 2}, {14, 2, 4, 2},
		{15, 2, 3, 3}, {16, 2, 3, 3}, {17, 2, 3, 3}, {18, 3, 5, 3}, {19, 2, 4, 2},
		{23, 1, 2, 1}, {24, 1, 2, 1}, {26, 2, 3, 2}, {30, 4, 6, 4}
	};

	// Fire in states 9 to 12 chains the ground combo up to 13.
	int[] PRIMARY_COMBOS = {9, 10, 11, 12, 13, 65568, 65568, 65568, 65568};

	// Up in state 10 starts the chain 15 to 18, which then plays on by itself.
	int[] SECONDARY_COMBOS = {10, 15, 16388};

	// Down in state 12 ends the combo with the rising blow 19.
	int[] TERTIARY_COMBOS = {12, 19, 33024};
}
