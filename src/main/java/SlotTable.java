/**
 * The table behind ResourceHandles: per group, parallel arrays of sprite ids, sprites and reference counts.
 */
public final class SlotTable {
	public static int[][] ids;
	public static Sprite[][] images;
	public static int[][] refCounts;
	public static int groupCount = 16;

	public static Sprite get(int id) {
		if (ids == null || images == null) {
			return null;
		}
		int g = groupOf(id);
		int i = indexOf(g, id);
		return i < 0 ? null : images[g][i];
	}

	public static int groupOf(int id) {
		return (id & 0xFFFF) % groupCount;
	}

	public static int indexOf(int group, int id) {
		if (ids == null || ids[group] == null) {
			return -1;
		}
		for (int i = 0; i < ids[group].length; i++) {
			if (ids[group][i] == id) {
				return i;
			}
		}
		return -1;
	}
}
