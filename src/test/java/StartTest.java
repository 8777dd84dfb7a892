import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Starts the program through its MIDlet and canvas in MicroEmulator (own JVM: surefire reuseForks false),
 * runs the loading to its end and about a hundred map frames; an exception on any thread fails it.
 */
public class StartTest {
	@Test(timeout = 120000)
	public void loadsAndRunsMapFrames() throws Exception {
		final Throwable[] failure = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure[0] = e);
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--device",
				"org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", "GameMidlet" });
		while (!GameController.isInitialized() && failure[0] == null) {
			Thread.sleep(50);
		}
		Thread.sleep(2000);
		assertNull(failure[0]);
		assertEquals(2, GameController.getMode());
	}
}
