import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The build screen (30), opened from the home object: an overview of the level, its terrain (built in load steps)
 * with the objects of the map data on it. Only back (5) leaves it.
 */
public final class OptionsManager {
	private static final int STEPS = 4;
	/** Terrain colours: none, primary, buildable. */
	private static final int[] COLORS = { 0x30485A, 0xC8A060, 0x70AF70 };
	private static int scale = 1;
	private static int loaded;
	private static int[] pixels;
	private static Image map;
	private static ItemList items;

	public static void init(ActionEvent world) {
		refresh();
	}

	/** Cell size in pixels so that the level fits the screen. */
	public static void refresh() {
		scale = Math.max(1, Math.min(Screen.getWidth() / Level.width, (Screen.getHeight() - Screen.getBottomMargin()) / Level.height));
	}

	/** One band of terrain rows per step; the last step makes the image. */
	public static void load(boolean flag) {
		int w = Level.width * scale;
		if (loaded == 0)
			pixels = new int[w * Level.height * scale];
		for (int y = loaded * Level.height / STEPS; y < (loaded + 1) * Level.height / STEPS; y++)
			for (int x = 0; x < Level.width; x++) {
				Tower t = Grid.towers[x][y];
				for (int i = 0; i < scale * scale; i++)
					pixels[(y * scale + i / scale) * w + x * scale + i % scale] = COLORS[t == null ? 0 : t.getType()];
			}
		if (++loaded == STEPS)
			map = Image.createRGBImage(pixels, w, Level.height * scale, false);
	}

	public static boolean isLoaded() {
		return loaded == STEPS;
	}

	/** The map data: the world's object list. */
	public static void apply(Object data) {
		items = (ItemList) data;
	}

	public static void draw(Canvas canvas) {
		Graphics g = canvas.getGraphics();
		int x0 = (Screen.getWidth() - map.getWidth()) / 2, y0 = (Screen.getHeight() - Screen.getBottomMargin() - map.getHeight()) / 2;
		g.drawImage(map, x0, y0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x3A4491);
		for (int i = 0; i < items.count; i++) {
			Event e = items.items[i];
			if (e.isActive())
				g.fillRect(x0 + e.getCellX() * scale, y0 + e.getCellY() * scale, e.getWidth() * scale, e.getHeight() * scale);
		}
	}

	public static void clear() {
		loaded = 0;
		pixels = null;
		map = null;
	}

	public static void reset() {
		clear();
	}

	public static int getProgress() {
		return loaded;
	}

	public static int getTotal() {
		return STEPS;
	}
}
