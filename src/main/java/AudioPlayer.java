/**
 * Drawn over the map after the tutorial; its purpose is unknown, so it does nothing.
 */
public final class AudioPlayer {
	private static final AudioPlayer instance = new AudioPlayer();

	public static AudioPlayer getInstance() {
		return instance;
	}

	public void update(int ms) {
	}

	public void draw() {
	}
}
