import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The store of a production object and its cycle, the build screen, the level splash. */
public class StoreTest {

	/** Fire on the object: the store's loading screen, then the store. */
	private static void openStore(Game game, Event item) {
		game.fireAt(item.getCellX(), item.getCellY());
		assertEquals(53, GameController.getMode());
		game.frames(AudioManager.getTotal() + 1);
		assertEquals(28, GameController.getMode());
	}

	@Test
	public void aPurchaseStartsTheCycleAndCollectingPaysItsReward() {
		Game game = Game.tutorialDone();
		Event item = Scene.world.getEvent(3);
		openStore(game, item);
		game.command(5);
		assertEquals(2, GameController.getMode());
		assertNull(item.getComponent(111));

		// Without the price the store stays and nothing starts.
		int money = Audio.getCurrent();
		Audio.canAfford(money - 1);
		openStore(game, item);
		game.press(53);
		assertEquals(28, GameController.getMode());
		assertNull(item.getComponent(111));
		Audio.addMoney(money - 1);

		game.press(53);
		assertEquals(2, GameController.getMode());
		assertEquals(money - AudioManager.getStart(item), Audio.getCurrent());
		assertNotNull(item.getComponent(111));
		// The game runs on the wall clock: the cycle's time is passed on its timer.
		item.getComponent(111).setValue(AudioManager.getDuration(item) - 1);
		assertFalse(item.isDone());
		game.frames(1);
		assertTrue(item.isDone());

		money = Audio.getCurrent();
		int points = Audio.getValue();
		game.press(53);
		assertEquals(money + AudioManager.getMoneyReward(item), Audio.getCurrent());
		assertEquals(points + AudioManager.getPointsReward(item), Audio.getValue());
		assertNull(item.getComponent(111));
	}

	@Test
	public void theBuildScreenOpensFromTheHomeObjectAndGoesBack() {
		Game game = Game.tutorialDone();
		Event home = Scene.world.getEvent(1);
		game.fireAt(home.getCellX(), home.getCellY());
		assertEquals(52, GameController.getMode());
		game.frames(OptionsManager.getTotal() + 1);
		assertEquals(30, GameController.getMode());
		game.command(5);
		assertEquals(2, GameController.getMode());
	}

	@Test
	public void aLevelRiseOpensTheSplashAndFireClosesIt() {
		Game game = Game.tutorialDone();
		Audio.addPoints(Audio.getMax() - Audio.getValue());
		assertEquals(2, Audio.getLevel());
		game.frames(2);
		assertEquals(54, GameController.getMode());
		game.frames(GameOverlay.computeSize(true) + 1);
		assertEquals(27, GameController.getMode());
		game.press(53);
		assertEquals(2, GameController.getMode());
	}
}
