/**
 * Tracks purchasable signs, showing the unlock dialog and persisting
 * unlocked signs in the save state.
 */
public final class SignManager {
	/**
	 * Unlock costs indexed by level, one for each of the 24 signs; level must stay below 24 or the
	 * lookup fails.
	 */
	private static final int[] SIGN_PRICES = {
		4000000, 6000000, 7000000, 9000000, 30000000, 36000000, 42000000, 48000000, 60000000, 72000000, 
		84000000, 96000000, 180000000, 195000000, 210000000, 228000000, 300000000, 360000000, 420000000, 480000000, 
		540000000, 1600000000, 2000000000, 2100000000
	};

	/**
	 * Static and shared between instances; entry i stands for sign id i + 40. The price level is
	 * static too, so clearFlags restarts the prices with the flags.
	 */
	private static byte[] signFlags;
	private static int pendingSign;
	private static int level;
	private ActionEvent world;

	public SignManager(ActionEvent event) {
		this.world = event;
		if (signFlags == null) {
			signFlags = new byte[24];
		}
	}

	/**
	 * Processes the result of a sign-unlock dialog.
	 * If the user confirmed, checks affordability and, when affordable,
	 * activates the corresponding sign.
	 *
	 * @return 1 if the sign was successfully unlocked (or the dialog was cancelled),
	 *         2 if the user could not afford it, -1 if the dialog has no result yet.
	 */
	public final int tryAdvance() {
		GameOverlay.updateProgress();
		if (!GameOverlay.exitRequested && !GameOverlay.confirmRequested) {
			return -1;
		}
		// The exit choice is the buy action. If the price can't be met, 2 is returned and
		// confirmRequested is left as it was.
		if (GameOverlay.exitRequested) {
			GameOverlay.exitRequested = false;
			if (!Audio.canAfford(SIGN_PRICES[level])) {
				return 2;
			}
			level++;
			signFlags[pendingSign - 40] = 1;
			showSign(pendingSign);
			AchievementManager.tryUnlock(34);
		}
		GameOverlay.confirmRequested = false;
		return 1;
	}

	private void showSign(int signId) {
		Event sign = null;
		int eventId;
		// Sign ids are turned into world event ids by adding 24, so sign 40 is event 64.
		if ((eventId = signId + 24) != -1) {
			if ((sign = world.getEvent(eventId)) != null) {
				sign.setVisible(true);
				sign.refresh();
			} else {
				System.out.println(new StringBuffer().append("didn't find sign ").append(eventId).toString());
			}
			refreshSigns();
		}
	}

	public static void clearFlags() {
		level = 0;
		if (signFlags != null)
			for (int i = 0; i < signFlags.length; i++) {
				signFlags[i] = 0;
			}
	}

	public static void drawSigns(Canvas cb) {
		GameOverlay.drawDialogContent(cb);
	}

	public final void setPendingSign(int signId) {
		pendingSign = signId;
		int cost = SIGN_PRICES[level];
		GameOverlay.showDefaultDialog(cost);
	}

	public final DataStream writeState(DataStream ds) {
		// The layout is one level byte followed by 24 flag bytes; readState must read them back in
		// the same order.
		ds.writeByte(level);
		for (int i = 0; i < signFlags.length; i++) {
			ds.writeByte(signFlags[i]);
		}
		return ds;
	}

	public final DataStream readState(DataStream ds) {
		level = ds.readByte();
		for (int i = 0; i < signFlags.length; i++) {
			signFlags[i] = ds.readByte();
			if (signFlags[i] == 1) {
				// Checks the event that showSign reveals, i + 64, before showing the sign.
				Event e = world.getEvent(i + 64);
				if (e != null) {
					showSign(i + 40);
				}
			}
		}
		return ds;
	}

	public static int toSignId(int value) {
		return value - 24;
	}

	public static boolean isSignSet(int index) {
		if (signFlags == null) {
			signFlags = new byte[24];
		}
		return signFlags[index - 40] == 1;
	}

	/**
	 * Signs come in rows of 4. Returns false for a sign in the first row and in each row after a
	 * full row, while all earlier rows are fully set; once a row has an unset sign, every later
	 * sign counts as free.
	 */
	public static boolean isSignFree(int idx) {
		int row = 0;
		boolean seen = false;
		for (int i = 0; i < 24; i++) {
			int sign = i + 40;
			if (row == 4) {
				row = 0;
				if (seen) {
					return true;
				}
			}
			if (idx == sign) {
				return false;
			}
			if (!isSignSet(sign)) {
				seen = true;
			}
			row++;
		}
		return true;
	}

	private void refreshSigns() {
		int idx = 0;
		while (idx < 24) {
			int code = idx + 40;
			if (!isSignFree(code)) {
				int slot = code + 24;
				// code + 24 is at least 64, so this branch never runs.
				if (slot == -1) {
					continue;
				}
				Event sign = world.getEvent(slot);
				if (sign != null) {
					sign.removeComponent(133);
				}
			}
			idx++;
		}
	}
}
