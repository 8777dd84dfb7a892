import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * The full-screen canvas: runs the game loop on its own thread (about 20 ms a frame), tells Screen its
 * size, binds each frame's Graphics to Screen.getCanvas(), turns keys into GameController input, draws
 * the soft-key bar and shows the pause menu.
 */
public final class MainCanvas extends javax.microedition.lcdui.Canvas implements Runnable, CommandListener {
	private final GameMidlet midlet;
	/** Serialises the loop thread with the event thread (keys, paint, menu, size changes). */
	private final Object lock = new Object();
	private GameController gc;
	private int loadCalls;
	private boolean running = true;
	private List menu;
	/** True from opening the pause menu until the canvas is shown again: the menu's entries act instead of showNotify. */
	private boolean fromMenu;

	MainCanvas(GameMidlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		Screen.width = getWidth();
		Screen.height = getHeight();
	}

	public void run() {
		synchronized (lock) {
			gc = new GameController(new Music());
			gc.initLoadProgress();
		}
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			int code = 0;
			if (isShown()) {
				synchronized (lock) {
					code = step((int) (now - last));
				}
				repaint();
				serviceRepaints();
			}
			last = now;
			if (code != 0) {
				act(code);
			}
			long wait = DeviceFeatures.defaultDelay - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One frame: a load step while loading (then the saved game is read), else the game's update. */
	private int step(int elapsed) {
		if (GameController.isGameStarted()) {
			return gc.updateGame(elapsed);
		}
		gc.runLoadStep(false);
		loadCalls++;
		if (GameController.isGameStarted()) {
			gc.readSaveData(Screen.openRecord("gamedata"));
			gc.goBack();
			GameController.markInitialized();
		}
		return 0;
	}

	/** Acts on a return code of updateGame. */
	private void act(int code) {
		switch (code) {
		case 1:
		case 2:
			if (menu == null) {
				// entries: continue, save (screen 41), info (42), restart (44), quit (43)
				menu = new List(null, List.IMPLICIT, new String[] { label(1), TextStore.getText(25), TextStore.getText(28),
						TextStore.getText(26), TextStore.getText(27) }, null);
				menu.setCommandListener(this);
			}
			fromMenu = true;
			Display.getDisplay(midlet).setCurrent(menu);
			break;
		case 5:
		case 16:
		case 23:
			synchronized (lock) {
				back(gc);
			}
			break;
		case 15:
			synchronized (lock) {
				newGame();
				loadCalls = 0;
			}
			break;
		case 22:
			save();
			running = false;
			midlet.notifyDestroyed();
			break;
		}
	}

	/** Back from screens 41-44: their dialog closes and frees the cursor, then the controller goes back to the map. */
	static void back(GameController gc) {
		GameController.closeDialog();
		CameraScroller.enabled = true;
		gc.goBack();
	}

	/** Restart (yes on screen 44): clears the game and its record, so loading starts a new game. */
	static void newGame() {
		GameController.resetAll();
		GameController.resetSession();
		Screen.saveRecord("gamedata", null);
	}

	/** A pause-menu entry was chosen. */
	public void commandAction(Command c, Displayable d) {
		int entry = menu.getSelectedIndex();
		synchronized (lock) {
			switch (entry) {
			case 0:
				gc.resumeGame();
				break;
			case 1:
				save();
				gc.showSaveDialog(false);
				break;
			case 2:
				gc.showMainMenu();
				break;
			case 3:
				gc.showRestartDialog();
				break;
			case 4:
				gc.showQuitDialog();
				break;
			}
		}
		Display.getDisplay(midlet).setCurrent(this);
	}

	protected void paint(Graphics g) {
		synchronized (lock) {
			if (gc == null) {
				return;
			}
			if (!GameController.isGameStarted()) {
				// getLoadProgress counts 5 steps of the start's own (made before the loop) with the controller's
				Music.drawProgress(g, Math.min(100, (loadCalls + 5) * 100 / GameController.getLoadProgress()));
				return;
			}
			// the map's placeholder background does not cover the frame, so the last frame is cleared first
			g.setColor(0);
			g.fillRect(0, 0, Screen.width, Screen.height);
			Canvas canvas = Screen.getCanvas();
			canvas.setGraphics(g);
			gc.render(canvas);
			int bar = Screen.getBottomMargin() / 2;
			int y = Screen.height - bar;
			g.setClip(0, 0, Screen.width, Screen.height);
			g.setColor(0xE0E0E0);
			g.fillRect(0, y, Screen.width, bar);
			if (Screen.getSoftkey(0) != -1) {
				DCmDollars.getSmallFont().drawString(g, label(Screen.getSoftkey(0)), 2, y + 2, Graphics.TOP | Graphics.LEFT);
			}
			if (Screen.getSoftkey(1) != -1) {
				DCmDollars.getSmallFont().drawString(g, label(Screen.getSoftkey(1)), Screen.width - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	/** No text names the commands, so a command is labelled by its id. */
	private static String label(int command) {
		return "C" + command;
	}

	protected void keyPressed(int key) {
		key(key, 0);
	}

	protected void keyReleased(int key) {
		key(key, 1);
	}

	/**
	 * Soft keys (-6 left, -7 right) send their slot's command as event 3 on press; the direction pad
	 * becomes the keys 2/8/4/6 (50/56/52/54) and fire the key 5 (53); digits, '*' and '#' go as they are.
	 */
	private void key(int key, int type) {
		synchronized (lock) {
			if (!GameController.isGameStarted()) {
				return;
			}
			if (key == -6 || key == -7) {
				int command = Screen.getSoftkey(key == -6 ? 0 : 1);
				if (type == 0 && command != -1) {
					gc.handleInput(command, 3, 0);
				}
				return;
			}
			int action = getGameAction(key);
			int code = action == UP ? KEY_NUM2 : action == DOWN ? KEY_NUM8 : action == LEFT ? KEY_NUM4 : action == RIGHT ? KEY_NUM6 : action == FIRE ? KEY_NUM5 : key;
			gc.handleInput(code, type, code);
		}
	}

	protected void sizeChanged(int w, int h) {
		synchronized (lock) {
			boolean changed = w != Screen.width || h != Screen.height;
			Screen.width = w;
			Screen.height = h;
			if (gc != null && changed) {
				GameController.restartGame();
				if (GameController.isRestartPending()) {
					loadCalls = 0;
				}
			}
		}
	}

	protected void hideNotify() {
		save();
	}

	protected void showNotify() {
		synchronized (lock) {
			if (fromMenu) {
				fromMenu = false;
			} else if (GameController.isGameStarted()) {
				gc.resumeGame();
			}
		}
	}

	/** Stores the game as the only record of "gamedata" (nothing before the game has loaded). */
	void save() {
		synchronized (lock) {
			if (GameController.isGameStarted()) {
				DataStream out = new DataStream();
				gc.writeSaveData(out);
				Screen.saveRecord("gamedata", out);
			}
		}
	}
}
