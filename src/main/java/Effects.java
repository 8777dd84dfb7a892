import java.util.Vector;

/**
 * The state machine of the main map. It owns and drives the map's working parts: GameInput (fire on objects, their
 * dialogs), BoardView (placing a bought unit, moving a placed one) and SignManager (buying a sign).
 * States: 0 idle; 2 placing a bought unit; 4, 3, 5 the game menu's options one, two, three (build primary terrain,
 * build buildable terrain, remove primary terrain after a yes/no question); 13 moving a placed unit (command 47 in
 * state 4; 47 in states 3 and 5 leaves them); 10 the yes/no question of buying a sign.
 */
public final class Effects {
	public static int selection;
	/** An object dialog of GameInput is open. */
	public static boolean busy;

	private static int state;
	private static int loadSteps;
	/** An event code update returns once (4 when the shop hands over a unit to place, 5 back to idle). */
	private static int pending;
	private static ActionEvent world;
	private static GameInput gameInput;
	private static BoardView boardView;
	private static SignManager signManager;
	/** Floating amounts: Object[] { Event, CoordinateMapper, int[] { age ms, line } }. */
	private static Vector amounts = new Vector();
	/** Texts of the map's dialogs, loaded in the last five of the eight load steps. */
	private static final int[] TEXTS = { 196, 197, 198, 199, 200, 201, 202, 203, 205, 225, 226, 263, 266, 268, 271, 272, 273, 275, 276 };

	public static int getState() {
		return state;
	}

	/**
	 * Game-menu keys 12, 14, 16 enter states 4, 3, 5; 15 and 17 (command 47 in states 3 and 5) leave to 0. Negative
	 * codes are notifications and, like the other keys GameController passes on (8, 18, 19, 34, 35), leave the state;
	 * -1 (back on the map) has the soft keys rebuilt.
	 */
	public static void setState(int code) {
		if (code == -1)
			GameController.requestRepaint();
		if (code == 12)
			code = 4;
		else if (code == 14)
			code = 3;
		else if (code == 16)
			code = 5;
		else if (code == 15 || code == 17)
			code = 0;
		if (code == 0 || code == 2 || code == 3 || code == 4 || code == 5 || code == 10 || code == 13) {
			state = code;
			Flags.active = false;
			// the cursor picks the cell in every state but the sign question
			CameraScroller.enabled = code != 10;
			// a new state starts without an accept or a no left over from the last one (as BoardView.placeUnit does)
			GameOverlay.exitRequested = GameOverlay.confirmRequested = false;
		}
	}

	public static boolean isLoaded() {
		return loadSteps == 8;
	}

	/** Eight steps: GameInput, BoardView, SignManager, then the texts in five parts. */
	public static void loadStep(ActionEvent w) {
		if (loadSteps == 0) {
			world = w;
			gameInput = new GameInput(w);
		} else if (loadSteps == 1)
			boardView = new BoardView(w);
		else if (loadSteps == 2)
			signManager = new SignManager(w);
		else
			for (int i = loadSteps - 3; i < TEXTS.length; i += 5)
				TextStore.getText(TEXTS[i]);
		loadSteps++;
	}

	/**
	 * Returns 0, or the event GameController and the tutorial act on: 1 unit placed, 2 placing cancelled, 4 a bought unit
	 * is to be placed, 5 back to idle, 7 object dialog closed.
	 */
	public static int update(int ms) {
		for (int i = amounts.size() - 1; i >= 0; i--) {
			int[] t = (int[]) ((Object[]) amounts.elementAt(i))[2];
			if ((t[0] += ms) > 1000)
				amounts.removeElementAt(i);
		}
		int code = pending;
		pending = 0;
		if (code != 0)
			return code;
		if (state == 2) {
			if ((code = boardView.advanceTurn(ms)) == 4)
				GameController.requestNotice();
			return code == 4 ? 0 : code;
		}
		if (state == 13) {
			Event held = boardView.getSelection();
			if (held == null || !BoardView.confirmPending)
				return 0;
			BoardView.confirmPending = false;
			if (!boardView.isPlacementFree())
				return 0;
			Grid.place(held, true);
			boardView.setSelection(null);
			return 5;
		}
		if (state == 10) {
			if ((code = signManager.tryAdvance()) == 2)
				GameController.requestNotice();
			return code == -1 ? 0 : 5;
		}
		return gameInput.poll(ms);
	}

	/** Game-menu entries 0-4: shop, options one, two, three, achievements. */
	public static void openMenuItem(GameController gc, int entry) {
		gc.handleKeyCommand(10 + 2 * entry);
	}

	/** Starts placing catalogue unit unitIndex; the shop is left. */
	public static boolean confirmBuild(int unitIndex) {
		boardView.placeUnit(unitIndex);
		state = 2;
		pending = 4;
		return true;
	}

	/**
	 * Buys the item's product (its price is the first row of its timed dialog) and starts the cycle: a new timer 111.
	 * Without the money the store stays open.
	 */
	public static boolean confirmPurchase(Event item, boolean reverse) {
		if (!Audio.canAfford(AudioManager.getStart(item)))
			return false;
		item.addComponent(UnitRegistry.create(111));
		// tutorial step 20 (the store) is done once something is bought
		if (DeviceFeatures.getStep() == 20)
			DeviceFeatures.onContinue();
		return true;
	}

	/** Back from the game menu, shop, store or build screen: the idle map, with no object dialog open. */
	public static void close() {
		setState(0);
		gameInput.reset();
	}

	/** Leaving the level splash returns to the idle map. */
	public static void finish() {
		close();
	}

