/*
 * Checks that TextStore.getText puts the very string it returns into TextCache, and that release
 * and clearAll empty the cache, so the next get loads the text again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TextStoreTest {
	@Test
	public void getCachesThePlaceholderText() {
		String text = TextStore.getText(218);
		assertEquals("T218", text);
		// assertSame, not assertEquals: repeat calls return the cached object itself.
		assertSame(text, TextCache.get(218));
		assertSame(text, TextStore.getText(218));
	}

	@Test
	public void releaseDropsTheTextAndGetLoadsItAgain() {
		TextStore.getText(17);
		TextStore.release(17, true);
		assertNull(TextCache.get(17));
		assertEquals("T17", TextStore.getText(17));
	}

	@Test
	public void clearAllEmptiesTheCache() {
		TextStore.getText(25);
		TextStore.clearAll(true);
		assertNull(TextCache.get(25));
		assertEquals("T25", TextStore.getText(25));
	}
}
