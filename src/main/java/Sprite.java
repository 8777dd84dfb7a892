import javax.microedition.lcdui.Graphics;

/**
 * One animated image. The art is missing, so every sprite is a placeholder: a plain box of the size,
 * pivot and colour ResourceFactory gives, filled or outlined. Every animation is one frame of that box,
 * and each of the five frame boxes is the whole sprite.
 */
public final class Sprite {
	private static final AnimationData ANIMATION = new AnimationData(100);
	private static final Page PAGE = new Page();

	private int width;
	private int height;
	private int pivotX;
	private int pivotY;
	private int colour = 0x808080;
	private boolean filled;
	private int animation;

	public Sprite() {
	}

	public Sprite(int[] size) {
		width = size[0];
		height = size[1];
		pivotX = size[2];
		pivotY = size[3];
		colour = size[4];
		filled = size[5] != 0;
	}

	public void copyTo(Sprite target) {
		target.width = width;
		target.height = height;
		target.pivotX = pivotX;
		target.pivotY = pivotY;
		target.colour = colour;
		target.filled = filled;
		target.animation = animation;
	}

	/** Draws the box with the tint and scale of Screen.getCanvas(): filled with the tint when tinted. */
	public void draw(Graphics g, int x, int y) {
		Canvas canvas = Screen.getCanvas();
		int w = width * canvas.scaleX >> 10;
		int h = height * canvas.scaleY >> 10;
		x -= pivotX * canvas.scaleX >> 10;
		y -= pivotY * canvas.scaleY >> 10;
		g.setColor(canvas.color != 0 ? canvas.color : colour);
		if (canvas.color != 0 || filled)
			g.fillRect(x, y, w, h);
		else
			g.drawRect(x, y, w - 1, h - 1);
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
		return new FrameRect(-pivotX, -pivotY, width, height);
	}

	public int getPivotX() {
		return pivotX;
	}

	public int getPivotY() {
		return pivotY;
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
