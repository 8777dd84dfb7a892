import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The record "gamedata" written and read back, time away, restart from the pause menu, the debug money cheat.
 */
public class SaveTest {

	/** Buys the shop's first unit and places it where the cursor is. */
	private static void placeUnit(Game game) {
		game.command(44);
		game.press(53);
		game.frames(40);
		game.command(20);
		game.frames(10);
		game.press(53);
	}

	/** The object with the given id (the world's list is re-sorted while drawing). */
	private static Event find(int id) {
		for (int i = 0; i < ActionEvent.items.count; i++)
			if (ActionEvent.items.items[i].v[0] == id)
				return ActionEvent.items.items[i];
		return null;
	}

	/** Sends a command (type 3) or a key press (type 0) and returns the first code updateGame answers with. */
	private static int send(Game game, int action, int type) {
		game.gc.handleInput(action, type, type == 3 ? 0 : action);
		for (int i = 0; i < 3; i++) {
			game.frames(1);
			if (game.code != 0)
				return game.code;
		}
		return 0;
	}

	private static byte[] achievements() {
		return AchievementManager.writeState(new DataStream()).toByteArray();
	}

	/** Starts the game again from the record, as the next start of the MIDlet does. */
	private static Game reload() {
		GameController.resetAll();
		GameController.resetSession();
		return new Game();
	}

	@Test
	public void savedGameLoadsAsItWas() {
		Game game = Game.tutorialDone();
		placeUnit(game);
		Event unit = find(1000 + ActionEvent.items.count - 1);
		assertNotNull(unit);
		Audio.addPoints(500);
		AchievementManager.tryUnlock(2);
		int money = Audio.getCurrent(), level = Audio.getLevel(), kind = unit.getKind();
		float x = unit.getX(), y = unit.getY();
		byte[] achieved = achievements();
		game.save();

		reload();
		assertEquals(money, Audio.getCurrent());
		assertEquals(level, Audio.getLevel());
		Event loaded = find(unit.v[0]);
		assertEquals(kind, loaded.getKind());
		assertEquals(x, loaded.getX(), 0);
		assertEquals(y, loaded.getY(), 0);
		assertArrayEquals(achieved, achievements());
		assertEquals(30, DeviceFeatures.getStep());
	}

	@Test
	public void roadsBuiltAndRemovedLoadAsTheyWere() {
		Game game = Game.tutorialDone();
		game.menuEntry(1);
		game.fireAt(44, 29);
		game.menuEntry(3);
		game.fireAt(40, 29); // a road of the level
		game.command(2);
		game.command(47);
		assertEquals(1, Grid.towers[44][29].getType());
		assertNull(Grid.towers[40][29]);
		game.save();

		reload();
		assertEquals(1, Grid.towers[44][29].getType());
		assertNull(Grid.towers[40][29]);
		assertEquals(2, Grid.towers[45][29].getType());
	}

	@Test
	public void timeAwayIsCaughtUpOnLoadAtMostFourteenDays() {
		Game game = Game.tutorialDone();
		int id = 0;
		for (int i = 0; id == 0; i++)
			id = ActionEvent.items.items[i].v[0];
		long[] away = { 3600000L, 30L * 86400000 };
		long[] caughtUp = { 3600000L, 14L * 86400000 };
		for (int i = 0; i < 2; i++) {
			DataStream out = new DataStream();
			game.gc.writeSaveData(out);
			int before = find(id).getTime();
			byte[] data = out.toByteArray();
			// the save time follows the profile part: two ints, high word first
			int at = Audio.writeData(new DataStream()).toByteArray().length;
			long saved = System.currentTimeMillis() - away[i];
			for (int b = 0; b < 8; b++)
				data[at + b] = (byte) (saved >> 56 - 8 * b);
			Screen.saveRecord("gamedata", new DataStream(data));
			game = reload();
			int passed = find(id).getTime() - before;
			assertTrue(passed + " ms", passed >= caughtUp[i] && passed < caughtUp[i] + 2000);
		}
	}

	@Test
	public void restartAsksAndStartsANewGameWithTheRecordCleared() {
		Game game = Game.tutorialDone();
		Audio.addMoney(5000);
		game.save();
		assertEquals(2, send(game, 9, 3));
		game.gc.showRestartDialog();
		game.frames(2);
		assertEquals(44, GameController.getMode());
		assertEquals(16, send(game, 7, 3));
		MainCanvas.back(game.gc);
		game.frames(4);
		assertEquals(2, GameController.getMode());
		assertFalse(GameController.hasDialog());
		int x = CameraScroller.getDrawX();
		game.press(54);
		assertTrue(x != CameraScroller.getDrawX()); // the map takes keys again
		assertEquals(2, send(game, 9, 3));

		game.gc.showRestartDialog();
		game.frames(2);
		assertEquals(15, send(game, 53, 0));
		MainCanvas.newGame();
		assertNull(Screen.openRecord("gamedata"));
		new Game();
		assertEquals(2000, Audio.getCurrent());
		assertEquals(2, DeviceFeatures.getStep());
	}

	@Test
	public void hashKeyGivesMoneyAndPointsOnlyWithDebugOn() {
		Game game = Game.tutorialDone();
		int money = Audio.getCurrent(), points = Audio.getValue();
		Music.debug = false;
		game.press(35);
		assertEquals(money, Audio.getCurrent());
		Music.debug = true;
		game.press(35);
		Music.debug = false;
		assertEquals(money + 5000, Audio.getCurrent());
		assertEquals(points + 100, Audio.getValue());
	}
}
