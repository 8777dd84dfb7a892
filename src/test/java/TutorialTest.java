import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial, played with the keys from a new game to its end, and resumed from a save. */
public class TutorialTest {
	private Game game;

	@Test(timeout = 120000)
	public void aNewGamePlaysTheTutorialToItsEnd() {
		playToTheFirstRoad();
		moveTo(48, 33);
		game.press(53);
		pause(8);
		game.press(53);
		// step 9: the shop, buy the first unit and place it
		menuEntry(10);
		assertEquals(29, GameController.getMode());
		game.press(53);
		assertStep(11, false);
		moveTo(49, 32);
		game.press(53);
		pause(12);
		game.press(53);
		menuEntry(14);
		moveTo(47, 34);
		game.press(53);
		moveTo(48, 34);
		game.press(53);
		pause(15);
		game.press(53);
		// steps 16-17 wait for the placed unit, which is ready at once
		game.frames(5);
		assertStep(18, true);
		game.press(53);
		// step 19: fire on the placed producer opens the store, buying ends step 20
		moveTo(49, 32);
		game.press(53);
		game.frames(10);
		assertEquals(28, GameController.getMode());
		assertEquals(20, DeviceFeatures.getStep());
		game.press(53);
		game.frames(5);
		pause(21);
		game.press(53);
		// step 22: the shop again, column 2, and the unit placed off the hint cell goes back to step 21
		menuEntry(23);
		game.press(54);
		assertEquals(24, DeviceFeatures.getStep());
		game.press(53);
		assertStep(25, false);
		moveTo(46, 33);
		game.press(53);
		assertStep(21, true);
		game.press(53);
		menuEntry(23);
		game.press(54);
		game.press(53);
		moveTo(47, 33);
		game.press(53);
		pause(26);
		game.press(53);
		// step 27: collect the product bought in step 20 once it is finished
		moveTo(49, 32);
		while (!Grid.cells[49][32].isDone())
			game.frames(10);
		game.press(53);
		pause(28);
		game.press(53);
		assertEquals(30, DeviceFeatures.getStep());
		assertEquals(44, Screen.getSoftkey(0));
		assertEquals(9, Screen.getSoftkey(1));
		// every game-menu entry can be chosen: the second one is option one
		game.command(44);
		game.press(54);
		game.press(53);
		assertEquals(4, Effects.getState());
	}

	@Test(timeout = 60000)
	public void aSaveInAMiddleStepResumesAtThatStepsFirstState() {
		playToTheFirstRoad();
		game.save();
		GameController.resetAll();
		game = new Game();
		assertStep(5, true);
		// the first cell stays built: after the dialog and the menu, the second cell ends the step
		game.press(53);
		menuEntry(7);
		moveTo(48, 33);
		game.press(53);
		pause(8);
	}

	/** A new game played to step 7 with the first of its two roads built. */
	private void playToTheFirstRoad() {
		game = Game.fresh();
		assertStep(2, true);
		game.press(53);
		assertStep(3, true);
		game.press(53);
		// step 4: place on the highlighted start area (43-46, 28-29); elsewhere nothing happens
		assertStep(4, false);
		assertEquals(22, Screen.getCenterSoftKey());
		game.command(22);
		assertStep(4, false);
		moveTo(45, 29);
		game.command(22);
		pause(5);
		game.press(53);
		// step 6: the game menu opens on option one; build on the two marked cells
		menuEntry(7);
		moveTo(48, 32);
		game.press(53);
		assertStep(7, false);
	}

	private void assertStep(int step, boolean dialog) {
		assertEquals(step, DeviceFeatures.getStep());
		assertEquals(dialog, GameController.hasDialog());
	}

	/** Waits out the pause after a step (about 1.5 s) into the given step. */
	private void pause(int next) {
		assertEquals(1, DeviceFeatures.getStep());
		for (int i = 0; i < 150 && DeviceFeatures.getStep() == 1; i++)
			game.frames(1);
		assertStep(next, true);
	}

	/** Opens the game menu (its left soft key) and takes the entry the tutorial has chosen. */
	private void menuEntry(int next) {
		game.command(44);
		game.press(53);
		game.frames(30);
		assertEquals(next, DeviceFeatures.getStep());
	}

	private void moveTo(int col, int row) {
		Viewport view = Scene.world.getMap();
		while (view.cellX(CameraScroller.getDrawX(), 12) != col)
			game.press(view.cellX(CameraScroller.getDrawX(), 12) < col ? 54 : 52);
		while (view.cellY(CameraScroller.getDrawY(), 12) != row)
			game.press(view.cellY(CameraScroller.getDrawY(), 12) < row ? 56 : 50);
		assertTrue(CameraScroller.enabled);
	}
}
