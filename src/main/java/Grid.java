/**
 * The cell grids of the map: the object on each cell and the terrain tile of each cell.
 */
public class Grid {
	public static Event[][] cells;
	public static Tower[][] towers;
	public static Sprite primarySprite, secondarySprite;
	public static boolean pendingRemoval;
	public static int pendingX, pendingY;
	public static Event activeEvent;
	public static int selectedCount;

	/** The object whose linked objects pollEvent returns, and the next item to look at. */
	private static Event gathered;
	private static int next;

	public static void placePrimary(int x, int y) {
		towers[x][y] = new Tower(1);
	}

	public static void placeSecondary(int x, int y) {
		towers[x][y] = new Tower(2);
	}

	/** Production objects need no registration: the world advances every object. */
	public static void registerEvent(Event e) {
	}

	public static int computeLevel(Tower[][] tiles, int x, int y, boolean a, boolean b, boolean c) {
		return tiles[x][y].getValue();
	}

	public static void setOwner(int x, int y, int owner) {
	}

	public static void restoreLevel(int x, int y, int level, boolean b) {
		towers[x][y].level = level;
	}

	public static void applyLevel(Tower[][] tiles, int x, int y, int level) {
		tiles[x][y].level = level;
	}

	/** The cell touches the object's footprint or lies under it. */
	public static boolean isNear(int x, int y, Event e) {
		return x >= e.getCellX() - 1 && x <= e.getCellX() + e.getWidth() && y >= e.getCellY() - 1 && y <= e.getCellY() + e.getHeight();
	}

	/**
	 * commit: puts e on the cells of its footprint (leaving the cells it stood on before).
	 * Otherwise: gathers the objects linked to e (their parent is e) for pollEvent and count.
	 */
	public static void place(Event e, boolean commit) {
		gathered = e;
		next = 0;
		if (!commit)
			return;
		for (int x = 0; x < cells.length; x++)
			for (int y = 0; y < cells[0].length; y++)
				if (cells[x][y] == e)
					cells[x][y] = null;
		for (int x = e.getCellX(); x < e.getCellX() + e.getWidth(); x++)
			for (int y = e.getCellY(); y < e.getCellY() + e.getHeight(); y++)
				cells[x][y] = e;
		GameController.invalidateGrid();
	}

	public static Event pollEvent(int type) {
		ItemList list = ActionEvent.items;
		while (next < list.count) {
			Event e = list.items[next++];
			if (gathered.v[0] != 0 && e.v[9] == gathered.v[0] && e.getType() == type)
				return e;
		}
		return null;
	}

	public static int count(int type, boolean b) {
		int n = 0;
		next = 0;
		while (pollEvent(type) != null)
			n++;
		return n;
	}

	/** The sign id (40-63) of the sign marker on the cell, -1 if none. */
	public static int indexOf(int x, int y) {
		Event e = cells[x][y];
		return e != null && e.getKind() == 6 && e.getCode() >= 64 && e.getCode() <= 87 ? e.getCode() - 24 : -1;
	}

	/** The cell is not buildable ground or another live object stands on it. */
	public static boolean isOccupied(Event e, int x, int y) {
		Event o = cells[x][y];
		return towers[x][y] == null || towers[x][y].getType() != 2 || o != null && o != e && o.isActive();
	}
}
