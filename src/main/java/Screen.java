import javax.microedition.rms.RecordStore;

/**
 * The static face of the main canvas: display size, soft keys, the frame's Canvas, records and texts (placeholders
 * made from their ids: the text data is missing).
 */
public final class Screen {
	/** Set by MainCanvas. */
	static int width;
	static int height;
	/** Commands in the left and right soft-key slots, -1 = none. */
	private static final int[] softkeys = { -1, -1 };
	private static final Canvas canvas = new Canvas();

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	public static void clearSoftkeys() {
		softkeys[0] = -1;
		softkeys[1] = -1;
	}

	/** position 1 = left, 3 = right, 0 = the next free slot, left first. */
	public static void setSoftkey(int command, int position) {
		softkeys[position == 3 || position == 0 && softkeys[0] != -1 ? 1 : 0] = command;
	}

	/** The command in slot 0 (left) or 1 (right), -1 if none. */
	static int getSoftkey(int slot) {
		return softkeys[slot];
	}

	/** The command the fire key stands for: the one in the left slot. */
	public static int getCenterSoftKey() {
		return softkeys[0];
	}

	/** The bottom margin: the soft-key bar (MainCanvas) in its lower half, the debug cheats' message line above it. */
	public static int getBottomMargin() {
		return (DCmDollars.getSmallFont().getHeight() + 4) * 2;
	}

	public static Canvas getCanvas() {
		return canvas;
	}

	/** The record of store name, or null when there is none. */
	public static DataStream openRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return new DataStream(data);
		} catch (Exception e) {
			return null;
		}
	}

	/** Replaces store name by one holding data as its only record; null only deletes the store. */
	static void saveRecord(String name, DataStream data) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// there was no store yet
		}
		if (data == null) {
			return;
		}
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] bytes = data.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void reset() {
		clearSoftkeys();
	}

	/** Puts args, in order, in place of the "%U" marks of text. */
	public static String format(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			text = GameOverlay.replaceUnit(text, args[i]);
		}
		return text;
	}

	public static String formatName(String name) {
		return name;
	}

	/** The text data is missing: text id becomes the placeholder "T" + id. */
	public static String loadText(int id) {
		return "T" + id;
	}

	public static void invalidate() {
	}
}
