import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// new game, the time trial's level picker, a mark in play and the keypad code
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameModeTest extends Phone {

	@BeforeClass
	public static void startPhone() throws Exception {
		startInEnglish("/BingoBlast.jad");
	}

	@Test
	public void aNewGameAsksForTheMode() throws Exception {
		newGame();
		assertTrue(shows("choose game mode"));
		press(LEFT_SOFT);
		waitFor(() -> state() == 9);
	}

	@Test
	public void bPickerSlidesShakesOnALockedLevelAndStartsAnOpenOne() throws Exception {
		GridPicker picker = (GridPicker) get(board(), "picker");
		// right pushes the card right: the level before it (wrapping to the last) comes in
		press(RIGHT);
		waitFor(() -> (Integer) get(picker, "mode") == 2 && (Integer) get(picker, "hIndex") == 4);
		// Index 4 is locked: FIRE shakes the card (mode 3), which moves and settles back to mode
		// 2.
		press(FIRE);
		assertEquals(3, get(picker, "mode"));
		Cell group = (Cell) get(picker, "group");
		int x = group.position[0];
		waitFor(() -> group.position[0] != x);
		waitFor(() -> (Integer) get(picker, "mode") == 2);
		press(LEFT);
		// Index 0 is the first level and is open.
		waitFor(() -> (Integer) get(picker, "mode") == 2 && (Integer) get(picker, "hIndex") == 0);
		press(FIRE);
		waitFor(() -> state() == 2);
		assertEquals(0, get("level"));
		assertEquals("level 1", get(get(board(), "levelText"), "text"));
	}

	@Test
	public void cMarkingANumberBurstsItsBallAndScores() throws Exception {
		ItemSprite ball = ball();
		// Marking scores 25, empties the grid cell and removes that ball.
		assertEquals(25, markBall(ball, 0, 1));
		assertEquals(0, grid()[0][1]);
		for (ItemSprite b : balls()) {
			assertTrue(b != ball);
		}
	}

	@Test
	public void dKeypadCodeUnlocksTheLevels() throws Exception {
		// Sent as one sequence: star, 2, 4, 6, 4, 6, pound.
		press(Game.KEY_STAR, Game.KEY_NUM2, Game.KEY_NUM4, Game.KEY_NUM6, Game.KEY_NUM4, Game.KEY_NUM6, Game.KEY_POUND);
		assertTrue(shows("Levels 1-24 Unlocked!"));
		DataInputStream data = record("BingoBlastData");
		// Layout: one int, then for each of 25 levels an unlocked flag and two ints; all but the
		// last are unlocked.
		data.readInt();
		for (int level = 0; level < 25; level++) {
			assertEquals(level < 24, data.readBoolean());
			data.readInt();
			data.readInt();
		}
		DataInputStream adventure = record("BingoBlast");
		assertEquals(24, adventure.readInt());
		assertEquals(1000, adventure.readInt());
	}
}
