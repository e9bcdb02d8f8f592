import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

// key 0 or the phone pauses a game; continue resumes it, exit game ends it
public class PauseTest extends Phone {

	@Test
	public void pauseContinuesWhereItWasAndExitEndsTheGame() throws Exception {
		startTimeTrial();
		// This mark leaves a score of 25, which must still be in save_game after exit game.
		assertEquals(25, markBall(ball(), 0, 1));
		Board game = board();
		press(Game.KEY_NUM0);
		waitFor(Phone::menuReady);
		assertTrue(menuIds().contains(1));
		assertFalse(menuIds().contains(0));
		assertEquals(1, Game.pauseState);
		int[][] card = grid();
		choose(1);
		waitFor(() -> mode() == 7 && state() == 2);
		// The same board and grid objects mean the game went on rather than starting over.
		assertTrue(board() == game && grid() == card);
		assertEquals(0, Game.pauseState);
		// A pause and restart from the phone, under the lock, must park the board as
		// suspendedScreen and show the menu.
		synchronized (Game.canvas) {
			MIDletBridge.getMIDletAccess().pauseApp();
			MIDletBridge.getMIDletAccess().startApp();
		}
		waitFor(Phone::menuReady);
		assertTrue(get(Game.canvas, "suspendedScreen") == game);
		choose(5);
		waitFor(() -> menuReady() && get(Game.canvas, "suspendedScreen") == null);
		assertTrue(menuIds().contains(0));
		assertEquals(25, record("save_game").readInt());
	}
}
