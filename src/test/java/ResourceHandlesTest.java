/*
 * Checks that ResourceHandles counts acquires per id, so SlotTable keeps the sprite until every
 * acquire has been released.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ResourceHandlesTest {
	@Test
	public void secondAcquireKeepsTheSpriteThroughOneRelease() {
		Sprite sprite = ResourceHandles.acquire(327831, true);
		assertSame(sprite, ResourceHandles.acquire(327831, true));
		// One release of two acquires still leaves one holder.
		ResourceHandles.release(327831);
		assertSame(sprite, SlotTable.get(327831));
	}

	@Test
	public void lastReleaseFreesTheSprite() {
		ResourceHandles.acquire(327753, true);
		ResourceHandles.release(327753);
		assertNull(SlotTable.get(327753));
	}
}
