/**
 * The unit catalogue and the component factory; also the count popup that GameController asks
 * about, which has nothing to show.
 */
public class UnitRegistry {

	/**
	 * One row per unit, in shop order (0-16 category 1, 17-26 category 2, 27-33 category 3, 34-36
	 * category 4): name text id, required level, bonus, price, value, width, height, category,
	 * count, limit.
	 */
	private static final int[][] UNITS = {
		{ 300, 1, 1, 100, 10, 1, 1, 1, 0, 9 },
		{ 301, 1, 1, 150, 15, 1, 1, 1, 0, 9 },
		{ 302, 2, 2, 250, 25, 2, 1, 1, 0, 9 },
		{ 303, 2, 2, 400, 40, 2, 2, 1, 0, 9 },
		{ 304, 3, 3, 600, 60, 2, 2, 1, 0, 9 },
		{ 305, 4, 3, 800, 80, 1, 1, 1, 0, 9 },
		{ 306, 5, 4, 1000, 100, 1, 1, 1, 0, 9 },
		{ 307, 6, 4, 1300, 130, 2, 2, 1, 0, 9 },
		{ 308, 7, 5, 1600, 160, 2, 2, 1, 0, 9 },
		{ 309, 8, 5, 2000, 200, 2, 2, 1, 0, 9 },
		{ 310, 9, 6, 2500, 250, 3, 2, 1, 0, 9 },
		{ 311, 10, 6, 3000, 300, 3, 2, 1, 0, 9 },
		{ 312, 12, 7, 4000, 400, 3, 3, 1, 0, 9 },
		{ 313, 14, 8, 5000, 500, 3, 3, 1, 0, 9 },
		{ 314, 16, 9, 6500, 650, 3, 3, 1, 0, 9 },
		{ 315, 18, 10, 8000, 800, 3, 3, 1, 0, 9 },
		{ 316, 20, 12, 10000, 1000, 3, 3, 1, 0, 9 },
		{ 317, 1, 1, 200, 20, 1, 1, 2, 0, 9 },
		{ 318, 2, 1, 350, 35, 2, 1, 2, 0, 9 },
		{ 319, 3, 2, 500, 50, 2, 2, 2, 0, 9 },
		{ 320, 5, 2, 800, 80, 2, 2, 2, 0, 9 },
		{ 321, 7, 3, 1200, 120, 2, 2, 2, 0, 9 },
		{ 322, 9, 4, 1800, 180, 2, 2, 2, 0, 9 },
		{ 323, 11, 5, 2500, 250, 3, 2, 2, 0, 9 },
		{ 324, 13, 6, 3500, 350, 3, 2, 2, 0, 9 },
		{ 325, 15, 7, 5000, 500, 3, 3, 2, 0, 9 },
		{ 326, 17, 8, 7000, 700, 3, 3, 2, 0, 9 },
		{ 327, 1, 1, 50, 5, 1, 1, 3, 0, 5 },
		{ 328, 2, 1, 80, 8, 1, 1, 3, 0, 5 },
		{ 329, 4, 2, 150, 15, 1, 1, 3, 0, 5 },
		{ 330, 6, 2, 300, 30, 2, 1, 3, 0, 5 },
		{ 331, 8, 3, 500, 50, 2, 2, 3, 0, 5 },
		{ 332, 10, 4, 800, 80, 2, 2, 3, 0, 5 },
		{ 333, 12, 5, 1200, 120, 2, 2, 3, 0, 5 },
		{ 334, 3, 1, 100, 10, 1, 1, 4, 0, 3 },
		{ 335, 8, 2, 400, 40, 1, 1, 4, 0, 3 },
		{ 336, 15, 3, 1000, 100, 2, 2, 4, 0, 3 }
	};

	/** The catalogue entries, made on first use; ActionEvent.reset drops them with their counts. */
	static Event[] units;

	public static Event getUnit(int index) {
		if (units == null) {
			units = new Event[UNITS.length];
			for (int i = 0; i < UNITS.length; i++) {
				int[] u = UNITS[i];
				Event e = units[i] = new Event();
				int[] v = e.v;
				v[1] = i;
				v[10] = u[0];
				v[26] = u[1];
				v[27] = u[2];
				v[23] = u[3];
				v[11] = u[4];
				v[5] = u[5];
				v[6] = u[6];
				v[2] = u[7];
				v[24] = u[8];
				v[25] = u[9];
				v[7] = 1;
				v[9] = -1;
				v[14] = -1;
				// A placed queue fills in 30 s with its bonus per linked producer.
				if (u[7] == 2) {
					v[19] = 30000;
					v[20] = u[2];
				}
			}
		}
		return units[index];
	}

	/** A new component: 125 starts a pulse at 255 that fades by 16; the rest start at 0. */
	public static GameEntry create(int id) {
		return id == 125 ? new GameEntry(id, 255, 16) : new GameEntry(id, 0, 0);
	}

	public static void refresh(boolean force) {
	}

	public static int getCount() {
		return 0;
	}

	public static boolean isShowing() {
		return false;
	}

	public static void show(GameController controller, boolean a, boolean b) {
	}

	public static void update(int ms) {
	}
}
