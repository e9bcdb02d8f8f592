import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// the adventure: map, level, the next level on the map, progress saved and resumed
public class AdventureTest extends Phone {

	static void exitToMenu() throws Exception {
		press(Game.KEY_NUM0);
		waitFor(Phone::menuReady);
		choose(5);
		// Waits for either the score entry (mode 14) or the menu with no suspended screen left.
		waitFor(() -> mode() == 14 || menuReady() && get(Game.canvas, "suspendedScreen") == null);
		if (mode() == 14) {
			// the adventure's score made the table
			press(UP, RIGHT_SOFT);
			waitFor(() -> mode() == 13);
			press(FIRE);
			waitFor(Phone::menuReady);
		}
	}

	@Test
	public void clearedLevelLeadsOnAndProgressIsSavedAndResumed() throws Exception {
		startInEnglish("/BingoBlast.jad");
		newGame();
		press(RIGHT_SOFT);
		waitFor(() -> state() == 12);
		assertTrue(shows("lost pyramid"));
		waitFor(() -> state() == 2);
		assertEquals(2, get("mode"));
		clearCard();
		mark(ball().count, 0, 1);
		waitFor(() -> state() == 4);
		press(FIRE);
		waitFor(() -> state() == 13 || state() == 12);
		// The adventure record's first int is 1 once the first level is cleared.
		assertEquals(1, record("BingoBlast").readInt());
		waitFor(() -> state() == 2 && get("level") == 1);
		exitToMenu();
		assertTrue(menuIds().contains(1));
		// Entry 1 is offered after progress is saved, and resumes at level 1.
		choose(1);
		waitFor(() -> mode() == 20 && state() == 13);
		waitFor(() -> state() == 2 && get("level") == 1);
		exitToMenu();
		newGame();
		press(RIGHT_SOFT);
		// With saved progress a new game stops at state 16; the left soft key carries on from
		// level 1.
		waitFor(() -> state() == 16);
		press(LEFT_SOFT);
		waitFor(() -> state() == 2 && get("level") == 1);
	}
}
