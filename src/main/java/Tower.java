/**
 * The terrain tile of a cell: type 1 primary, 2 buildable. A primary tile next to object 37 is
 * owned by it (Grid.setOwner) and attached to it (state 1).
 */
public class Tower {
	int type, owner = -1, level;
	byte state;

	Tower(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setState(byte state) {
		this.state = state;
	}

	/** The tile's level. */
	public int getValue() {
		return level;
	}

	/** Detaches the tile from its owner. */
	public static void remove(Tower tower) {
		tower.owner = -1;
		tower.state = 0;
	}
}
