/**
 * Loads sprite resources. The resource packs are missing, so every id gives the size of a blank
 * placeholder: one map tile, 12 by 12 pixels.
 */
public final class ResourceFactory {
	public static int[] load(int id, boolean flag) {
		return new int[] { 12, 12 };
	}
}
