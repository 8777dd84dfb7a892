import javax.microedition.lcdui.Graphics;

/**
 * One animated image. The art is missing, so every sprite is a placeholder: a plain box of the size
 * ResourceFactory gives, with its pivot at the top left corner. Every animation is one frame of that box,
 * and each of the five frame boxes is the whole sprite.
 */
public final class Sprite {
	private static final AnimationData ANIMATION = new AnimationData(100);
	private static final Page PAGE = new Page();

	private int width;
	private int height;
	private int animation;

	public Sprite() {
	}

	public Sprite(int[] size) {
		width = size[0];
		height = size[1];
	}

	public void copyTo(Sprite target) {
		target.width = width;
		target.height = height;
		target.animation = animation;
	}

	/** Draws the box with the tint and scale of Screen.getCanvas(): filled when tinted, outlined otherwise. */
	public void draw(Graphics g, int x, int y) {
		Canvas canvas = Screen.getCanvas();
		int w = width * canvas.scaleX >> 10;
		int h = height * canvas.scaleY >> 10;
		if (canvas.color != 0) {
			g.setColor(canvas.color);
			g.fillRect(x, y, w, h);
		} else {
			g.setColor(0x808080);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	public void drawAt(int x, int y) {
		draw(Screen.getCanvas().getGraphics(), x, y);
	}

	public void draw(int x, int y, int flags) {
		drawAt(x, y);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getFrameWidth(int i) {
		return width;
	}

	public int getFrameHeight() {
		return height;
	}

	public FrameRect getBox(int i) {
		return new FrameRect(0, 0, width, height);
	}

	public int getPivotX() {
		return 0;
	}

	public int getPivotY() {
		return 0;
	}

	public void setAnimation(int a) {
		animation = a;
	}

	public int getCurrentAnimation() {
		return animation;
	}

	public void play(int a, int loops, boolean flag) {
		animation = a;
	}

	/** One frame per animation: there is no time to advance. */
	public void update(int ms) {
	}

	/** A placeholder holds no image data, so there is nothing to free. */
	public void release() {
	}

	public AnimationData getAnimationData() {
		return ANIMATION;
	}

	public Page getPage() {
		return PAGE;
	}
}
