/**
 * One achievement card of AchievementManager: its texts, progress and reward counter. The statics are the card
 * layout and art that AchievementManager.initResources sets before the cards are made.
 */
public final class Achievement {
	public static int margin;
	public static int textTop;
	public static int footerY;
	public static int cardWidth;
	public static int cardHeight;
	public static int badgeWidth;
	public static String progressLabel;
	public static String lockedLabel;
	public static String rewardLabel;
	public static Sprite[] backgrounds;
	public static Sprite rewardFrame;
	public static Sprite lockedBadge;

	public int id;
	/** 1 available, 2 not yet available, 3 reached, 4 claimed. */
	public int state;
	public int nameKey;
	public int hintKey;
	public int reward;
	public int progressValue;
	public int progressMax;
	public String name;
	public String[] nameLines;
	/** Shown for a card in state 2: the level it needs, or the locked label when it waits for another achievement. */
	public String description;
	public String progressText;
	public CoordinateMapper rewardCounter;
	private int level;
	private int prereqId;

	public Achievement(int id, int nameKey, int hintKey, int reward, int goal, int level, int prereqId) {
		this.id = id;
		this.nameKey = nameKey;
		this.hintKey = hintKey;
		this.reward = reward;
		this.level = level;
		this.prereqId = prereqId;
		state = 2;
		progressMax = goal;
		name = GameOverlay.getString(nameKey);
		nameLines = Dialog.wrapText(name, DCmDollars.getSmallFont(), cardWidth - 2 * margin);
		rewardCounter = new CoordinateMapper(reward, 1);
		rewardCounter.setSource(GameOverlay.getTextFont());
		rewardCounter.setParam(3);
		refreshText();
	}

	public void setProgress(int value) {
		progressValue = value;
		refreshText();
	}

	public void refreshText() {
		progressText = progressValue + "/" + progressMax;
		description = prereqId == -1 ? GameOverlay.replaceUnitInt(GameOverlay.getString(260), level) : lockedLabel;
	}
}
