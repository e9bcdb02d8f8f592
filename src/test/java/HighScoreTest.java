import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;

import org.junit.Test;

// a game over with a score that makes the table: the name entry and the table saved
public class HighScoreTest extends Phone {

	@Test
	public void tableScoreAsksForANameAndSavesTheTable() throws Exception {
		startTimeTrial();
		// The score is written under the canvas lock because set() takes none, so the game's tick
		// never runs in the middle of the write.
		synchronized (Game.canvas) {
			set(board(), "score", 3000);
		}
		overflow();
		press(FIRE);
		waitFor(() -> state() == 11);
		press(LEFT_SOFT);
		waitFor(() -> mode() == 14);
		HighScoreScreen table = (HighScoreScreen) get(Game.canvas, "highScores");
		TextField name = (TextField) get(table, "nameField");
		assertEquals("", name.getText());
		// With the name still empty the ok cell has no owner, and the right soft key below must
		// leave mode 14 unchanged.
		assertNull(((Cell) get(table, "ok")).owner);
		press(RIGHT_SOFT);
		assertEquals(14, mode());
		press(UP, RIGHT, UP, UP, RIGHT, DOWN, LEFT, LEFT, DOWN);
		assertEquals("9B9", name.getText());
		press(RIGHT_SOFT);
		waitFor(() -> mode() == 13);
		// The record opens with a name, then holds score and name pairs from the top down: 3000
		// for 9B9, then 2500 for maturus.
		DataInputStream saved = record("highscore_agent");
		assertEquals("9B9", saved.readUTF());
		assertEquals(3000, saved.readInt());
		assertEquals("9B9", saved.readUTF());
		assertEquals(2500, saved.readInt());
		assertEquals("maturus", saved.readUTF());
		// Rows 2 to 9 keep scores 250 apart: row 2 holds 2250, row 9 holds 500.
		for (int i = 2; i < 10; i++) {
			assertEquals(2750 - 250 * i, saved.readInt());
			saved.readUTF();
		}
		waitFor(() -> mode() == 11);
	}
}
