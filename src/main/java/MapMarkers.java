/**
 * Cells the tutorial highlights on the map, drawn by the overlay of the placement view (Effects.getMapView()).
 */
public final class MapMarkers {
	/** Reset by the tutorial whenever a new set of marks is shown. */
	public static int markerTimer;

	/** -1 clears the marks; other codes leave them. */
	public static void setHighlight(int code) {
		if (code == -1)
			markCells(null, null);
	}

	public static void markCells(int[] cols, int[] rows) {
		Effects.getMapView().setHighlightCells(cols, rows);
	}

	public static void markTargets(int[] cols, int[] rows) {
		markCells(cols, rows);
	}

	public static void markArea(int[] cols, int[] rows) {
		markCells(cols, rows);
	}
}
