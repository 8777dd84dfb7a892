/**
 * The image page of a sprite. Placeholder sprites are drawn in code, so there is nothing to build.
 */
public final class Page {
	public void prepare() {
	}

	public void layout() {
	}
}
