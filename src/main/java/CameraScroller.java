import javax.microedition.lcdui.Graphics;

/**
 * Keyboard-driven cursor for the map view.
 *
 * <p>Responds to directional key presses (4/6/2/8) and moves an internal
 * cursor in 12-pixel cell increments.  While a key is held, the cursor
 * repeats after an initial delay of 270 ticks and then every 100 ticks.
 * {@link #getDrawX()} and {@link #getDrawY()} expose the current draw
 * position, and {@link #sendPosition()} passes it to the active view.
 */
public final class CameraScroller {

	/** When false, key input is ignored entirely. */
	public static boolean enabled = true;

	/** The cursor sprite drawn on top of the map. */
	private static Sprite overlay;

	/** Cleared once {@code setMap} has been called. */
	private static boolean mapPending = true;

	/** Logical position of the cursor in screen coordinates. */
	private static int originX;
	private static int originY;

	/**
	 * The draw position including the sub-grid offset of the map centre.
	 * Read by {@link #getDrawX()} / {@link #getDrawY()}.
	 */
	private static int drawX;
	private static int drawY;

	/** Pending direction key; -1 = none. */
	private static int pendingKey = -1;

	/** True while a direction key is held. */
	private static boolean keyHeld;

	/**
	 * True for the first repeat after key-down; subsequent repeats
	 * use a shorter delay (100 instead of 270).
	 */
	private static boolean firstPress = true;

	private static int holdTicks = 0;

	private static Viewport map;
	private static boolean dirty;
	private static boolean overMap;

	public static boolean needsMap() {
		return mapPending;
	}

	public static void setMap(Viewport map) {
		// The cursor sprite is acquired once; setMap runs again after every load.
		if (overlay == null) {
			overlay = ResourceHandles.acquire(327851,true);
		}

		Event hero = Audio.getHero();
		int offX = map.toLocalX(hero.getX());
		// The extra 6 puts the cursor at the middle of a 12-pixel cell.
		originX = offX + 6;

		int offY = map.toLocalY(hero.getY());
		originY = offY + 6;

		CameraScroller.map = map;
		mapPending = false;
	}

	public static int getDrawX() {
		return drawX;
	}

	public static int getDrawY() {
		return drawY;
	}

	/**
	 * Called each logic tick.  Handles key-repeat timing: after the initial delay
	 * the cursor steps one grid cell at a time.
	 */
	public static void tick(int delta) {
		// Repeats fire only while a key is held. Time counts up until it reaches 270 on the first
		// repeat or 100 after that, and the step that fires adds no time.
		if (pendingKey != -1 && keyHeld) {
			if ((firstPress && holdTicks >= 270) || (!firstPress && holdTicks >= 100)) {
				firstPress = false;
				holdTicks = 0;
				moveCursor();
			} else {
				holdTicks += delta;
			}
		}
	}

	/**
	 * Move the cursor one cell in the current direction, with boundary clamping.
	 */
	private static void moveCursor() {
		int screenW = Screen.getWidth();
		int screenH = Screen.getHeight();

		switch (pendingKey) {
		case 50: // KEY_NUM2 – scroll up
			// Coming within 6 pixels of an edge moves the hero instead of the cursor, which
			// scrolls the map.
			if (originY - 12 < 6) {
				nudgeSprite(pendingKey);
			} else {
				originY -= 12;
			}
			break;

		case 52: // KEY_NUM4 – scroll left
			if (originX - 12 < 6) {
				nudgeSprite(pendingKey);
			} else {
				originX -= 12;
			}
			break;

		case 54: { // KEY_NUM6 – scroll right
			// When the map is already at its far edge, the cursor may go up to 6 pixels from the
			// screen border before the hero is moved instead.
			boolean atMax = (int) (map.getMaxX() - map.getCenterX()) == 0;
			if (originX + 12 >= screenW - 12 && (!atMax || originX + 12 > screenW - 6)) {
				nudgeSprite(pendingKey);
			} else {
				originX += 12;
			}
			break;
		}

		case 56: { // KEY_NUM8 – scroll down
			boolean atMax = (int) (map.getMaxY() - map.getCenterY()) == 0;
			if (originY + 12 >= screenH - 12 && (!atMax || originY + 12 > screenH - 6)) {
				nudgeSprite(pendingKey);
			} else {
				originY += 12;
			}
			break;
		}
		}

		dirty = true;
	}

