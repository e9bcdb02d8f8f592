import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

// the start and the main menu's items, in one run of the MIDlet
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {

	/**
	 * One phone serves the whole class. Tests run in name order (a, b, c and so on), and each one
	 * begins where the last left the menu.
	 */
	@BeforeClass
	public static void startPhone() throws Exception {
		start("/BingoBlast.jad");
	}

	static String text(int index) throws Exception {
		return (String) get(((Vector) get(menu(), "textBoxes")).elementAt(index), "text");
	}

	@Test
	public void aLanguageListPicksAndSavesTheLanguage() throws Exception {
		// DOWN then FIRE picks the second of the five languages, and the menu labels then show the
		// French text.
		assertEquals(5, ((Vector) get(Game.canvas, "menuItems")).size());
		press(DOWN);
		assertEquals(1, get(Game.canvas, "selectedItem"));
		press(FIRE);
		waitFor(Phone::menuReady);
		assertTrue(((Vector) get(menu(), "labels")).contains("nouvelle partie"));
		// The first three values in save_game are skipped; the short after them holds the
		// language.
		DataInputStream saved = record("save_game");
		saved.readInt();
		saved.readBoolean();
		saved.readInt();
		assertEquals(12042, saved.readShort());
	}

	@Test
	public void bMainMenuHasNoContinueNorMoreGamesWithoutThem() throws Exception {
		// Ids 1 and 10, which other tests use for continue and more games, must be absent from a
		// fresh menu.
		assertEquals(Arrays.asList(0, 2, 8, 9, 7, 5), menuIds());
	}

	@Test
	public void cVolumeStaysInBoundsTurnsOffAndIsSaved() throws Exception {
		moveTo(8);
		int volume = menuIds().indexOf(8);
		// Volume moves in steps of 10 and stops at 100. The text shows it divided by ten, so 90
		// reads as 9.
		for (int i = 0; i < 6; i++) {
			press(RIGHT);
		}
		assertEquals(100, GameMenuScreen.soundVolume);
		press(LEFT);
		assertEquals(((GameMenuScreen) Game.canvas).getStringOr("G_VOLUME", "") + ": 9", text(volume));
		DataInputStream saved = record("save_game");
		saved.readInt();
		// The save holds the sound flag, then the volume.
		assertTrue(saved.readBoolean());
		assertEquals(90, saved.readInt());
		// Ten steps down from 90 hit 0 and stay there. At 0 the sound turns off and the item shows
		// the off text.
		for (int i = 0; i < 10; i++) {
			press(LEFT);
		}
		assertEquals(0, GameMenuScreen.soundVolume);
		assertFalse(Game.soundOn);
		assertEquals(((GameMenuScreen) Game.canvas).getStringOr("G_SOUND_IS_OFF", ""), text(volume));
		// One step up from 0 turns the sound back on at 10.
		press(RIGHT);
		assertTrue(Game.soundOn);
		assertEquals(10, GameMenuScreen.soundVolume);
		// FIRE on the volume item toggles the sound. Each toggle is awaited before the next press.
		press(FIRE);
		waitFor(() -> !Game.soundOn && menuReady());
		press(FIRE);
		waitFor(() -> Game.soundOn && menuReady());
	}

	@Test
	public void dInstructionsTurnAndScrollPages() throws Exception {
		choose(2);
		waitFor(() -> mode() == 4);
		int pages = (Integer) get(Game.canvas, "pageCount");
		assertTrue(pages > 2);
		// LEFT on the first page wraps to the last page, and RIGHT wraps back to the first.
		press(LEFT);
		assertEquals(pages - 1, get(Game.canvas, "pageIndex"));
		press(RIGHT);
		assertEquals(0, get(Game.canvas, "pageIndex"));
		Cell page = (Cell) get(Game.canvas, "currentScreen");
		int top = page.getBounds()[1];
		// DOWN is held for six ticks, not pressed and released at once as press() does, so the
		// page scrolls while the key is down.
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(DOWN);
		ticks(6);
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(DOWN);
		assertTrue(page.getBounds()[1] < top);
		press(RIGHT, RIGHT);
		boolean pictures = false;
		for (Cell c = ((Defaults) get(Game.canvas, "currentScreen")).firstCell(); c != null; c = c.next) {
			// A page counts as having pictures if any of its cells uses the frameDefault animation
			// itself; this is an identity check.
			pictures |= c.animation == get(Game.canvas, "frameDefault");
		}
		assertTrue(pictures);
		press(FIRE);
		waitFor(Phone::menuReady);
	}

	@Test
	public void eAboutPutsInTheVersion() throws Exception {
		choose(7);
		waitFor(() -> mode() == 8);
		String about = (String) ((Vector) get(Game.canvas, "pageTexts")).elementAt(0);
		assertTrue(about.contains("1.0.0"));
		// The about text must hold the version, with no '*' left in it.
		assertFalse(about.contains("*"));
		press(LEFT_SOFT);
		waitFor(Phone::menuReady);
	}

	@Test
	public void fHighscoresSlideUpAndAKeyGoesBack() throws Exception {
		choose(9);
		waitFor(() -> get(Game.canvas, "dialogScreen") != null);
		Defaults table = (Defaults) get(Game.canvas, "dialogScreen");
		int rows = 0;
		for (Cell c = table.firstCell(); c != null; c = c.next) {
			rows++;
		}
		assertEquals(11, rows);
		// The table slides in, so the test waits until its first cell stands at y = 8.
		waitFor(() -> table.firstCell().getBounds()[1] == 8);
		press(FIRE);
		waitFor(Phone::menuReady);
	}

	// the phone turns its screen, as its Resize button does
	static void turn(int width, int height) {
		// The resize happens under the canvas lock so that sizeChanged lands between two game
		// ticks.
		synchronized (Game.canvas) {
			((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay())
					.setDisplayRectangle(new Rectangle(0, 0, width, height));
			MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
		}
	}

	@Test
	public void gLandscapeIsRefusedUntilTurnedBack() throws Exception {
		String warning = ((GameMenuScreen) Game.canvas).getStringOr("G_LANDSCAPE", "");
		// A screen wider than tall gives mode 15 with the warning. FIRE is ignored there, and only
		// turning back returns to mode 11.
		turn(220, 176);
		assertEquals(15, mode());
		assertTrue(shows(warning));
		press(FIRE);
		assertEquals(15, mode());
		turn(176, 220);
		assertEquals(11, mode());
		waitFor(() -> !shows(warning));
	}

	@Test
	public void hExitAsksThenQuits() throws Exception {
		choose(5);
		waitFor(() -> mode() == 12);
		// LEFT_SOFT cancels the exit. RIGHT_SOFT quits, which the proxy in Phone.start records as
		// destroyed.
		press(LEFT_SOFT);
		waitFor(Phone::menuReady);
		assertFalse(destroyed);
		choose(5);
		waitFor(() -> mode() == 12);
		press(RIGHT_SOFT);
		waitFor(() -> destroyed);
	}
}
