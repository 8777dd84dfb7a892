/**
 * Loads sprite resources. The resource packs are missing, so every id gives a blank placeholder box:
 * { width, height, pivot x, pivot y, colour, 1 = filled / 0 = outlined }. By default a 12-pixel map tile,
 * outlined in a colour of its own; the map's and the HUD's sprites get the size, pivot and fill their use needs.
 */
public final class ResourceFactory {
	public static int[] load(int id, boolean flag) {
		int unit = id - Constants.unitSpriteIds[0];
		// A unit's picture covers its footprint.
		if (unit >= 0 && unit < Constants.unitSpriteIds.length) {
			Event e = UnitRegistry.getUnit(unit);
			return new int[] { e.getWidth() * 12, e.getHeight() * 12, 0, 0, colour(id), 1 };
		}
		switch (id) {
		case 327696: // map background
			return new int[] { 12, 12, 0, 0, 0x2E6B2E, 1 };
		case 327842: // buildable terrain
			return new int[] { 12, 12, 0, 0, 0x4C9A4C, 0 };
		case 327854: // primary terrain
			return new int[] { 12, 12, 0, 0, 0xC8B07A, 1 };
		case 327812: // the tutorial's pointers (on the map, at a soft key, in the shop), standing on the point they show
		case 327712:
		case 327759:
			return new int[] { 8, 12, 4, 12, 0xFFE020, 1 };
		case 327851: // map cursor, drawn at the centre of its cell
			return new int[] { 14, 14, 7, 7, 0xFFFFFF, 0 };
		case 327681: // HUD cell, drawn at its centre, the size of the menu buttons
			return new int[] { 20, 20, 10, 10, 0xF0F0F0, 1 };
		case 327831: // coin
			return new int[] { 12, 12, 6, 6, 0xE8B820, 1 };
		case 327814: // level icon
			return new int[] { 12, 12, 6, 6, 0x90A0F0, 1 };
		case 327881: // level icon under the cursor
			return new int[] { 12, 12, 6, 6, 0xF0A060, 1 };
		case 327753: // money strip
			return new int[] { 12, 12, 0, 0, 0xF8F0C0, 1 };
		case 327811: // XP strip
			return new int[] { 12, 12, 0, 0, 0xD8D8D8, 1 };
		case 327719: // XP fill
			return new int[] { 12, 12, 0, 0, 0x60C0F0, 1 };
		case 327819: // the five menu buttons
			return new int[] { 20, 20, 10, 10, 0xE05050, 1 };
		case 262187:
			return new int[] { 20, 20, 10, 10, 0xE0A040, 1 };
		case 327833:
			return new int[] { 20, 20, 10, 10, 0x50B0E0, 1 };
		case 327682:
			return new int[] { 20, 20, 10, 10, 0x5060E0, 1 };
		case 327771:
			return new int[] { 20, 20, 10, 10, 0xB060D0, 1 };
		case 327843: // selected button
			return new int[] { 24, 24, 12, 12, 0xFFFFFF, 0 };
		case 327761: // dimmed button
			return new int[] { 20, 20, 10, 10, 0x606060, 1 };
		case 327878: // the shop's selected tab (narrow, wide)
		case 327795:
			return new int[] { 12, 12, 0, 0, 0xFFFFFF, 1 };
		}
		return new int[] { 12, 12, 0, 0, colour(id), 0 };
	}

	/** A plain colour of the id's own, neither dark nor white. */
	private static int colour(int id) {
		return 0x404040 | (id * 0x9E3779B9 >>> 8 & 0xBFBFBF);
	}
}
