/**
 * Checkpoints of the tutorial.
 */
public final class GameFlow {
	/** Called after each tutorial pause; the game is saved by its start (pause, quit), so nothing is kept here. */
	public static void advance() {
	}
}
