import javax.microedition.lcdui.Image;

/**
 * Drives GameController as MainCanvas does, frame by frame, on a 240x320 off-screen image: load, read the
 * saved record, then updateGame/render with keys and commands in the triples of DESIGN section 6.3.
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
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			code = gc.updateGame(20);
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

	/** Stores the game as MainCanvas does. */
	void save() {
		DataStream out = new DataStream();
		gc.writeSaveData(out);
		Screen.saveRecord("gamedata", out);
	}
}
