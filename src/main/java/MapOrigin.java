/**
 * The cell that the tutorial's absolute cells are counted from.
 */
public class MapOrigin {
	public static final int col = 0;
	public static final int row = 0;
}
