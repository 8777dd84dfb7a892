import java.io.IOException;
import java.io.InputStream;

/**
 * The level: reads the resource /level.txt, a list of whole numbers ('#' starts a comment):
 * width, height, then width x height terrain codes row by row (0 none, 1 primary, 2 buildable),
 * then the number of objects and per object the 22 values that Event describes (columns 0-21).
 */
public class Level {
	public static int width, height;

	/** The numbers of the level file. */
	private static int[] data;

	public static void loadTerrain() {
		data = new int[8192];
		int n = 0, value = 0, sign = 1, c;
		boolean inNumber = false;
		try {
			InputStream in = Level.class.getResourceAsStream("/level.txt");
			while ((c = in.read()) != -1) {
				if (c == '#')
					while (c != -1 && c != '\n')
						c = in.read();
				if (c == '-') {
					sign = -1;
				} else if (c >= '0' && c <= '9') {
					value = value * 10 + c - '0';
					inNumber = true;
				} else if (inNumber) {
					data[n++] = sign * value;
					value = 0;
					sign = 1;
					inNumber = false;
				}
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		width = data[0];
		height = data[1];
	}

	public static int getTile(int x, int y) {
		return data[2 + y * width + x];
	}

	/** Makes the level's objects, puts them into the world's list and on their cells. */
	public static void loadObjects() {
		ActionEvent.items = new ItemList();
		int p = 2 + width * height;
		for (int n = data[p++]; n > 0; n--, p += 22) {
			Event e = new Event();
			System.arraycopy(data, p, e.v, 0, 22);
			e.setPosition(e.v[3] * 12, e.v[4] * 12);
			e.active = true;
			// A sign marker (code 64-87) shows once its sign is bought.
			e.visible = e.getCode() < 64;
			ActionEvent.items.add(e);
			Grid.place(e, true);
		}
	}

	// Paths, zones, the level's start and the build screen need nothing from the level.
	public static void preparePaths() {
	}

	public static void prepareZones() {
	}

	public static void start() {
	}

	public static void resetBuild() {
	}

	public static void finishBuild() {
	}
}
