/*
 * Checks that CoordinateMapper returns the pixel width of a number's digits in FONT, and that it
 * paints only when TextRenderer is not measure-only. Every test draws on the shared canvas
 * Graphics that startDevice installs.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class CoordinateMapperTest {
	private static final javax.microedition.lcdui.Font FONT = javax.microedition.lcdui.Font.getFont(0, 0, 8);

	@BeforeClass
	public static void startDevice() {
		Emulator.start();
		GraphicsClip.setDefaultRenderer(new TextRenderer(327782, true));
		Screen.getCanvas().setGraphics(Image.createImage(40, 20).getGraphics());
	}

	@Test
	public void valueModesMeasureTheDigitsOfTheValue() {
		// Modes 2 and 5 are left out: mode 2 draws the renderer's own value and mode 5 draws
		// nothing.
		for (int mode : new int[] { 0, 1, 3, 4, 6, 7 }) {
			assertEquals(FONT.stringWidth("4711"), new CoordinateMapper(4711, mode).width);
		}
	}

	@Test
	public void modeTwoDrawsTheRendererValue() {
		CoordinateMapper mapper = new CoordinateMapper(1, 2);
		mapper.source.setValue(123456);
		assertEquals(FONT.stringWidth("123456"), mapper.compute(0, 0));
	}

	@Test
	public void measureOnlyDrawsNothing() {
		Image image = Image.createImage(40, 20);
		Screen.getCanvas().setGraphics(image.getGraphics());
		CoordinateMapper mapper = new CoordinateMapper(88, 0);
		TextRenderer.setMeasureOnly(true);
		mapper.compute(0, 0);
		// Switched back before the next draw, since the flag is static and shared by every
		// renderer.
		TextRenderer.setMeasureOnly(false);
		assertFalse(hasInk(image));
		mapper.compute(0, 0);
		assertTrue(hasInk(image));
	}

	private static boolean hasInk(Image image) {
		int[] pixels = new int[40 * 20];
		image.getRGB(pixels, 0, 40, 0, 0, 40, 20);
		for (int p : pixels) {
			// A new mutable lcdui image starts all white, so any other pixel is ink.
			if ((p & 0xFFFFFF) != 0xFFFFFF) {
				return true;
			}
		}
		return false;
	}
}
