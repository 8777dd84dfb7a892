import javax.microedition.lcdui.Graphics;

/**
 * A text font: an lcdui font, drawn in its own colour (black) as a bitmap font is.
 */
public final class Font {
	private final javax.microedition.lcdui.Font font;

	Font(int style, int size) {
		font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, style, size);
	}

	public void drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setColor(0);
		g.setFont(font);
		g.drawString(text, x, y, anchor);
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(String text) {
		return font.stringWidth(text);
	}
}
