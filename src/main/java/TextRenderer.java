import javax.microedition.lcdui.Graphics;

/**
 * A number font. Its digit sprite is a placeholder, so the digits are drawn with the small text font.
 * Every map mode draws the decimal digits of its value on Screen.getCanvas() and returns their width;
 * while measure-only, nothing is drawn.
 */
public final class TextRenderer {
	private static final Font FONT = DCmDollars.getSmallFont();
	private static boolean measureOnly;
	private int value;
	private int lastValue;
	private int lastAnchor;

	public TextRenderer(int spriteId, boolean flag) {
	}

	/** The system font needs no reloading. */
	public static void reload() {
	}

	public static void setMeasureOnly(boolean on) {
		measureOnly = on;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getHeight() {
		return FONT.getHeight();
	}

	/** Draws the value of the last map call again, with its anchor. */
	public void drawAt(int x, int y) {
		draw(lastValue, x, y, lastAnchor);
	}

	/** Draws value with a text font, zero-padded to minDigits (-1: as many digits as needed). */
	public static void drawNumber(Graphics g, int value, int minDigits, int x, int y, int anchor, Font font) {
		String text = String.valueOf(value);
		while (text.length() < minDigits) {
			text = "0" + text;
		}
		font.drawString(g, text, x, y, anchor);
	}

	public int mapIndexed(int v, int x, int y, int anchor) {
		return draw(v, x, y, anchor);
	}

	public int mapWrapped(int v, int x, int y, int anchor) {
		return draw(v, x, y, anchor);
	}

	public int mapLinear(int x, int y, int anchor) {
		return draw(value, x, y, anchor);
	}

	public int mapRounded(int v, int x, int y, int anchor) {
		return draw(v, x, y, anchor);
	}

	public int mapStaggered(int v, int x, int y, int anchor) {
		return draw(v, x, y, anchor);
	}

	/** Mode 5 has no value to draw (its token array is never given). */
	public int mapPlain(int[] tokens, int x, int y, int anchor) {
		return 0;
	}

	public int mapDiagonal(int v, int x, int y, int anchor) {
		return draw(v, x, y, anchor);
	}

	public int mapSkewed(int v, int x, int y, int anchor) {
		return draw(v, x, y, anchor);
	}

	private int draw(int v, int x, int y, int anchor) {
		lastValue = v;
		lastAnchor = anchor;
		String text = String.valueOf(v);
		int width = FONT.stringWidth(text);
		if (!measureOnly) {
			// lcdui text takes no VCENTER anchor, so the anchor is applied here and the text drawn from its top left
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= width / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= width;
			}
			if ((anchor & Graphics.VCENTER) != 0) {
				y -= FONT.getHeight() / 2;
			} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
				y -= FONT.getHeight();
			}
			FONT.drawString(Screen.getCanvas().getGraphics(), text, x, y, Graphics.TOP | Graphics.LEFT);
		}
		return width;
	}
}
