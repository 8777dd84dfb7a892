import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the main canvas and starts its loop. The application property "Debug-Cheats: true"
 * switches the debug cheats on.
 */
public final class GameMidlet extends MIDlet {
	private MainCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			Music.debug = "true".equals(getAppProperty("Debug-Cheats"));
			canvas = new MainCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
		canvas.save();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.save();
	}
}
