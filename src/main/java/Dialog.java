import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameController's modal text dialog: a title and rows of wrapped text, each with an optional icon above it. The
 * caller draws the frame; paint draws the content, scrolled by the keys 2 and 8 when it is taller than the dialog.
 */
public final class Dialog {
	private static final int MARGIN = 6;

	public int width;
	public int height;
	public int scroll;
	/** Set by GameController (always false); the keys scroll any dialog taller than its box. */
	public boolean scrollable;
	private int align;
	private String title;
	private String[] texts;
	private Sprite[] icons;
	private String[][] lines;
	private int contentHeight;

	public void setup(int cols, int items, int type) {
		texts = new String[items];
		icons = new Sprite[items];
		lines = new String[items][];
	}

	/** 2 centres the rows, any other value puts them on the left. */
	public void setAlign(int align) {
		this.align = align;
	}

	public void setTitle(String title, Image image, int align) {
		this.title = title;
	}

	public void setItem(int index, int kind, String text, Sprite icon, int extra) {
		texts[index] = text;
		icons[index] = icon;
	}

	/** Wraps the rows to the width and returns the height of the whole content. */
	public int measure(int w, int h) {
		Font font = DCmDollars.getDefaultFont();
		contentHeight = MARGIN;
		if (title != null)
			contentHeight += DCmDollars.getTitleFont().getHeight() + MARGIN;
		for (int i = 0; i < texts.length; i++) {
			if (icons[i] != null)
				contentHeight += icons[i].getHeight();
			lines[i] = texts[i] == null ? new String[0] : wrapText(texts[i], font, w - 2 * MARGIN);
			contentHeight += lines[i].length * font.getHeight() + MARGIN;
		}
		return contentHeight;
	}

	public void setSize(int w, int h, boolean flag) {
		width = w;
		height = h;
	}

	public void paint(Graphics g, int x, int y) {
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, width, height);
		Font font = DCmDollars.getDefaultFont();
		int top = y + MARGIN - scroll;
		g.setColor(0xFFFFFF);
		if (title != null) {
			DCmDollars.getTitleFont().drawString(g, title, x + width / 2, top, Graphics.TOP | Graphics.HCENTER);
			top += DCmDollars.getTitleFont().getHeight() + MARGIN;
		}
		int textX = align == 2 ? x + width / 2 : x + MARGIN;
		int anchor = Graphics.TOP | (align == 2 ? Graphics.HCENTER : Graphics.LEFT);
		for (int i = 0; i < texts.length; i++) {
			if (icons[i] != null) {
				icons[i].draw(g, x + width / 2 - icons[i].getWidth() / 2 + icons[i].getPivotX(), top + icons[i].getPivotY());
				top += icons[i].getHeight();
				g.setColor(0xFFFFFF);
			}
			for (int j = 0; j < lines[i].length; j++) {
				font.drawString(g, lines[i][j], textX, top, anchor);
				top += font.getHeight();
			}
			top += MARGIN;
		}
		g.setClip(cx, cy, cw, ch);
	}

	public void update(int ms) {
		for (int i = 0; i < icons.length; i++)
			if (icons[i] != null)
				icons[i].update(ms);
	}

	/** Key 2 scrolls up and key 8 down by one line while the content is taller than the dialog. */
	public void handleKey(int action, int type) {
		if (type != 0)
			return;
		if (action == 50)
			scroll -= DCmDollars.getDefaultFont().getHeight();
		else if (action == 56)
			scroll += DCmDollars.getDefaultFont().getHeight();
		scroll = Math.max(0, Math.min(scroll, contentHeight - height));
	}

	public void dispose() {
		for (int i = 0; i < icons.length; i++)
			if (icons[i] != null)
				icons[i].release();
	}

	/** Fills the rectangle with colours from top to bottom (dir 1) or from left to right (other dir). */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int topRGB, int bottomRGB, int dir) {
		int n = dir == 1 ? h : w;
		for (int i = 0; i < n; i++) {
			int c = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				int a = topRGB >> shift & 0xFF, b = bottomRGB >> shift & 0xFF;
				c |= (a + (b - a) * i / Math.max(1, n - 1)) << shift;
			}
			g.setColor(c);
			if (dir == 1)
				g.drawLine(x, y + i, x + w - 1, y + i);
			else
				g.drawLine(x + i, y, x + i, y + h - 1);
		}
	}

	/** Splits the text at spaces and line breaks into lines no wider than maxWidth (a longer word gets a line of its own). */
	public static String[] wrapText(String text, Font font, int maxWidth) {
		java.util.Vector result = new java.util.Vector();
		String line = "";
		int start = 0;
		while (start <= text.length()) {
			int space = text.indexOf(' ', start), br = text.indexOf('\n', start);
			int end = space < 0 ? (br < 0 ? text.length() : br) : (br < 0 ? space : Math.min(space, br));
			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && font.stringWidth(joined) > maxWidth) {
				result.addElement(line);
				joined = word;
			}
			line = joined;
			if (end < text.length() && text.charAt(end) == '\n') {
				result.addElement(line);
				line = "";
			}
			start = end + 1;
		}
		if (line.length() > 0)
			result.addElement(line);
		String[] lines = new String[result.size()];
		result.copyInto(lines);
		return lines;
	}
}
