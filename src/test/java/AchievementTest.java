import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The achievements screen (game menu entry 4, screen 26) as the player sees it: each card is read from the texts
 * its frame draws (title T206, name, reward; T208 and "value/max" while available, T258 while not yet available,
 * neither once reached).
 */
public class AchievementTest {

	@Test
	public void placingAUnitAdvancesItsAchievement() {
		Game game = Game.tutorialDone();
		// Unit 27 counts toward achievement 10 (name T63, goal 2).
		place(game, 27, 0);
		assertFalse(GameOverlay.hasNotification());
		assertTrue(cards(game).contains("T206 T63 T207 35000 T208 1/2"));
		place(game, 27, 1);
		// Reached: the reward bubble shows on the map at once, and the card is listed first, without progress.
		assertTrue(GameOverlay.hasNotification());
		assertEquals("T206 T63 T207 35000", cards(game).get(0));
	}

	@Test
	public void aUnitWithoutAnAchievementOfItsOwnAdvancesNoOther() {
		Game game = Game.tutorialDone();
		Audio.addPoints(250);
		game.frames(30);
		game.press(53);
		// Unit 19 counts only toward achievement 9, which has no card: achievement 2 (name T51) is not reached.
		place(game, 19, 0);
		assertFalse(GameOverlay.hasNotification());
		assertTrue(cards(game).contains("T206 T51 T207 35000 T208 0/1"));
	}

	@Test
	public void claimingAReachedRewardAddsItOnce() {
		Game game = Game.tutorialDone();
		// Unit 17 reaches achievement 2 (name T51, reward 35000).
		place(game, 17, 0);
		int money = Audio.getCurrent();
		openScreen(game);
		assertEquals(46, Screen.getCenterSoftKey());
		game.command(46);
		game.command(5);
		assertEquals(money + 35000, Audio.getCurrent());
		assertEquals(26, GameController.getMode());
		game.command(5);
		assertFalse(GameOverlay.hasNotification());
		// The claimed card has left the list; nothing is left to claim.
		assertFalse(String.valueOf(cards(game)).contains("T51"));
		assertEquals(money + 35000, Audio.getCurrent());
	}

	@Test
	public void aLevelRiseMakesTheNextOnesAvailable() {
		Game game = Game.tutorialDone();
		// Achievement 17 (name T77) needs level 3.
		assertTrue(cards(game).contains("T206 T77 T207 35000 T258"));
		Audio.addPoints(250);
		game.frames(30);
		assertEquals(27, GameController.getMode());
		game.press(53);
		assertTrue(cards(game).contains("T206 T77 T207 35000 T208 0/1"));
	}

	@Test
	public void aSaveKeepsTheirStates() {
		Game game = Game.tutorialDone();
		place(game, 17, 0);
		place(game, 27, 2);
		openScreen(game);
		game.command(46);
		game.command(5);
		game.command(5);
		List<String> cards = cards(game);
		game.save();
		GameController.resetAll();
		GameController.resetSession();
		game = new Game();
		assertEquals(cards, cards(game));
	}

	/** Buys the unit and places it, moved the given number of cells right of the centre. */
	private static void place(Game game, int unit, int right) {
		game.command(44);
		game.press(53);
		game.frames(30);
		// The shop opens on the column last shown; a column (unit type) is walked down from its head.
		for (int at; (at = InputController.computeItemIndex()) != unit; )
			game.press(UnitRegistry.getUnit(at).getType() == UnitRegistry.getUnit(unit).getType() ? 56 : 54);
		game.command(20);
		for (int i = 0; i < right; i++)
			game.press(54);
		game.command(22);
		game.frames(5);
	}

	private static void openScreen(Game game) {
		game.command(44);
		for (int i = 0; i < 4; i++)
			game.press(54);
		game.press(53);
	}

	/** Opens the achievements screen, reads every card from the first to the last, and goes back to the map. */
	private static List<String> cards(Game game) {
		openScreen(game);
		// The screen opens on the card last shown.
		for (String card = null; !game.drawn().equals(card); game.press(52))
			card = game.drawn();
		List<String> cards = new ArrayList<String>();
		for (String card = game.drawn(), last = null; !card.equals(last); game.press(54), last = card, card = game.drawn())
			cards.add(card);
		game.command(5);
		return cards;
	}

}
