import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the rules of play, on a time trial of level 1; the card is set up by writing numbers on it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayRulesTest extends Phone {

	/**
	 * One game lasts the whole class. Tests run in name order, so a0 runs first though it is
	 * written later.
	 */
	@BeforeClass
	public static void startPhone() throws Exception {
		startTimeTrial();
	}

	static void clear(int... cells) throws Exception {
		synchronized (Game.canvas) {
			// Cells come as (x, y) pairs.
			for (int i = 0; i < cells.length; i += 2) {
				grid()[cells[i]][cells[i + 1]] = 0;
			}
		}
	}

	static int flashes() throws Exception {
		int count = 0;
		for (Cell c = board().firstCell(); c != null; c = c.next) {
			// Counts flash cells, those with attribute 2 equal to 4, that are not yet dead.
			count += c.attributes[2] == 4 && !c.dead ? 1 : 0;
		}
		return count;
	}

	// the place on the path of the ball nearest the portal
	static int front() throws Exception {
		ItemSprite[] balls = balls();
		int front = balls.length - 1;
		while (balls[front] == null) {
			front--;
		}
		return front;
	}

	// a plain ball with a ball on each side of it, once there is one
	static ItemSprite middleBall() throws Exception {
		waitFor(() -> middle() != null);
		return middle();
	}

	static ItemSprite middle() throws Exception {
		ItemSprite[] balls = balls();
		// Runs from length - 2 down to 1 so that i - 1 and i + 1 stay in the array.
		for (int i = balls.length - 2; i > 0; i--) {
			if (balls[i] != null && balls[i].kind < 5 && balls[i].count > 0 && balls[i - 1] != null && balls[i + 1] != null) {
				return balls[i];
			}
		}
		return null;
	}

	static ItemSprite[] neighbours(ItemSprite ball) throws Exception {
		ItemSprite[] balls = balls();
		int i = java.util.Arrays.asList(balls).indexOf(ball);
		// Read before the mark, while the ball is still in the array.
		return new ItemSprite[] { balls[i - 1], balls[i + 1] };
	}

	@Test
	public void a1BingoInARowScoresAndClearsAroundIt() throws Exception {
		// Row 0 is left with only (1, 0) unmarked. Marking it scores 200 and shows one flash per
		// cell of the row, 5 in all.
		clear(0, 0, 2, 0, 3, 0, 4, 0);
		ItemSprite ball = middleBall();
		ItemSprite[] around = neighbours(ball);
		int before = get("score");
		mark(ball.count, 1, 0);
		waitFor(() -> get("score") == before + 200);
		assertEquals(5, flashes());
		assertEquals("bingo x 1", get(get(board(), "levelText"), "text"));
		assertTrue(ball.dead && around[0].dead && around[1].dead);
		waitFor(() -> state() == 2);
	}

	@Test
	public void a2BingoInAColumn() throws Exception {
		clear(4, 2, 4, 3, 4, 4);
		// (4, 0) was cleared by a1, so marking (4, 1) completes column 4.
		assertEquals(200, markBall(ball(), 4, 1));
	}

	@Test
	public void a3BingoOnADiagonal() throws Exception {
		clear(1, 1);
		// (0, 0) and (4, 4) were cleared earlier. The diagonal also needs (2, 2) to be 0 already.
		assertEquals(200, markBall(ball(), 3, 3));
	}

	// true once the balls have rolled on and stand still; each must then be on its place on the path
	static boolean landed() throws Exception {
		synchronized (Game.canvas) {
			// Positions are read under the lock, so they all come from the same tick.
			if (state() != 1 || get("movingCount") != 0) {
				return false;
			}
			int[][] places = (int[][]) get(board(), "cellPos");
			ItemSprite[] balls = balls();
			for (int p = 0; p < balls.length; p++) {
				assertTrue("ball " + p + " short of its place", balls[p] == null
						|| balls[p].position[0] == places[p][0] && balls[p].position[1] == places[p][1]);
			}
			return true;
		}
	}

	@Test
	public void b1WrongMarkPushesTheBallsForward() throws Exception {
		noJokers();
		int before = get("score");
		int push = get("penaltySlide");
		mark(unclaimed(), 0, 1);
		waitFor(PlayRulesTest::landed);
		// A wrong mark scores nothing, adds one penalty slide and leaves the number on the card.
		waitFor(() -> get("penaltySlide") == push + 1);
		assertEquals(1, get("slideDirection"));
		assertEquals(before, get("score"));
		assertTrue(grid()[0][1] > 0);
		waitFor(() -> state() == 2);
	}

	@Test
	public void b2JokerTakesAMarkNoBallCarries() throws Exception {
		ItemSprite joker = ball();
		int before = get("score");
		synchronized (Game.canvas) {
			noJokers();
			joker.kind = 5;
			// A count of -1 matches no card number, so only the joker can take the mark. It scores
			// 25 and leaves the path.
			joker.count = -1;
		}
		mark(unclaimed(), 0, 2);
		waitFor(() -> get("score") == before + 25);
		for (ItemSprite b : balls()) {
			assertTrue(b != joker);
		}
	}

	@Test
	public void c1QuickMarksMakeAChain() throws Exception {
		// 60 ticks, about 2.5 s, keep earlier marks out of this chain. The fourth quick mark then
		// scores 50.
		ticks(60);
		for (int i = 0; i < 3; i++) {
			assertEquals(25, markBall(ball(), 1, 2));
		}
		int before = get("score");
		mark(ball().count, 1, 2);
		waitFor(() -> get("score") == before + 50);
		assertEquals("chain x 2", get(get(board(), "levelText"), "text"));
		waitFor(() -> state() == 2);
	}

	@Test
	public void d1BombClearsTheBallsAroundIt() throws Exception {
		ticks(60);
		ItemSprite bomb = middleBall();
		// Kind 7 scores 75 and kills both neighbours.
		bomb.kind = 7;
		ItemSprite[] around = neighbours(bomb);
		int before = get("score");
		mark(bomb.count, 1, 2);
		waitFor(() -> get("score") == before + 75);
		assertTrue(around[0].dead && around[1].dead);
		waitFor(() -> state() == 2);
	}

	@Test
	public void a0BackwardsBallRollsTheBallsBack() throws Exception {
		ItemSprite backwards = middleBall();
		backwards.kind = 6;
		int front = front();
		mark(backwards.count, 1, 2);
		// exitCode goes to 1 and back to 0, and the front ball must then stand at least 3 places
		// back.
		waitFor(() -> get("exitCode") == 1);
		waitFor(() -> get("exitCode") == 0 && state() == 2);
		assertTrue(front() <= front - 3);
	}

	@Test
	public void d3ScarabBallPushesTheBallsOn() throws Exception {
		ItemSprite scarab = middleBall();
		scarab.kind = 8;
		int front = front();
		mark(scarab.count, 1, 2);
		waitFor(() -> get("exitCode") == 3);
		waitFor(() -> get("exitCode") == 0 && state() == 2);
		assertTrue(front() >= front + 1);
	}

	@Test
	public void d4BurstOnAScarabZonePushesTheBallsOn() throws Exception {
		ItemSprite ball = middleBall();
		// A zone is placed on the ball, added under the lock, and removed afterwards so later
		// tests do not meet it.
		Cell zone = new Cell((Animation) get(board(), "blockerAnim"));
		zone.position[0] = ball.position[0];
		zone.position[1] = ball.position[1];
		int front = front();
		synchronized (Game.canvas) {
			((java.util.Vector) get(board(), "blockers")).addElement(zone);
		}
		mark(ball.count, 1, 2);
		waitFor(() -> get("exitCode") == 4);
		assertTrue(zone.userData != null);
		waitFor(() -> get("exitCode") == 0 && state() == 2);
		assertTrue(front() >= front + 1);
		((java.util.Vector) get(board(), "blockers")).removeElement(zone);
	}

	@Test
	public void e1ClearedCardEndsTheLevelWithItsSummary() throws Exception {
		// Marking the last number ends the level in state 4. The score is the third value in
		// BingoBlastData, and RIGHT_SOFT then starts again at 0.
		clearCard();
		mark(ball().count, 1, 2);
		waitFor(() -> state() == 4);
		int score = get("score");
		press(FIRE);
		waitFor(() -> state() == 11);
		DataInputStream data = record("BingoBlastData");
		data.readInt();
		data.readBoolean();
		assertEquals(score, data.readInt());
		press(RIGHT_SOFT);
		waitFor(() -> state() == 2 && get("score") == 0);
	}

	@Test
	public void f1BallReachingThePortalEndsTheGame() throws Exception {
		overflow();
		// After the overflow no ball is left on the path.
		assertEquals(0, get("itemCount"));
		press(FIRE);
		waitFor(() -> state() == 11);
		press(RIGHT_SOFT);
		waitFor(() -> state() == 2);
	}
}
