/**
 * Timing of one animation: every frame of a placeholder sprite lasts the same time.
 */
public final class AnimationData {
	private final int duration;

	public AnimationData(int duration) {
		this.duration = duration;
	}

	public int getDuration(int frame) {
		return duration;
	}
}
