/**
 * A stack of clip rectangles over a Canvas, and the default number renderer.
 */
public final class GraphicsClip {
	private static final int[] stack = new int[4 * 32];
	private static int depth;
	private static int baseX;
	private static int baseY;
	private static int baseWidth;
	private static int baseHeight;
	private static TextRenderer defaultRenderer;

	/** The canvas's current clip becomes the base of a fresh stack. */
	public static void reset(Canvas canvas) {
		baseX = canvas.getClipX();
		baseY = canvas.getClipY();
		baseWidth = canvas.getClipWidth();
		baseHeight = canvas.getClipHeight();
		depth = 0;
	}

	/** Remembers the current clip and intersects it with the rectangle; true if the result is not empty. */
	public static boolean push(Canvas canvas, int x, int y, int width, int height) {
		int cx = canvas.getClipX();
		int cy = canvas.getClipY();
		int right = Math.min(cx + canvas.getClipWidth(), x + width);
		int bottom = Math.min(cy + canvas.getClipHeight(), y + height);
		stack[depth * 4] = cx;
		stack[depth * 4 + 1] = cy;
		stack[depth * 4 + 2] = canvas.getClipWidth();
		stack[depth * 4 + 3] = canvas.getClipHeight();
		depth++;
		x = Math.max(cx, x);
		y = Math.max(cy, y);
		canvas.setClip(x, y, Math.max(0, right - x), Math.max(0, bottom - y));
		return right > x && bottom > y;
	}

	public static boolean pushHorizontal(Canvas canvas, int x, int width) {
		return push(canvas, x, canvas.getClipY(), width, canvas.getClipHeight());
	}

	public static boolean pushVertical(Canvas canvas, int y, int height) {
		return push(canvas, canvas.getClipX(), y, canvas.getClipWidth(), height);
	}

	/** Restores the previous clip; with nothing pushed, the base of the last reset. */
	public static void pop(Canvas canvas) {
		if (depth > 0) {
			depth--;
			canvas.setClip(stack[depth * 4], stack[depth * 4 + 1], stack[depth * 4 + 2], stack[depth * 4 + 3]);
		} else {
			canvas.setClip(baseX, baseY, baseWidth, baseHeight);
		}
	}

	public static void setDefaultRenderer(TextRenderer renderer) {
		defaultRenderer = renderer;
	}

	public static TextRenderer create() {
		return defaultRenderer;
	}
}
