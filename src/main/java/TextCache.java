/**
 * The hash table behind TextStore: per bucket, parallel arrays of text ids, strings and flags.
 */
public final class TextCache {
	public static int[][] keys;
	public static Object[][] values;
	public static boolean[][] entryFlags;
	public static int bucketCount = 673;

	public static Object get(int id) {
		if (keys == null || values == null) {
			return null;
		}
		int g = bucketOf(id);
		int i = indexOf(g, id);
		return i < 0 ? null : values[g][i];
	}

	public static int bucketOf(int id) {
		return id % bucketCount;
	}

	public static int indexOf(int bucket, int id) {
		if (keys == null || keys[bucket] == null) {
			return -1;
		}
		for (int i = 0; i < keys[bucket].length; i++) {
			if (keys[bucket][i] == id) {
				return i;
			}
		}
		return -1;
	}
}
