/**
 * The store (screen 28) and the product table (nothing to do with sound). A production object makes the product whose
 * id it carries (Event.getRows()); the store shows that product in the object's timed dialog, and buying it
 * (Effects.confirmPurchase) starts the object's cycle.
 */
public final class AudioManager {
	/**
	 * One row per product: name text id, icon sprite id, cycle length ms, the three rows of the timed dialog (row 0 is
	 * the price paid in the store), money reward, points reward.
	 */
	private static final int[][] PRODUCTS = {
		{ 340, 327853, 20000, 100, 1, 1, 250, 20 },
		{ 341, 327742, 45000, 200, 2, 1, 600, 45 },
		{ 342, 327829, 90000, 400, 3, 2, 1300, 90 },
		{ 343, 327815, 180000, 800, 4, 2, 2800, 180 }
	};

	/** Number of product icons loaded (one per load step). */
	private static int loaded;

	/** Loads the product names. */
	public static void init() {
		for (int i = 0; i < PRODUCTS.length; i++)
			TextStore.getText(PRODUCTS[i][0]);
	}

	/** One step: the icon of the next product. */
	public static void load(boolean flag) {
		ResourceHandles.acquire(PRODUCTS[loaded++][1], true);
	}

	public static boolean isLoaded() {
		return loaded == PRODUCTS.length;
	}

	public static int getProgress() {
		return loaded;
	}

	public static int getTotal() {
		return PRODUCTS.length;
	}

	public static void clear() {
		for (; loaded > 0; loaded--)
			ResourceHandles.release(PRODUCTS[loaded - 1][1]);
	}

	public static void reset() {
		clear();
	}

	/** The object the store opens for: its product is shown in the timed dialog (with its running cycle, if any). */
	public static void add(Event event) {
		GameEntry timer = event.getComponent(111);
		GameOverlay.setGameState(event);
		GameOverlay.showTimedChoice(TextStore.getText(event.getTextId()), timer == null ? 0 : timer.getValue(), getDuration(event), getStart(event), getStep(event), getRepeat(event), event.getColumns(), event.getRows());
	}

	public static void update(int ms) {
		GameOverlay.updateProgress();
	}

	public static void draw(Canvas canvas) {
		GameOverlay.drawDialogContent(canvas);
	}

	/** The store offers one product, so it has no keys of its own: buy (0, fire) and back (5) are GameController's. */
	public static void handleInput(int action, int type, int key) {
	}

	public static String getLabel(int product) {
		return TextStore.getText(PRODUCTS[product][0]);
	}

	public static int getIconId(int product) {
		return PRODUCTS[product][1];
	}

	public static int getDuration(Event event) {
		return PRODUCTS[event.getRows()][2];
	}

	public static int getStart(Event event) {
		return PRODUCTS[event.getRows()][3];
	}

	public static int getStep(Event event) {
		return PRODUCTS[event.getRows()][4];
	}

	public static int getRepeat(Event event) {
		return PRODUCTS[event.getRows()][5];
	}

	public static int getMoneyReward(Event event) {
		return PRODUCTS[event.getRows()][6];
	}

	public static int getPointsReward(Event event) {
		return PRODUCTS[event.getRows()][7];
	}
}
