/**
 * Translates pointer events on the map into selection changes and the
 * dialogs shown for the selected event.
 */
public final class GameInput {

	private int pendingResult = -1;
	private Event selected;
	/**
	 * Set from the ActionEvent in the constructor; handleTap uses it to turn screen coordinates
	 * into grid cells.
	 */
	private Viewport map;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Created once as a type-125 entry; poll passes this same reference to addComponent for every
	 * enabled, unfinished event drained from the grid.
	 */
	private GameEntry pathBuffer;
	public static int lastMode = -1;
	/**
	 * Set when a tap arrives while a dialog is busy; the next poll consumes it to close the dialog
	 * and re-enable the camera scroller.
	 */
	private boolean pendingRelease;

	public GameInput(ActionEvent event) {
		map = event.getMap();
		cellWidth = 12;
		cellHeight = 12;
		pathBuffer = UnitRegistry.create(125);
	}

	/**
	 * Moves the component-131 marker from the previous selection to the new one; passing null only
	 * removes it.
	 */
	private void setSelected(Event e) {
		if (selected != null) {
			selected.removeComponent(131);
		}
		if (e != null) {
			e.addComponent(UnitRegistry.create(131));
		}
		selected = e;
	}

	public final void reset() {
		Effects.busy = false;
		setSelected(null);
		lastMode = -1;
	}

	/** Handle a tap/pointer-release at screen coordinates (x, y). */
	public final void handleTap(int x, int y, boolean isRelease) {
		// While a dialog is open, a tap is not handled, only recorded for poll.
		if (Effects.busy) {
			pendingRelease = true;
			return;
		}

		Event activated = null;
		// Cells are 12 pixels square, so each cell index comes from the viewport's conversion of x
		// or y with that size.
		int cellX = map.cellX(x, cellWidth);
		int cellY = map.cellY(y, cellHeight);

		Event ev;
		if (DeviceFeatures.isDone() && (ev = Grid.cells[cellX][cellY]) != null && ev.isActive()) {
			// A kind-6 event always ends the tap here. Only codes 64 through 87 start an effect
			// for the grid index, and only when that sign is neither set nor free.
			if (ev.getKind() == 6) {
				if (ev.getCode() >= 64 && ev.getCode() <= 87) {
					int index = Grid.indexOf(cellX, cellY);
					if (index != -1 && !SignManager.isSignSet(index) && !SignManager.isSignFree(index)) {
						Effects.start(index);
						Effects.busy = false;
					}
				}
				return;
			}
		}

		if ((activated = Grid.cells[cellX][cellY]) != null && activated.isActive()) {
			// Until DeviceFeatures reports done, types 5 and 3, finished type-1 events, and events
			// holding component 111 (except at step 27) ignore taps.
			if (!DeviceFeatures.isDone()) {
				if (activated.getType() == 5)
					return;
				if (activated.getType() == 3)
					return;
				if (activated.getType() == 1 && activated.isDone())
					return;
				if (activated.getComponent(111) != null) {
					if (DeviceFeatures.getStep() != 27)
						return;
				}
			}
		}

		if (activated != null && activated.isActive() && !activated.isEnabled() )
			return;

		// An event in state 3 is activated and selected at once, skipping the shop and
		// effect-state checks below.
		if (activated != null && activated.isActive() && activated.getState() == 3) {
			activate(activated);
			setSelected(activated);
			lastMode = -1;
			pendingRelease = false;
			Effects.busy = true;
			if (activated.getType() == 1) {
				lastMode = 1;
			}
			return;
		}

		if (Effects.getState() == 0) {
			Tower tile = null;
			// With nothing selected, tapping a type-2 tower on a cell without an active event
			// stores the cell for BoardView and requests the shop, unless the cursor is over the
			// overlay panel.
			if (selected == null
					&& (tile = Grid.towers[cellX][cellY]) != null
					&& tile.getType() == 2
					&& (Grid.cells[cellX][cellY] == null || !Grid.cells[cellX][cellY].isActive())) {

				if (DeviceFeatures.isDone() && !CameraScroller.isOverMap()) {
					BoardView.pendingX = cellX;
					BoardView.pendingY = cellY;
					GameController.requestShop(true);
					return;
				}
			}
		}

		if (activated != null && activated.isActive()) {
			if (activated.blocks(x)) {
				return;
			}
			if (DeviceFeatures.isDone() || activated.getState() == 3) {
				if (Effects.getState() != 0)
					return;
				if (GameController.getNextScreen() != -1)
					return;

				activate(activated);
				Effects.busy = true;
				CameraScroller.enabled = false;

				// activate runs first and may call Effects.setState with -100 or -105, so this
				// check sees the state after activation.
				if (Effects.getState() == 0 || Effects.getState() == 5) {
					setSelected(activated);
				}

				lastMode = -1;
				pendingRelease = false;

				if (activated.getType() == 1) {
					lastMode = 1;
					CameraScroller.enabled = false;
					GameController.requestRepaint();
				}
			}
		}
	}

	public final void refreshSelection(Canvas canvas, boolean flag) {
		Event sel = selected;
		if (sel == null || sel.getType() == 5)
			return;

		// For a kind-5 selection, component 125 drops by its base each time while above 50. A
		// negative result is clamped to 0, for example value 51 with base 52.
		if (sel != null && sel.getKind() == 5) {
			if(sel.isEnabled() && !sel.isDone()) {

				GameEntry f = null;
				if ((f = sel.getComponent(125)) != null) {
					if (f.getValue() > 50) {
						int newVal = f.getValue() - f.getBase();
						if (newVal < 0) {
							newVal = 0;
						}
						f.setValue(newVal);
					}
				} else {
					sel.addComponent(UnitRegistry.create(125));
				}
			}
		}

		if (Effects.busy) {
			GameOverlay.drawDialogContent(canvas);
		}
	}

