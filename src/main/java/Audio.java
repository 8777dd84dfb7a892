/**
 * The player's profile (nothing to do with sound): money, experience points and level, the cell
 * the camera starts on, the object the camera follows and the camera.
 */
public class Audio {

	/** Points needed for levels 1 to 25 and the top of level 25. */
	private static final int[] LEVEL_POINTS = {
		0, 100, 250, 450, 700, 1000, 1400, 1900, 2500, 3200, 4000, 5000, 6200,
		7600, 9200, 11000, 13000, 15500, 18500, 22000, 26000, 30500, 35500, 41000, 47000, 54000
	};

	private static int money, points, startX, startY;
	private static Event hero;
	private static final Viewport view = new Viewport();

	/** A new profile; the camera starts in the middle of the tutorial's cells. */
	public static void init() {
		money = 2000;
		points = 0;
		startX = 45;
		startY = 31;
		hero = new Event();
		hero.setPosition(startX * 12, startY * 12);
	}

	public static void reset() {
		init();
	}

	public static DataStream readData(DataStream in) {
		if (in != null) {
			money = in.readInt();
			points = in.readInt();
			startX = in.readInt();
			startY = in.readInt();
		}
		return in;
	}

	/** The camera's cell is saved as the next start cell. */
	public static DataStream writeData(DataStream out) {
		if (out != null) {
			out.writeInt(money);
			out.writeInt(points);
			out.writeInt((int) hero.getX() / 12);
			out.writeInt((int) hero.getY() / 12);
		}
		return out;
	}

	public static Viewport getView() {
		return view;
	}

	public static Event getHero() {
		return hero;
	}

	public static int getStartX() {
		return startX;
	}

	public static int getStartY() {
		return startY;
	}

	/** Money, level and points changes show in the HUD at once. */
	public static void addMoney(int amount) {
		money += amount;
		GameOverlay.showMoney(money);
	}

	/** Points stop at the top of level 25; a new level opens the level splash. */
	public static void addPoints(int amount) {
		int old = getLevel();
		points = Math.min(points + amount, LEVEL_POINTS[25]);
		int level = getLevel();
		GameOverlay.showLevel(level);
		GameOverlay.showPoints(points, getMin(), getMax());
		if (level != old && ActionEvent.listener != null)
			ActionEvent.listener.onItemAction(1002, hero);
	}

	public static boolean canAfford(int amount) {
		if (money < amount)
			return false;
		addMoney(-amount);
		return true;
	}

	public static int getCurrent() {
		return money;
	}

	/** The level whose points bounds hold the points. */
	public static int getLevel() {
		int level = 1;
		while (level < 25 && points >= LEVEL_POINTS[level])
			level++;
		return level;
	}

	public static int getValue() {
		return points;
	}

	public static int getMin() {
		return LEVEL_POINTS[getLevel() - 1];
	}

	public static int getMax() {
		return LEVEL_POINTS[getLevel()];
	}
}
