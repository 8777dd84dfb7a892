import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The unit shop (loading screen 51, screen 29) and placing a bought unit on the map (map state 2), then moving it
 * (state 13), on a game whose tutorial is done.
 */
public class ShopTest {
	/** Opens the shop from the game menu (command 44, fire on its first entry) and waits out the loading screen. */
	private static void openShop(Game game) {
		game.command(44);
		game.press(53);
		for (int i = 0; i < 100 && GameController.getMode() != 29; i++)
			game.frames(1);
		assertEquals(29, GameController.getMode());
	}

	/** Moves the cursor (and the unit it holds) until the held unit's top-left cell is (col, row). */
	private static Event moveHeldTo(Game game, int col, int row) {
		Event held = Effects.getBoardView().getSelection();
		for (int i = 0; i < 40 && (held.getCellX() != col || held.getCellY() != row); i++)
			game.press(held.getCellX() < col ? 54 : held.getCellX() > col ? 52 : held.getCellY() < row ? 56 : 50);
		assertEquals(col, held.getCellX());
		assertEquals(row, held.getCellY());
		return held;
	}

	@Test
	public void aBoughtUnitIsPlacedOnFreeCellsForItsPrice() {
		Game game = Game.tutorialDone();
		Audio.addPoints(250); // level 3: unit 3 (2x2, price 400) is unlocked
		for (int i = 0; i < 100 && GameController.getMode() != 27; i++)
			game.frames(1);
		game.press(53); // closes the level splash
		openShop(game);
		for (int i = 0; i < 3; i++)
			game.press(56);
		assertEquals(3, InputController.computeItemIndex());
		game.command(20);
		assertEquals(2, GameController.getMode());
		assertEquals(2, Effects.getState());
		Viewport view = Scene.world.getMap(); // held on the cursor's cell
		assertEquals(view.cellX(CameraScroller.getDrawX(), 12), Effects.getBoardView().getSelection().getCellX());
		assertEquals(view.cellY(CameraScroller.getDrawY(), 12), Effects.getBoardView().getSelection().getCellY());
		int money = Audio.getCurrent();
		Event unit = moveHeldTo(game, 44, 29);
		game.press(53);
		assertEquals(0, Effects.getState());
		assertEquals(money - 400, Audio.getCurrent());
		assertTrue(unit.isActive());
		for (int x = 44; x < 46; x++)
			for (int y = 29; y < 31; y++)
				assertSame(unit, Grid.cells[x][y]);
		assertEquals(1, UnitRegistry.getUnit(3).getCount());
	}

	@Test
	public void aBlockedCellOrTooLittleMoneyIsRefusedWithANotice() {
		Game game = Game.tutorialDone();
		openShop(game);
		game.command(20);
		int money = Audio.getCurrent();
		Event unit = moveHeldTo(game, 48, 32); // the level's object 2 stands there
		Event object = Grid.cells[48][32];
		game.press(53);
		assertTrue(GameController.hasDialog());
		assertEquals(2, Effects.getState());
		assertEquals(money, Audio.getCurrent());
		assertSame(object, Grid.cells[48][32]);
		game.command(1);
		moveHeldTo(game, 47, 32);
		Audio.canAfford(money - 50); // 50 left, the unit costs 100
		game.press(53);
		game.frames(2);
		assertTrue(GameController.hasDialog());
		assertNull(Grid.cells[47][32]);
		game.command(1);
		game.command(11);
		assertEquals(0, Effects.getState());
		assertFalse(unit.isActive());
		assertEquals(50, Audio.getCurrent());
	}

	@Test
	public void aNoticeOpenAtAnInterruptionLeavesAMapThatTakesKeys() {
		Game game = Game.tutorialDone();
		openShop(game);
		game.command(20);
		moveHeldTo(game, 48, 32);
		game.press(53);
		assertTrue(GameController.hasDialog());
		game.gc.resumeGame(); // MainCanvas.showNotify, after another screen was shown
		game.frames(2);
		assertFalse(GameController.hasDialog());
		int x = CameraScroller.getDrawX();
		game.press(54);
		assertTrue(x != CameraScroller.getDrawX());
		game.command(44);
		assertTrue(GameController.isMenuOpen());
	}

	@Test
	public void aLockedUnitCannotBeBought() {
		Game game = Game.tutorialDone();
		openShop(game);
		game.press(56);
		game.press(56); // unit 2 needs level 2
		assertEquals(2, InputController.computeItemIndex());
		assertTrue(Screen.getSoftkey(0) != 20 && Screen.getSoftkey(1) != 20);
		game.press(53);
		assertEquals(29, GameController.getMode());
		assertEquals(0, Effects.getState());
	}

	@Test
	public void aPlacedUnitIsMovedAgain() {
		Game game = Game.tutorialDone();
		openShop(game);
		game.command(20);
		Event unit = moveHeldTo(game, 45, 31); // the cursor stands on the unit's cell after a move
		game.press(53);
		int money = Audio.getCurrent();
		game.command(44);
		game.press(54);
		game.press(53); // the game menu's second entry: state 4
		game.command(47);
		assertEquals(13, Effects.getState());
		game.press(53); // picks the unit under the cursor
		assertSame(unit, Effects.getBoardView().getSelection());
		moveHeldTo(game, 45, 33);
		game.press(53);
		assertEquals(0, Effects.getState());
		assertSame(unit, Grid.cells[45][33]);
		assertNull(Grid.cells[45][31]);
		assertEquals(money, Audio.getCurrent());
	}
}