	/**
	 * When the cursor reaches the screen edge, the hero is moved one cell
	 * in that direction instead.
	 */
	private static void nudgeSprite(int key) {
		Event hero = Audio.getHero();
		switch (key) {
		case 50:
			hero.setPosition(hero.getX(), hero.getY() - 12.0F);
			break;
		case 52:
			hero.setPosition(hero.getX() - 12.0F, hero.getY());
			break;
		case 54:
			hero.setPosition(hero.getX() + 12.0F, hero.getY());
			break;
		case 56:
			hero.setPosition(hero.getX(), hero.getY() + 12.0F);
			break;
		}
	}

	/** Transmit the current draw position to the active view's scroll handler. */
	public static void sendPosition() {
		int phase;
		// Only phases 13 and 2 have a scrollable view; in all other phases the position is
		// dropped.
		if ((phase = Effects.getState()) != 13 && phase != 2) {
			return;
		}

		int dx = drawX;
		int dy = drawY;

		if (phase == 13) {
			Effects.getBoardView().clampScrollTo(dx, dy);
		} else {
			Effects.getMapView().clampScrollTo(dx, dy);
		}
	}

	/**
	 * Snap the cursor to the grid of the current map centre and recompute
	 * the draw position.
	 */
	public static void updateCamera() {
		if (map == null) {
			return;
		}

		// The screen position of the map's top left corner.
		int camX = map.toLocalX(0);
		int camY = map.toLocalY(0);

		// This is the offset of the cell grid on the screen. Java's % keeps the sign, so a map corner
		// left of or above the screen gives a negative offset.
		int subX = camX % 12;
		int subY = camY % 12;

		// Snaps to cell centres: with originX 40 and subX 5, (40-5)/12*12+6 gives 30, and adding 5
		// makes originX 35.
		int alignedX = (originX - subX) / 12 * 12 + 6;
		int alignedY = (originY - subY) / 12 * 12 + 6;

		originX = subX + alignedX;
		originY = subY + alignedY;

		drawX = originX;
		drawY = originY;

		// Hover and the scroll position are pushed only after the cursor has moved, not on every
		// frame.
		if (dirty) {
			dirty = false;
			updateHover();
			sendPosition();
		}
	}

	/**
	 * Handle a key event.
	 * type: 0 = pressed, 1 = released.
	 */
	public static void onKey(int type, int key) {
		if (!enabled) {
			return;
		}

		if (type == 0) {
			if (key == 52) {
				pendingKey = 52;
				keyHeld = true;
			} else if (key == 54) {
				pendingKey = 54;
				keyHeld = true;
			} else if (key == 50) {
				pendingKey = 50;
				keyHeld = true;
			} else if (key == 56) {
				pendingKey = 56;
				keyHeld = true;
			}

			// Any press of a direction key moves one cell at once; the timed repeat in tick
			// follows. keyHeld stays true from an earlier press until release.
			if (keyHeld) {
				moveCursor();
			}
		} else if (type == 1) {
			reset();
		}
	}

	public static void reset() {
		keyHeld = false;
		firstPress = true;
		pendingKey = -1;
		holdTicks = 0;
	}

	public static void paint(Graphics g) {
		if (overlay != null && enabled) {
			overlay.draw(g, drawX, drawY);
		}
	}

	public static boolean isOverMap() {
		return overMap;
	}

	public static void clearHover() {
		overMap = false;
		GameOverlay.resetTimer();
	}

	/**
	 * Updates whether the cursor is over the overlay panel and resets the
	 * overlay timer whenever that changes.
	 */
	public static void updateHover() {
		// Hover tracking only applies in phase 0 with autoplay on; otherwise the last value stays.
		if (Effects.getState() != 0 || !DeviceFeatures.isDone()) {
			return;
		}

		boolean wasOver = overMap;

		int slotX = GameOverlay.getRightSlotX();
		int top = GameOverlay.getPanelTop();
		int height = GameOverlay.getCellHeight();
		int leftX = GameOverlay.getFooterX();
		int width = GameOverlay.getGapWidth();

		if (drawX < slotX
				|| drawX > leftX + width
				|| drawY < top - 6
				|| drawY > top + height + 6) {
			overMap = false;
		} else if (drawX >= slotX && drawX <= leftX + width) {
			overMap = true;
		}

		// The overlay timer restarts on every change in either direction.
		if (!wasOver && overMap) {
			GameOverlay.resetTimer();
		} else if (wasOver && !overMap) {
			GameOverlay.resetTimer();
		}
	}
}
