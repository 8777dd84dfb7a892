/**
 * A rectangle of a sprite frame, relative to the sprite's pivot.
 */
public final class FrameRect {
	public int x;
	public int y;
	public int width;
	public int height;

	public FrameRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
