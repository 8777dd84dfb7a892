import javax.microedition.lcdui.Graphics;

/**
 * Cell overlay of the placement view: the marked target cells (the tutorial's highlights), outlined on the map while
 * a unit is held.
 */
public final class OverlayPanel {
	private static int loadSteps;

	private int tileWidth;
	private int tileHeight;
	private boolean visible;
	private int style = -1;
	private int[] cols;
	private int[] rows;

	public static boolean isLoaded() {
		return loadSteps == 3;
	}

	/** The overlay draws plain outlines and has no art to load: its three load steps (counted by GameController) only count. */
	public static void loadStep() {
		loadSteps++;
	}

	public OverlayPanel(int tileWidth, int tileHeight) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** True when the cell is one of the marked cells. */
	public boolean isFree(int col, int row) {
		for (int i = 0; cols != null && i < cols.length; i++)
			if (cols[i] == col && rows[i] == row)
				return true;
		return false;
	}

	/** 3..6 by the category of the held unit, -1 draws nothing. */
	public void setStyle(int style) {
		this.style = style;
	}

	public void setCells(int[] cols, int[] rows) {
		this.cols = cols;
		this.rows = rows;
	}

	public void draw(Canvas canvas, Viewport view, boolean flag) {
		if (!visible || cols == null || style == -1)
			return;
		Graphics g = canvas.getGraphics();
		g.setColor(0x70AF70);
		for (int i = 0; i < cols.length; i++)
			g.drawRect(view.toLocalX(cols[i] * tileWidth), view.toLocalY(rows[i] * tileHeight), tileWidth - 1, tileHeight - 1);
	}
}
