import javax.microedition.lcdui.Graphics;

/**
 * The draw target of one frame: the frame's Graphics, and the tint and scale that following sprite
 * draws use. MainCanvas binds each frame's Graphics to the one instance Screen.getCanvas() returns.
 */
public final class Canvas {
	private Graphics graphics;
	/** Tint as 0xAARRGGBB; 0 = none. */
	int color;
	/** Scale in 1/1024 units. */
	int scaleX = 1024;
	int scaleY = 1024;
	private int savedColor;
	private int savedScaleX;
	private int savedScaleY;

	void setGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public Graphics getGraphics() {
		return graphics;
	}

	public int getClipX() {
		return graphics.getClipX();
	}

	public int getClipY() {
		return graphics.getClipY();
	}

	public int getClipWidth() {
		return graphics.getClipWidth();
	}

	public int getClipHeight() {
		return graphics.getClipHeight();
	}

	public void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public void setScale(int sx, int sy) {
		scaleX = sx;
		scaleY = sy;
	}

	public void setColor(int argb) {
		color = argb;
	}

	public void save() {
		savedColor = color;
		savedScaleX = scaleX;
		savedScaleY = scaleY;
	}

	public void restore() {
		color = savedColor;
		scaleX = savedScaleX;
		scaleY = savedScaleY;
	}
}
