/**
 * The terrain tile of a cell: type 1 primary, 2 buildable. Its owner and state (Grid.setOwner,
 * setState, remove) are read by nothing, so they are not kept.
 */
public class Tower {
	int type, level;

	Tower(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setState(byte state) {
	}

	/** The tile's level. */
	public int getValue() {
		return level;
	}

	public static void remove(Tower tower) {
	}
}
