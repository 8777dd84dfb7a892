/**
 * Cells the tutorial highlights on the map, kept by the overlay of the placement view (Effects.getMapView()), which
 * also tells whether a cell is marked.
 */
public final class MapMarkers {
	/** Reset by the tutorial whenever a new set of marks is shown. */
	public static int markerTimer;

	/**
	 * -1 (the end of each tutorial pause) clears the marks and puts the map back to idle, so a menu option used in the
	 * step before does not stay on; other codes leave them.
	 */
	public static void setHighlight(int code) {
		if (code == -1) {
			markCells(null, null);
			Effects.setState(0);
		}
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

	/** Outlines the marked cells on the map (the placement view draws them too while it holds a unit). */
	public static void draw(Canvas canvas, Viewport view) {
		OverlayPanel marks = Effects.getMapView().getOverlay();
		marks.setStyle(0);
		marks.draw(canvas, view, false);
	}
}
