import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The map's state machine on a game whose tutorial is done: object dialogs, building on empty ground, the
 * game menu and its options, command 47, signs and notices, the object actions that reach the controller, the HUD.
 */
public class MapStateTest {

	@Test
	public void fireOnAnObjectOpensItsDialogByTypeAndFireOkOrNoCloseIt() {
		Game game = Game.tutorialDone();
		game.fireAt(10, 10); // decoration: one row
		assertTrue(game.drawn().contains("T327 T276"));
		game.press(53);
		assertFalse(Effects.busy);
		assertFalse(game.drawn().contains("T327"));
		assertEquals(44, Screen.getSoftkey(0));

		game.fireAt(20, 35); // queue: countdown with two rows
		assertTrue(game.drawn().contains("T318 "));
		assertTrue(game.drawn().contains("T263 10 T268 2")); // 5 a good from each of its 2 producers
		game.command(1);
		assertFalse(Effects.busy);

		game.fireAt(26, 38); // timed job: its progress dialog, yes/no
		assertTrue(game.drawn().matches(".*T305 \\d+ T198.*")); // its seconds left
		assertEquals(7, Screen.getSoftkey(1));
		game.command(7);
		game.frames(1);
		assertFalse(Effects.busy);
		assertEquals(44, Screen.getSoftkey(0));
	}

	@Test
	public void fireOnEmptyBuildableGroundOpensTheShopForThatCell() {
		Game game = Game.tutorialDone();
		game.fireAt(43, 29);
		game.frames(40);
		assertEquals(29, GameController.getMode());
		assertEquals(43, BoardView.pendingX);
		assertEquals(29, BoardView.pendingY);
	}

	@Test
	public void theGameMenuHasFiveEntriesThatLeadOn() {
		Game game = Game.tutorialDone();
		game.command(44);
		assertTrue(GameController.isMenuOpen());
		game.command(5);
		assertFalse(GameController.isMenuOpen());
		assertEquals(44, Screen.getSoftkey(0));
		int[] states = { 0, 4, 3, 5 };
		for (int entry = 1; entry < 4; entry++) {
			game.command(44);
			for (int i = 0; i < entry; i++)
				game.press(54);
			game.press(53);
			assertEquals(states[entry], Effects.getState());
			assertEquals(47, Screen.getSoftkey(1));
			game.command(44);
			game.command(5);
		}
		game.command(44);
		game.press(52); // from the first entry back to the fifth
		game.press(53);
		game.frames(5);
		assertEquals(26, GameController.getMode());
		game.command(5);
		game.command(44);
		game.press(53);
		game.frames(40);
		assertEquals(29, GameController.getMode());
	}

	@Test
	public void theMenuOptionsActAtTheCursorAnd47LeavesThem() {
		Game game = Game.tutorialDone();
		game.menuEntry(1);
		game.fireAt(44, 29);
		assertEquals(1, Grid.towers[44][29].getType());
		game.command(47);
		assertEquals(13, Effects.getState());
		game.press(53); // nothing to move here: back to idle
		assertEquals(0, Effects.getState());

		game.menuEntry(3);
		game.fireAt(44, 29);
		assertTrue(Flags.active);
		assertEquals(2, Screen.getSoftkey(0));
		game.command(7);
		assertEquals(1, Grid.towers[44][29].getType());
		game.press(53);
		game.command(2);
		assertNull(Grid.towers[44][29]);
		game.command(47);
		assertEquals(0, Effects.getState());

		game.menuEntry(2);
		game.fireAt(44, 29);
		assertEquals(2, Grid.towers[44][29].getType());
		game.command(47);
		assertEquals(0, Effects.getState());
		assertEquals(44, Screen.getSoftkey(0));
	}

	@Test
	public void aSignIsRefusedWithANoticeWithoutMoneyAndBoughtWithIt() {
		Game game = Game.tutorialDone();
		// a "no" to the removal question of option three must not answer the sign's question later
		game.menuEntry(1);
		game.fireAt(7, 41);
		game.menuEntry(3);
		game.press(53);
		game.command(7);
		game.command(47);
		game.fireAt(7, 42);
		assertEquals(10, Effects.getState());
		assertTrue(game.drawn().contains("T225 T226"));
		int money = Audio.getCurrent();
		game.command(2);
		game.frames(1);
		assertTrue(game.drawn().contains("T205"));
		game.press(53); // closes the notice
		assertFalse(GameController.hasDialog());
		assertFalse(SignManager.isSignSet(40));
		assertEquals(money, Audio.getCurrent());

		Audio.addMoney(4000000);
		game.press(53);
		game.press(53);
		assertTrue(SignManager.isSignSet(40));
		assertTrue(Scene.world.getEvent(64).visible);
		assertEquals(money, Audio.getCurrent());
		assertEquals(0, Effects.getState());
		// kept by a save, gone in a new game
		game.save();
		new Game();
		assertTrue(SignManager.isSignSet(40));
		assertTrue(Scene.world.getEvent(64).visible);
		Game.fresh();
		assertFalse(SignManager.isSignSet(40));
	}

	@Test
	public void moveModeLeavesAHiddenSignMarkerAndItsQuestion() {
		Game game = Game.tutorialDone();
		game.menuEntry(1);
		game.command(47);
		game.fireAt(9, 42);
		assertNull(Effects.getBoardView().getSelection());
		assertEquals(0, Effects.getState());
		game.press(53);
		assertEquals(10, Effects.getState());
		assertTrue(game.drawn().contains("T225 T226"));
	}

	@Test
	public void aFinishedQueueSellsItsStockAndCyclesCountTowardScoreGoals() {
		Game game = Game.tutorialDone();
		Event queue = Scene.world.getEvent(10);
		for (int cycle = 0; cycle < 2; cycle++) { // the level's stock of 3, then nothing, before each cycle's goods
			int money = Audio.getCurrent() + 20 * queue.getStock();
			queue.getComponent(108).setValue(queue.getSpeed());
			game.frames(1);
			game.fireAt(20, 35);
			assertEquals(money + 20 * 10, Audio.getCurrent()); // 5 goods from each of its 2 producers
			assertEquals(0, queue.getStock());
			assertFalse(queue.isDone());
			game.frames(1);
		}

		// object 2 (kind 0) one cycle short of achievement 23's goal (12 cycles of 100)
		Event item = Scene.world.getEvent(2);
		item.v[22] = 1100;
		item.addComponent(UnitRegistry.create(111)).setValue(AudioManager.getDuration(item));
		assertFalse(GameOverlay.hasNotification());
		game.frames(1);
		assertTrue(GameOverlay.hasNotification());
	}
}
