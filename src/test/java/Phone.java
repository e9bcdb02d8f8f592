import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// starts the real MIDlet in MicroEmulator with no window (once a JVM) and presses its keys as a player does
public class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void start(String jad) throws Exception {
		Headless.main(new String[] { "--quiet", "--usesystemclassloader", "--propertiesjad",
				Phone.class.getResource(jad).getFile(), "MenuMIDlet" });
		waitFor(() -> Game.canvas != null && mode() == 16);
	}

	static void press(int... keys) throws Exception {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			ticks(2);
		}
	}

	static void ticks(int n) throws InterruptedException {
		Thread.sleep(n * 1000 / 24 + 20);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static Object get(Object object, String name) throws Exception {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(object);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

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

	// moves the menu to the item with that id and picks it
	static void choose(int id) throws Exception {
		waitFor(Phone::menuReady);
		while (menu().getCurrentId() != id) {
			press(DOWN);
			waitFor(Phone::menuReady);
		}
		press(FIRE);
	}

	static Board board() throws Exception {
		Object screen = get(Game.canvas, "currentScreen");
		return (Board) (screen instanceof Board ? screen : get(Game.canvas, "suspendedScreen"));
	}

	static int state() throws Exception {
		return (Integer) get(board(), "state");
	}

	static DataInputStream record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	// English from the language list, then the main menu
	static void startInEnglish() throws Exception {
		start("/BingoBlast.jad");
		press(FIRE);
		waitFor(Phone::menuReady);
	}
}
