import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Loading into the map screen, the world, the cursor and camera, the HUD. */
public class MapTest {

	@Test
	public void loadEndsOnTheMapWithTheLevelOnItsCells() {
		Game.fresh();
		assertEquals(2, GameController.getMode());
		ActionEvent world = Scene.world;
		Event home = world.getEvent(1);
		assertEquals(5, home.getType());
		assertEquals(home, Grid.cells[36][26]);
		assertEquals(home, Grid.cells[37][27]);
		assertEquals(world.getEvent(2), Grid.cells[48][32]);
		assertEquals(world.getEvent(37), Grid.cells[53][13]);
		assertEquals(1, Grid.towers[40][24].getType());
		assertEquals(2, Grid.towers[45][31].getType());
		assertNull(Grid.towers[0][0]);
	}

	@Test
	public void loadingSortsTheObjectsByTheirY() {
		Game.fresh();
		GameController.resetAll();
		GameController gc = new GameController(new Music());
		gc.initLoadProgress();
		while (!GameController.isGameStarted())
			gc.runLoadStep(false); // drawing sorts them too, so none is drawn here
		ItemList list = Scene.world.getItems();
		float y = 0;
		for (int i = 0; i < list.count; i++)
			if (list.items[i].layer != -1) { // the tutorial's hint is made after the sort
				assertTrue(y <= list.items[i].getY());
				y = list.items[i].getY();
			}
	}

	@Test
	public void keysMoveTheCursorACellAndScrollTheMapAtTheEdge() {
		Game game = Game.tutorialDone();
		Viewport view = Scene.world.getMap();
		Event hero = Audio.getHero();
		int x = CameraScroller.getDrawX(), y = CameraScroller.getDrawY();
		float heroY = hero.getY();
		game.press(56);
		assertEquals(x, CameraScroller.getDrawX());
		assertEquals(y + 12, CameraScroller.getDrawY());
		assertEquals(heroY, hero.getY(), 0);
		// The cursor sits on the middle of the cell it points at.
		int cellX = view.cellX(x, 12), cellY = view.cellY(y + 12, 12);
		assertEquals(x, view.toLocalX(cellX * 12 + 6));
		assertEquals(y + 12, view.toLocalY(cellY * 12 + 6));

		// Held, the key repeats; released, the cursor stops.
		game.gc.handleInput(50, 0, 50);
		game.frames(20);
		game.gc.handleInput(50, 1, 50);
		assertTrue(CameraScroller.getDrawY() < y);
		y = CameraScroller.getDrawY();
		game.frames(20);
		assertEquals(y, CameraScroller.getDrawY());

		// At the left edge of the screen a press moves the map instead of the cursor.
		while (CameraScroller.getDrawX() - 12 >= 6)
			game.press(52);
		x = CameraScroller.getDrawX();
		cellX = view.cellX(x, 12);
		float heroX = hero.getX();
		game.press(52);
		assertEquals(x, CameraScroller.getDrawX());
		assertEquals(heroX - 12, hero.getX(), 0);
		assertEquals(cellX - 1, view.cellX(x, 12));
	}

	/** A new screen size, as MainCanvas.sizeChanged passes it on. */
	private static void resize(Game game, int width, int height) {
		Screen.width = width;
		Screen.height = height;
		GameController.restartGame();
		game.frames(2);
	}

	@Test
	public void aSizeChangeKeepsTheHudsValues() {
		Game game = Game.tutorialDone();
		Audio.addPoints(20);
		game.frames(1);
		String hud = game.drawn();
		resize(game, 320, 240);
		assertEquals(hud, game.drawn());
	}

	@Test
	public void aSmallerSizeLeavesTheCursorOnScreen() {
		Game game = Game.tutorialDone();
		while (CameraScroller.getDrawY() < 290)
			game.press(56);
		resize(game, 320, 240);
		assertTrue(CameraScroller.getDrawY() < 240 - Screen.getBottomMargin());
	}

	@Test
	public void aWideScreenDrawsTheMapAndItsHud() {
		Game game = Game.tutorialDone();
		resize(game, 480, 272);
		assertTrue(game.drawn().contains("2000"));
	}

	@Test
	public void moneyAddedShowsInTheHud() {
		Game game = Game.tutorialDone();
		Audio.addMoney(500);
		game.frames(1);
		assertTrue(game.drawn().contains("2500"));
	}
}