	/**
	 * Returns 7 when the open dialog finishes, otherwise any pending result once (then cleared),
	 * otherwise 0.
	 */
	public final int poll(int ticks) {
		if (selected != null) {
			Event current = selected;

			if (current != null && current.getLinkCount() > 0) {
				// Places the linked event, then drains every queued event from Grid.pollEvent(1)
				// until it returns null.
				Grid.place(current, false);
				Event next;
				while ((next = Grid.pollEvent(1)) != null) {
					if (next.isEnabled() && !next.isDone()) {
						next.addComponent(pathBuffer);
					}
				}
			}
		}

		if (Effects.busy) {
			Event sel = selected;

			if(sel.isEnabled()) {
				GameOverlay.updateProgress();
				// The dialog closes on an explicit confirm, on a state-3 event whose progress
				// reached 0, or on a state-1 event of type 1 or 2 that has lost its component (111
				// or 108 respectively).
				if (GameOverlay.confirmRequested
						|| (sel.getState() == 3 && sel.getProgress() == 0)
						|| (sel.getType() == 1 && sel.getState() == 1 && sel.getComponent(111) == null)
						|| (sel.getType() == 2 && sel.getState() == 1 && sel.getComponent(108) == null)) {
					GameOverlay.confirmRequested = false;
					lastMode = -1;
					Effects.busy = false;
					CameraScroller.enabled = true;
					return 7;
				}
				// Only a type-1 event in state 1 consumes the exit request and applies its effect;
				// for other events the flag is left as it is.
				if (GameOverlay.exitRequested) {
					if (sel.getType() == 1 && sel.getState() == 1) {
						GameOverlay.exitRequested = false;
						lastMode = -1;
						Effects.busy = false;
						Effects.applyEffect(sel, true);
					}
				} else if (pendingRelease) {
					pendingRelease = false;
					lastMode = -1;
					reset();
					CameraScroller.enabled = true;
					GameController.requestRepaint();
				}
			}
		}

		if (pendingResult != -1) {
			int result = pendingResult;
			pendingResult = -1;
			return result;
		}
		return 0;
	}

	private void activate(Event event) {
		if (event == null)
			return;

		int textId = -1;
		GameEntry entry;
		GameController.clearCancel();
		CameraScroller.enabled = false;
		Screen.clearSoftkeys();
		Screen.setSoftkey(1, 0);
		String name = null;

		if (event.getTextId() > -1) {
			name = TextStore.getText(event.getTextId());
		}

		// A disabled event returns here after the softkeys were reset and the camera scroller
		// disabled, so no dialog is shown.
		if (!event.isEnabled())
			return;
		GameOverlay.setGameState(event);

		if (event.getState() == 3) {
			if (DeviceFeatures.isDone()) {
				GameOverlay.setToolbarVisible(false);
				GameOverlay.setPanelVisible(false);
			}
			GameController.ignoreNextFire = true;
			textId = event.getSoundId();
			Effects.setState(-100);
			// The dialog shows what is left, for example a total of 10 with progress 4 gives 6.
			int remaining = event.getTotal() - event.getProgress();
			GameOverlay.showProgressDialog(name, remaining, event.getTotal(), textId);
			Screen.clearSoftkeys();
			Screen.setSoftkey(2, 1);
			Screen.setSoftkey(7, 3);

		} else if (event.isDone()) {
			// A finished type-2 event uses text 200; every other type uses 199.
			textId = event.getType() == 2 ? 200 : 199;

			if (DeviceFeatures.isDone()) {
				GameOverlay.setToolbarVisible(false);
				GameOverlay.setPanelVisible(false);
			}

			Effects.setState(-105);
			GameOverlay.showLabeledDialog(name, TextStore.getText(textId), event.getTimer());
			GameController.requestRepaint();

		} else {
			switch (event.getType()) {
			case 1:
				if ((entry = event.getComponent(111)) != null) {
					int duration = AudioManager.getDuration(event);
					int start = AudioManager.getStart(event);
					int step = AudioManager.getStep(event);
					int repeat = AudioManager.getRepeat(event);
					int columns = event.getColumns();
					int rows = event.getRows();
					GameOverlay.showTimedChoice(name, entry.getValue(), duration, start, step, repeat, columns, rows);
				}
				break;

			case 2:
				entry = event.getComponent(108);
				Grid.place(event, false);
				// The countdown length scales with the queue, for example rate 3 with 4 queued
				// events gives 12.
				int queueLen = Grid.count(1, false);
				if (entry != null) {
					GameOverlay.showCountdown(name, entry.getValue(), event.getSpeed(), event.getRate() * queueLen, queueLen);
				}
				break;

			case 3:
				// Integer division turns the delay into whole units, so a delay of 250 gives 2.
				GameOverlay.showMessage(name, event.getDelay() / 100);
				break;

			case 4:
				GameOverlay.showTextDialog(name, event.getDelay() / 100);
				break;

			case 5:
				GameController.requestBuild(true);
				break;
			}
		}
	}

	/**
	 * A step function of the level: levels below 8, including negative ones, give 250; level 8
	 * gives 278; level 89 gives 625; and level 90 or higher gives 633.
	 */
	public static int speedForLevel(int level) {
		if (level < 8)
			return 250;
		if (level < 20)
			return 278;
		if (level < 30)
			return 313;
		if (level < 44)
			return 357;
		if (level < 59)
			return 417;
		if (level < 75)
			return 500;
		if (level < 90)
			return 625;
		return 633;
	}

	protected final Event getSelected() {
		return selected;
	}
}
