import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// with GMG-Mode and GMG-URL set, "get more games" asks, then hands the URL to the phone
public class MoreGamesTest extends Phone {

	@Test
	public void getMoreGamesHandsTheUrlToThePhoneOrShowsTheRefusal() throws Exception {
		startInEnglish("/MoreGames.jad");
		// With refuse set, the proxy records the URL and throws before the host sees it, so the
		// game shows its error. The second try goes through and the MIDlet ends.
		refuse = true;
		choose(10);
		waitFor(() -> mode() == 17);
		press(RIGHT_SOFT);
		waitFor(() -> requests.size() == 1);
		assertEquals("http://localhost/games", requests.get(0));
		assertTrue(shows("Connection Error"));
		refuse = false;
		choose(10);
		waitFor(() -> mode() == 17);
		press(RIGHT_SOFT);
		waitFor(() -> destroyed);
	}
}