	/** Back on the map after an interruption: an open object dialog is closed. */
	public static void onBack() {
		gameInput.reset();
	}

	/** A new game: the parts are made again for the next world. */
	public static void reset() {
		loadSteps = 0;
		state = 0;
		pending = 0;
		busy = false;
		amounts.removeAllElements();
	}

	/** Buying sign signId: its price question (yes 2 / no 7). */
	public static void start(int signId) {
		signManager.setPendingSign(signId);
		setState(10);
		GameController.requestRepaint();
	}

	/**
	 * Fire on a production object, or accept in its dialog: a finished cycle is collected (its reward through the
	 * world's listener); otherwise the store opens for it.
	 */
	public static void applyEffect(Event item, boolean reverse) {
		if (item.isDone()) {
			// a production object pays its reward, a queue (type 2) sells its stock; the cycle's timer goes
			item.getListener().onItemAction(item.getType() == 2 ? 1001 : 1000, item);
			item.removeComponent(item.getType() == 2 ? 108 : 111);
			// tutorial step 27 is done once a finished product is collected
			if (DeviceFeatures.getStep() == 27)
				DeviceFeatures.onClose();
		} else {
			GameController.setSelectedItem(item);
			GameController.setReverseSelect(reverse);
			GameController.requestStore();
		}
	}

	/** A floating amount over the object for one second: id 137 (price, one line higher) or 136 (value). */
	public static void spawn(Event item, int amount, int id) {
		CoordinateMapper text = new CoordinateMapper(amount, 1);
		text.setSource(GameOverlay.getTextFont());
		text.setParam(17);
		amounts.addElement(new Object[] { item, text, new int[] { 0, id - 136 } });
	}

	/** Under the HUD: the held unit and the floating amounts. */
	public static void drawBackground(Canvas canvas) {
		boardView.render(canvas);
		Viewport view = world.getMap();
		MapMarkers.draw(canvas, view);
		for (int i = 0; i < amounts.size(); i++) {
			Object[] a = (Object[]) amounts.elementAt(i);
			Event e = (Event) a[0];
			int[] t = (int[]) a[2];
			((CoordinateMapper) a[1]).compute(view.toLocalX(e.getX() + e.getWidth() * 6), view.toLocalY(e.getY()) - t[0] / 40 - t[1] * 14);
		}
	}

	/** Over the HUD: the object dialog and the sign question. */
	public static void drawForeground(Canvas canvas) {
		gameInput.refreshSelection(canvas, false);
		if (state == 10)
			SignManager.drawSigns(canvas);
	}

	/**
	 * Fire and the accept commands act at the cursor's cell: in state 0 a production object that is idle, or a production
	 * or queue object that is finished, takes applyEffect, anything else GameInput's tap; in states 2 and 13 the keys go
	 * to the placement view.
	 */
	public static void handleInput(int action, int type, int key) {
		boolean fire = type == 0 && key == 53;
		Viewport view = world.getMap();
		int col = view.cellX(CameraScroller.getDrawX(), 12), row = view.cellY(CameraScroller.getDrawY(), 12);
		Event e = Grid.cells[col][row];
		switch (state) {
		case 0:
			// tutorial step 4: place (22) or fire on the highlighted start area
			if ((fire || type == 3 && action == 22) && DeviceFeatures.getStep() == 4 && boardView.getOverlay().isFree(col, row)) {
				DeviceFeatures.startGame();
				break;
			}
			// fire or OK (1) on an open object dialog closes it (GameInput's tap while busy)
			if (busy && (fire || type == 3 && action == 1))
				gameInput.handleTap(CameraScroller.getDrawX(), CameraScroller.getDrawY(), false);
			if (!fire || busy)
				break;
			// in the tutorial: the store in step 19, collecting in step 27
			if (e != null && e.isActive() && (e.getType() == 1 && e.getState() == 1 && e.getComponent(111) == null || e.isDone())
					&& (DeviceFeatures.isDone() || DeviceFeatures.getStep() == 19 || DeviceFeatures.getStep() == 27 && e.isDone()))
				applyEffect(e, false);
			else
				gameInput.handleTap(CameraScroller.getDrawX(), CameraScroller.getDrawY(), false);
			break;
		case 13:
			if (fire && boardView.getSelection() == null) {
				if (e != null && e.isActive() && e.visible && e.getType() != 5)
					boardView.setSelection(e);
				else
					pending = 5;
				break;
			}
			// fall through: the held unit follows the cursor and is put down by fire
		case 2:
			boardView.onKey(action, type, key);
			break;
		case 3:
		case 4:
			if (fire || type == 3 && (action == 20 || action == 22)) {
				if (state == 4) {
					Grid.placePrimary(col, row);
					DeviceFeatures.placeMarker(col, row);
				} else {
					Grid.placeSecondary(col, row);
					DeviceFeatures.placeNext(col, row);
				}
				GameController.invalidateGrid();
			}
			break;
		case 5:
			if (Flags.active) {
				if (fire || type == 3 && action == 2) {
					Grid.pendingRemoval = true;
					GameController.invalidateGrid();
				}
				if (fire || type == 3 && (action == 2 || action == 7)) {
					Flags.active = false;
					GameController.requestRepaint();
				}
			} else if ((fire || type == 3 && action == 0) && Grid.towers[col][row] != null && Grid.towers[col][row].getType() == 1) {
				Flags.active = true;
				Grid.pendingX = col;
				Grid.pendingY = row;
				GameController.requestRepaint();
			}
			break;
		}
	}

	public static BoardView getBoardView() {
		return boardView;
	}

	public static BoardView getMapView() {
		return boardView;
	}
}
