import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the start and the main menu's items, in one run of the MIDlet
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {

	@BeforeClass
	public static void startPhone() throws Exception {
		start("/BingoBlast.jad");
	}

	@Test
	public void j01LanguageListPicksAndSavesTheLanguage() throws Exception {
		assertEquals(5, ((Vector) get(Game.canvas, "menuItems")).size());
		press(DOWN);
		assertEquals(1, get(Game.canvas, "selectedItem"));
		press(FIRE);
		waitFor(Phone::menuReady);
		assertTrue(((Vector) get(menu(), "labels")).contains("nouvelle partie"));
		DataInputStream saved = record("save_game");
		saved.readInt();
		saved.readBoolean();
		saved.readInt();
		assertEquals(12042, saved.readShort());
	}
}
