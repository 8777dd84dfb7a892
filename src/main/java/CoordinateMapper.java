public final class CoordinateMapper {

	private int mode = 0;
	TextRenderer source = GraphicsClip.create();
	int value;
	private int offsetX;
	int offsetY;
	private int anchor;
	int width;

	/**
	 * Measure-only drawing is switched on around the recompute and switched off afterwards.
	 */
	private void recompute() {
		TextRenderer.setMeasureOnly(true);
		Screen.invalidate();
		width = compute(0, 0);
		TextRenderer.setMeasureOnly(false);
	}

	public final void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * setValue recomputes using the default mode 0, and recompute then runs again after setMode.
	 */
	public CoordinateMapper(int value, int mode) {
		setValue(value);
		setMode(mode);
		recompute();
	}

	public CoordinateMapper() {
	}

	public final int compute(int x, int y) {
		if (source == null) {
			return 0;
		}

		// -1 for either coordinate means the stored offset is used for that axis.
		if (x == -1) {
			x = offsetX;
		}
		if (y == -1) {
			y = offsetY;
		}

		switch (mode) {
		case 1:
			return source.mapWrapped(value, x, y, anchor);
		case 2:
			return source.mapLinear(x, y, anchor);
		case 3:
			return source.mapRounded(value, x, y, anchor);
		case 4:
			return source.mapStaggered(value, x, y, anchor);
		case 5:
			return source.mapPlain(null,x, y, anchor);
		case 6:
			return source.mapDiagonal(value, x, y, anchor);
		case 7:
			return source.mapSkewed(value, x, y, anchor);
		}
		// Mode 0 and any mode not listed here fall through to mapIndexed.
		return source.mapIndexed(value, x, y, anchor);
	}

	public final void setSource(TextRenderer source) {
		if (this.source != source) {
			this.source = source;
		}
	}

	public final void setValue(int value) {
		if (this.value != value) {
			this.value = value;
			recompute();
		}
	}

	/**
	 * Unlike setValue, changing mode or anchor does not recompute width.
	 */
	public final void setMode(int mode) {
		if (this.mode != mode) {
			this.mode = mode;
		}
	}

	public final void setParam(int anchor) {
		if (this.anchor != anchor) {
			this.anchor = anchor;
		}
	}
}
