/**
 * The map camera. World units are pixels at 1:1, 12 per cell; the centre of the screen is the
 * position of Audio.getHero(), which CameraScroller moves to scroll.
 */
public class Viewport {

	public static float cellStepX(int tile) {
		return tile;
	}

	public static float cellStepY(int tile) {
		return tile;
	}

	public float getCenterX() {
		return Audio.getHero().getX();
	}

	public float getCenterY() {
		return Audio.getHero().getY();
	}

	public float getMaxX() {
		return Math.max(Level.width * 12 - Screen.getWidth() / 2, Level.width * 6);
	}

	public float getMaxY() {
		return Math.max(Level.height * 12 - Screen.getHeight() / 2, Level.height * 6);
	}

	/** Moves the centre there, kept so that the screen stays on the map where the map is larger. */
	public void centerOn(float x, float y) {
		float minX = Math.min(Screen.getWidth() / 2, Level.width * 6);
		float minY = Math.min(Screen.getHeight() / 2, Level.height * 6);
		Audio.getHero().setPosition(Math.max(minX, Math.min(getMaxX(), x)), Math.max(minY, Math.min(getMaxY(), y)));
	}

	/** World to screen. */
	public int toLocalX(float x) {
		return (int) (x - getCenterX()) + Screen.getWidth() / 2;
	}

	public int toLocalY(float y) {
		return (int) (y - getCenterY()) + Screen.getHeight() / 2;
	}

	/** Screen to world. */
	public float toViewX(int x) {
		return x - Screen.getWidth() / 2 + getCenterX();
	}

	public float toViewY(int y) {
		return y - Screen.getHeight() / 2 + getCenterY();
	}

	/** The cell under a screen point, kept inside the grid. */
	public int cellX(int x, int cell) {
		return Math.max(0, Math.min(Level.width - 1, (int) toViewX(x) / cell));
	}

	public int cellY(int y, int cell) {
		return Math.max(0, Math.min(Level.height - 1, (int) toViewY(y) / cell));
	}
}
