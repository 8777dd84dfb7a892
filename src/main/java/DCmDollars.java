/**
 * The text fonts of the game, on the system font (lcdui style 0 plain, 1 bold; size 8 small, 0 medium, 16 large).
 */
public final class DCmDollars {
	private static final Font DEFAULT = new Font(0, 0);
	private static final Font TITLE = new Font(1, 0);
	private static final Font LARGE = new Font(0, 16);
	private static final Font SMALL = new Font(0, 8);

	public static Font getDefaultFont() {
		return DEFAULT;
	}

	public static Font getTitleFont() {
		return TITLE;
	}

	public static Font getLargeFont() {
		return LARGE;
	}

	public static boolean useLargeFont() {
		return false;
	}

	public static Font getTextFont() {
		return SMALL;
	}

	public static Font getSmallFont() {
		return SMALL;
	}
}
