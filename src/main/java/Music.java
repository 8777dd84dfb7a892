import javax.microedition.lcdui.Graphics;

/**
 * Sound (silent: the sound data is missing), the debug switch, and the title and loading backdrops.
 */
public final class Music {
	/** Set by GameMidlet from the application property "Debug-Cheats" (true = on). */
	static boolean debug;

	public static void start() {
	}

	public static void setEnabled(boolean enabled) {
	}

	public static void setTutorialDone(boolean done) {
	}

	public static void onScreenChanged() {
	}

	public static void release() {
	}

	public static void resume() {
	}

	public static boolean isDebug() {
		return debug;
	}

	/** Fills the backdrop and draws title text textId at the top. */
	public static void drawTitle(Graphics g, int textId) {
		fill(g);
		DCmDollars.getTitleFont().drawString(g, TextStore.getText(textId), Screen.getWidth() / 2, 4, Graphics.TOP | Graphics.HCENTER);
	}

	/** Fills the backdrop and draws a progress bar filled to percent. */
	public static void drawProgress(Graphics g, int percent) {
		fill(g);
		int w = Screen.getWidth() * 3 / 4;
		int x = Screen.getWidth() / 8;
		int y = Screen.getHeight() / 2;
		g.fillRect(x, y, w * percent / 100, 8);
		g.drawRect(x, y, w, 8);
	}

	private static void fill(Graphics g) {
		g.setColor(0xA2C4E5);
		g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
		g.setColor(0);
	}
}
