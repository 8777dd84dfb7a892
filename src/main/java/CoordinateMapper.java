public final class CoordinateMapper {

	private int mode = 0;
	TextRenderer source = GraphicsClip.create();
	int index;
	private int offsetX;
	int offsetY;
	private int param;
	int result;

	/**
	 * Measure-only drawing is switched on around the recompute and switched off afterwards.
	 */
	private void recompute() {
		TextRenderer.setMeasureOnly(true);
		Screen.invalidate();
		result = compute(0, 0);
		TextRenderer.setMeasureOnly(false);
	}

	public final void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * setIndex recomputes using the default mode 0, and recompute then runs again after setMode.
	 */
	public CoordinateMapper(int index, int mode) {
		setIndex(index);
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
			return source.mapWrapped(index, x, y, param);
		case 2:
			return source.mapLinear(x, y, param);
		case 3:
			return source.mapRounded(index, x, y, param);
		case 4:
			return source.mapStaggered(index, x, y, param);
		case 5:
			return source.mapPlain(null,x, y, param);
		case 6:
			return source.mapDiagonal(index, x, y, param);
		case 7:
			return source.mapSkewed(index, x, y, param);
		}
		// Mode 0 and any mode not listed here fall through to mapIndexed.
		return source.mapIndexed(index, x, y, param);
	}

	public final void setSource(TextRenderer source) {
		if (this.source != source) {
			this.source = source;
		}
	}

	public final void setIndex(int index) {
		if (this.index != index) {
			this.index = index;
			recompute();
		}
	}

	/**
	 * Unlike setIndex, changing mode or param does not recompute result.
	 */
	public final void setMode(int mode) {
		if (this.mode != mode) {
			this.mode = mode;
		}
	}

	public final void setParam(int param) {
		if (this.param != param) {
			this.param = param;
		}
	}
}
