/**
 * Starts MicroEmulator's device once, as its Headless launcher does, for tests that need lcdui or RMS.
 */
final class Emulator {
	private static boolean started;

	static synchronized void start() {
		if (!started) {
			org.microemu.app.Headless.main(new String[0]);
			started = true;
		}
	}
}
