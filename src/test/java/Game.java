import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives GameController as MainCanvas does, frame by frame, on a 240x320 off-screen image: load, read the
 * saved record, then updateGame/render, with keys and commands sent to handleInput as (action, type, key):
 * (key code, 0 press or 1 release, key code) for a key, (command, 3, 0) for a soft-key command.
 */
final class Game {
	final GameController gc;
	/** The last code updateGame returned. */
	int code;

	/** Loads a game from the record "gamedata" (a new game when there is none). */
	Game() {
		Emulator.start();
		Screen.width = 240;
		Screen.height = 320;
		Screen.getCanvas().setGraphics(Image.createImage(240, 320).getGraphics());
		gc = new GameController(new Music());
		gc.initLoadProgress();
		while (!GameController.isGameStarted()) {
			gc.runLoadStep(false);
		}
		gc.readSaveData(Screen.openRecord("gamedata"));
		gc.goBack();
		GameController.markInitialized();
		frames(2);
	}

	/** Starts a new game with the record cleared. */
	static Game fresh() {
		GameController.resetAll();
		GameController.resetSession();
		Screen.saveRecord("gamedata", null);
		return new Game();
	}

	/** Starts a new game whose tutorial is finished (step 30). */
	static Game tutorialDone() {
		Game game = fresh();
		DeviceFeatures.changeState((byte) 30, true);
		game.frames(2);
		return game;
	}

	/** Runs n frames of about 20 ms each. */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			try {
				Thread.sleep(DeviceFeatures.defaultDelay);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			code = gc.updateGame(DeviceFeatures.defaultDelay);
			gc.render(Screen.getCanvas());
		}
	}

	/** Presses and releases a key (50/52/54/56 directions, 53 fire, digits, 35 '#', 42 '*'). */
	void press(int key) {
		gc.handleInput(key, 0, key);
		frames(1);
		gc.handleInput(key, 1, key);
		frames(2);
	}

	/** Sends a soft-key command. */
	void command(int command) {
		gc.handleInput(command, 3, 0);
		frames(2);
	}

	/** Moves the cursor onto the cell and presses fire there. */
	void fireAt(int col, int row) {
		Viewport view = Scene.world.getMap();
		int c, r;
		for (int i = 0; (c = view.cellX(CameraScroller.getDrawX(), 12)) != col | (r = view.cellY(CameraScroller.getDrawY(), 12)) != row; i++) {
			if (i == 100)
				throw new AssertionError("the cursor does not move");
			press(c < col ? 54 : c > col ? 52 : r < row ? 56 : 50);
		}
		press(53);
	}

	/** Opens the game menu and picks entry n by moving right n times. */
	void menuEntry(int n) {
		command(44);
		for (int i = 0; i < n; i++)
			press(54);
		press(53);
	}

	/** Stores the game as MainCanvas does. */
	void save() {
		DataStream out = new DataStream();
		gc.writeSaveData(out);
		Screen.saveRecord("gamedata", out);
	}

	/** The texts one frame draws, joined by spaces: drawn on a Graphics that notes the text and draws nothing else. */
	String drawn() {
		final StringBuffer texts = new StringBuffer();
		Graphics screen = Screen.getCanvas().getGraphics();
		Screen.getCanvas().setGraphics(new Graphics() {
			public void drawString(String text, int x, int y, int anchor) {
				texts.append(texts.length() == 0 ? "" : " ").append(text);
			}
			public void setColor(int rgb) {}
			public void setFont(Font font) {}
			public void fillRect(int x, int y, int w, int h) {}
			public void drawRect(int x, int y, int w, int h) {}
			public void drawLine(int x, int y, int x2, int y2) {}
			public void drawImage(Image image, int x, int y, int anchor) {}
			public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {}
			public void setClip(int x, int y, int w, int h) {}
			public void clipRect(int x, int y, int w, int h) {}
			public int getClipX() { return 0; }
			public int getClipY() { return 0; }
			public int getClipWidth() { return 240; }
			public int getClipHeight() { return 320; }
		});
		gc.render(Screen.getCanvas());
		Screen.getCanvas().setGraphics(screen);
		return texts.toString();
	}
}
