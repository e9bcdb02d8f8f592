import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// starts the real MIDlet in MicroEmulator with no window (once a JVM) and presses its keys as a player does
public class Phone {
	/**
	 * Key codes the emulated device sends for the arrows, fire and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Static and shared by every test in the JVM; nothing here clears requests or destroyed.
	 */
	static Vector<String> requests = new Vector<String>();
	static boolean destroyed;
	static boolean refuse;

	// the phone, with its answers to the MIDlet's requests recorded (and refused if a test says so)
	static void start(String jad) throws Exception {
		// The system class loader makes the MIDlet's Game the same class the tests read, so
		// Game.canvas is visible here.
		Headless.main(new String[] { "--quiet", "--usesystemclassloader", "--device",
				"org/microemu/device/resizable/device.xml", "--propertiesjad",
				Phone.class.getResource(jad).getFile(), "MenuMIDlet" });
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// Every emulator call goes through this proxy. notifyDestroyed and platformRequest are
		// noted first, a refused request throws before reaching the host, and everything else is
		// forwarded.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, method, args) -> {
					if (method.getName().equals("notifyDestroyed")) {
						destroyed = true;
					} else if (method.getName().equals("platformRequest")) {
						requests.add((String) args[0]);
						if (refuse) {
							throw new IllegalStateException("refused");
						}
					}
					return method.invoke(host, args);
				}));
		waitFor(() -> Game.canvas != null && mode() == 16);
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			// Two ticks after each key let the game handle it before the next key arrives.
			ticks(2);
		}
	}

	static void ticks(int n) throws InterruptedException {
		// The game runs at 24 ticks a second, plus a 20 ms margin: 2 ticks sleep 2000/24 + 20 =
		// 103 ms, and 6 ticks sleep 270 ms.
		Thread.sleep(n * 1000 / 24 + 20);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fails after 15 seconds, naming the mode, and the board state when one is shown.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out in " + where(), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static String where() throws Exception {
		Object screen = get(Game.canvas, "currentScreen");
		return "mode " + mode() + (screen instanceof Board ? ", state " + state() : "");
	}

	// read between two ticks of the game, never in the middle of one
	static Object get(Object object, String name) throws Exception {
		synchronized (Game.canvas) {
			// getDeclaredField sees only one class's own fields, so the search climbs through the
			// superclasses. The lock is reentrant, so callers already holding it, such as
			// landed(), can call this.
			for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(object);
				} catch (NoSuchFieldException e) {
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Takes no lock. Callers that race the game wrap it in synchronized (Game.canvas).
	 */
	static void set(Object object, String name, Object value) throws Exception {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(object, value);
				return;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object object, String name) throws Exception {
		// Finds only methods declared on the object's own class, and only those with no arguments.
		Method m = object.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(object);
	}

	static int mode() throws Exception {
		return (Integer) get(Game.canvas, "mode");
	}

	static SelectionList menu() throws Exception {
		return (SelectionList) get(Game.canvas, "overlay");
	}

	static boolean menuReady() throws Exception {
		return mode() == 11 && (Integer) get(menu(), "mode") == 0;
	}

	// moves the menu to the item with that id
	static void moveTo(int id) throws Exception {
		waitFor(Phone::menuReady);
		// Waits for the menu to settle after each step, so getCurrentId reads the item it reached.
		while (menu().getCurrentId() != id) {
			press(DOWN);
			waitFor(Phone::menuReady);
		}
	}

	static void choose(int id) throws Exception {
		moveTo(id);
		press(FIRE);
	}

	static Vector<Integer> menuIds() throws Exception {
		Vector<Integer> ids = new Vector<Integer>();
		for (Object item : (Vector) get(menu(), "items")) {
			// The third attribute of each menu item cell is its id.
			ids.add((int) ((Cell) item).attributes[2]);
		}
		return ids;
	}

	// true while a text on the screen holds these words
	static boolean shows(String words) throws Exception {
		return shows(Game.canvas.getRoot(), words);
	}

	/**
	 * Checks the current shape of each cell's animation, then descends into the children of a
	 * Defaults.
	 */
	static boolean shows(Cell cell, String words) throws Exception {
		if (cell.animation != null && cell.animation.currentShape() instanceof TextShape
				&& ((String) get(cell.animation.currentShape(), "text")).contains(words)) {
			return true;
		}
		if (cell instanceof Defaults) {
			for (Cell c = ((Defaults) cell).firstCell(); c != null; c = c.next) {
				if (shows(c, words)) {
					return true;
				}
			}
		}
		return false;
	}

	static Board board() throws Exception {
		Object screen = get(Game.canvas, "currentScreen");
		// Falls back to the suspended board, so board fields can still be read while the game is
		// paused in the menu.
		return (Board) (screen instanceof Board ? screen : get(Game.canvas, "suspendedScreen"));
	}

	static int state() throws Exception {
		return (Integer) get(board(), "state");
	}

	static DataInputStream record(String store) throws Exception {
		// Reads only the first record. Opening with false throws if the store has not been created
		// yet.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
		rs.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	static int get(String name) throws Exception {
		return ((Number) get(board(), name)).intValue();
	}

	static int[][] grid() throws Exception {
		return (int[][]) get(board(), "grid");
	}

	static ItemSprite[] balls() throws Exception {
		return (ItemSprite[]) get(board(), "sprites");
	}

	// the ball nearest the portal that carries a plain number, once there is one
	static ItemSprite ball() throws Exception {
		waitFor(() -> plainBall() != null);
		return plainBall();
	}

	static ItemSprite plainBall() throws Exception {
		ItemSprite[] balls = balls();
		// Searches from the highest index down, which is nearest the portal. Plain means kind
		// below 5 with a count above 0.
		for (int i = balls.length - 1; i >= 0; i--) {
			if (balls[i] != null && balls[i].kind < 5 && balls[i].count > 0) {
				return balls[i];
			}
		}
		return null;
	}

	// one step at a time, each seen done before the next
	static void cursorTo(int x, int y) throws Exception {
		while (get("cursorX") != x) {
			int before = get("cursorX");
			press(before < x ? RIGHT : LEFT);
			waitFor(() -> get("cursorX") != before);
		}
		while (get("cursorY") != y) {
			int before = get("cursorY");
			press(before < y ? DOWN : UP);
			waitFor(() -> get("cursorY") != before);
		}
	}

	// writes the number on the card at (x, y) and marks it there
	static void mark(int number, int x, int y) throws Exception {
		cursorTo(x, y);
		waitFor(() -> state() == 2);
		// The number is written between ticks, and only in state 2, so the game reads the card
		// either before or after the change.
		synchronized (Game.canvas) {
			grid()[x][y] = number;
		}
		press(FIRE);
	}

	// marks a ball's number at (x, y); answers the points it scored once the balls roll again
	static int markBall(ItemSprite ball, int x, int y) throws Exception {
		int before = get("score");
		mark(ball.count, x, y);
		waitFor(() -> state() == 2 && get("itemCount") > 0);
		return get("score") - before;
	}

	// no ball, and not the next one, is a joker, which would take any mark
	static void noJokers() throws Exception {
		synchronized (Game.canvas) {
			for (ItemSprite b : balls()) {
				if (b != null && b.kind == 5) {
					b.kind = 0;
				}
			}
			ItemSprite next = (ItemSprite) get(board(), "nextBall");
			if (next.kind == 5) {
				next.kind = 0;
			}
		}
	}

	// a card number no ball carries
	static int unclaimed() throws Exception {
		int number = 1;
		// number is incremented after each check, so the free one is number - 1. If 1 and 2 are
		// carried, 3 is free, the loop ends at 4, and 3 is returned.
		for (boolean taken = true; taken; number++) {
			taken = false;
			for (ItemSprite b : balls()) {
				taken |= b != null && b.count == number;
			}
			taken |= ((ItemSprite) get(board(), "nextBall")).count == number;
		}
		return number - 1;
	}

	// wrong marks push the balls forward until one reaches the portal and the game is over
	static void overflow() throws Exception {
		// Each pass makes one wrong mark at (0, 1) until state 6, then waits for state 5.
		while (state() != 6) {
			waitFor(() -> state() == 2 || state() == 6);
			if (state() == 2) {
				noJokers();
				mark(unclaimed(), 0, 1);
				waitFor(() -> state() != 2);
			}
		}
		waitFor(() -> state() == 5);
	}

	// new game from the main menu: the game mode question
	static void newGame() throws Exception {
		choose(0);
		waitFor(() -> mode() == 7 && state() == 10);
	}

	// every number on the card marked but the one a test marks next
	static void clearCard() throws Exception {
		synchronized (Game.canvas) {
			for (int[] column : grid()) {
				// 0 counts as marked, so every cell is marked and the next mark ends the card.
				java.util.Arrays.fill(column, 0);
			}
		}
	}

	// a time trial of level 1, from the main menu as a player gets there
	static void startTimeTrial() throws Exception {
		startInEnglish("/BingoBlast.jad");
		newGame();
		// The left soft key answers the game mode question, then FIRE starts level 1.
		press(LEFT_SOFT);
		waitFor(() -> state() == 9);
		press(FIRE);
		waitFor(() -> state() == 2);
	}

	// English from the language list, then the main menu
	static void startInEnglish(String jad) throws Exception {
		start(jad);
		press(FIRE);
		waitFor(Phone::menuReady);
	}
}
