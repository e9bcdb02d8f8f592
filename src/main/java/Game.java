import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// the canvas: runs the game loop in one thread, holds the scene's root and the static helpers
public abstract class Game extends Canvas implements Runnable {

	public static String rootPath = "/";
	public static boolean debug;
	public static int lcdWidth;
	public static int lcdHeight;
	public static int keySoftLeft;
	public static int keySoftRight;
	public static int keyExtra;
	public static int width;
	public static int height;
	public static int offsetX;
	public static int offsetY;
	public static Game canvas;
	public static SoundPlayer soundPlayer;
	public static boolean soundOn = true;
	public static long lastPauseTime;
	public static int pauseState;
	/**
	 * Coordinate limits in 16.16: 30000 << 16 = 1966080000, still inside int range.
	 */
	public static int minCoord = toFixed(-30000);
	public static int maxCoord = toFixed(30000);
	public static int[] borderColor = { 0, 0, 0 };
	public static int[] panelColor = { 244, 230, 68 };
	public static int[] defaultTextColor = { 255, 255, 255 };
	public static int[] defaultShapeColor = { 255, 255, 255 };
	public static int[] defaultClip;

	private static MIDlet midlet;
	private static Random random = new Random();

	public boolean suspended;
	public int[] clip;
	public int[] viewRect;
	public boolean clipChanged;
	public boolean repaintPending;

	private Defaults root = new Defaults();
	private Hashtable cache = new Hashtable();
	private Vector keys = new Vector();
	private Vector heldKeys = new Vector();
	private boolean running;
	private int frameTime = 100;
	private long nextFrame;
	private int tick;

	// a width or height of -1 takes the canvas size
	public Game(MIDlet midlet, int width, int height) {
		// Full screen first, so getWidth and getHeight below report the full-screen size.
		setFullScreenMode(true);
		// Set before createHelper, so the helper can already reach Game.canvas.
		canvas = this;
		Game.width = width > 0 ? width : getWidth();
		Game.height = height > 0 ? height : getHeight();
		defaultClip = new int[] { 0, 0, Game.width, Game.height };
		clip = new int[] { 0, 0, Game.width, Game.height };
		soundPlayer = createHelper();
	}

	public abstract SoundPlayer createHelper();

	public abstract void initGame();

	public abstract void updateFrame();

	public abstract void handleKey(int keyCode);

	public abstract void pause();

	public abstract void resume();

	public static void setMidlet(MIDlet m) {
		midlet = m;
	}

	public static MIDlet getMIDlet() {
		return midlet;
	}

	public final void start() {
		running = true;
		new Thread(this).start();
	}

	public final void shutdown() {
		running = false;
		soundPlayer.stopAll();
	}

	public final void run() {
		// initGame runs under the same lock as paint and the key queue, so neither sees a
		// half-built game.
		synchronized (this) {
			initGame();
		}
		while (running) {
			synchronized (this) {
				// Keys queued by the event thread are handled here in press order, before the
				// frame update.
				while (!keys.isEmpty()) {
					int key = ((Integer) keys.elementAt(0)).intValue();
					keys.removeElementAt(0);
					handleKey(key);
				}
				// While suspended, keys are still handled, but updateFrame, the tick count and the
				// scene stop.
				if (!suspended) {
					updateFrame();
					tick++;
					root.advance(tick);
				}
			}
			// Only one repaint is requested until paint has run.
			if (!repaintPending) {
				repaintPending = true;
				repaint();
			}
			// Called outside the lock: it waits for paint, and paint takes the same lock.
			serviceRepaints();
			nextFrame += frameTime;
			long wait = nextFrame - System.currentTimeMillis();
			// With frameTime 100 each frame aims 100 ms after the last; when behind or too far
			// ahead the timer restarts from now, so missed frames are not made up.
			if (wait < 0 || wait > frameTime) {
				nextFrame = System.currentTimeMillis();
				wait = 1;
			}
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void paint(Graphics g) {
		synchronized (this) {
			// Without a background colour on the root the canvas is cleared to black every frame.
			if (!clipChanged || root.getColor() == null) {
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				clipChanged = true;
			}
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
			if (viewRect != null) {
				g.clipRect(viewRect[0], viewRect[1], viewRect[2], viewRect[3]);
			}
			root.paint(offsetX, offsetY, g);
			repaintPending = false;
		}
	}

	public final void setFrameRate(int fps) {
		// fps must be positive; integer division makes 15 fps 66 ms, slightly faster than asked.
		frameTime = 1000 / fps;
	}

	public final boolean isTick(int n) {
		// n must not be 0.
		return tick % n == 0;
	}

	// keys reach handleKey in the game thread; the soft keys as 15 (left) and 17 (right)
	protected final void keyPressed(int keyCode) {
		int code = keyCode == keySoftLeft ? 15 : keyCode == keySoftRight ? 17 : keyCode;
		synchronized (this) {
			// Each press goes into both the queue for handleKey and the held list for isKeyDown.
			keys.addElement(new Integer(code));
			heldKeys.addElement(new Integer(code));
		}
	}

	protected final void keyReleased(int keyCode) {
		int code = keyCode == keySoftLeft ? 15 : keyCode == keySoftRight ? 17 : keyCode;
		synchronized (this) {
			heldKeys.removeElement(new Integer(code));
		}
	}

	// a soft key, or a code that is already a game action, answers itself
	public int getGameAction(int keyCode) {
		if (keyCode == 15 || keyCode == 17 || (keyCode >= UP && keyCode <= FIRE)) {
			return keyCode;
		}
		// A key code the device does not map throws; it counts as no action.
		try {
			return super.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	// true while that key, or a key with that game action, is held
	public final boolean isKeyDown(int code) {
		for (int i = 0; i < heldKeys.size(); i++) {
			int key = ((Integer) heldKeys.elementAt(i)).intValue();
			if (key == code || getGameAction(key) == code) {
				return true;
			}
		}
		return false;
	}

	public final synchronized void resetInput() {
		keys.removeAllElements();
		heldKeys.removeAllElements();
	}

	// the phone paused or resumed the MIDlet: keys held before do not stay held
	public final void saveState() {
		resetInput();
	}

	// the next frame is painted whole
	public final void flushState() {
		repaintPending = false;
		clipChanged = false;
	}

	// the frame timer starts again from now, so no frames are made up after a pause
	public final void syncState() {
		nextFrame = System.currentTimeMillis();
	}

	public final void refresh() {
		repaint();
	}

	public final Defaults getRoot() {
		return root;
	}

	public final void add(Cell cell) {
		root.add(cell);
	}

	public final void remove(Cell cell) {
		root.remove(cell);
	}

	public final void setBackground(int[] color) {
		root.setColor(color);
	}

	public final Hashtable getCache() {
		return cache;
	}

	public static void setSplash(String name) {
		canvas.add(new Cell(width / 2, height / 2, new Animation(createImage(name))));
	}

	// loads rootPath + name once; null when there is no such image
	public static Image createImage(String name) {
		// Cached by name, so a later change to rootPath does not reload; a failed load is not
		// cached and is tried again.
		Image image = (Image) canvas.cache.get(name);
		if (image == null) {
			try {
				image = Image.createImage(rootPath + name);
			} catch (IOException e) {
				return null;
			}
			canvas.cache.put(name, image);
		}
		return image;
	}

	// a mutable image filled with the colour 0xRRGGBB
	public static Image createImage(int w, int h, int color) {
		// Fills the whole image, since a new mutable image starts white.
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		return image;
	}

	public static int[] createRect(int x, int y, int w, int h) {
		return new int[] { x, y, w, h };
	}

	public static boolean intersects(int[] a, int[] b) {
		// Edges that only touch do not count: {0, 0, 10, 10} and {10, 0, 5, 5} do not intersect.
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	public static int random(int n) {
		// Masking the sign bit keeps the remainder in 0..n-1; n of 0 or less gives 0.
		return n > 0 ? (random.nextInt() & 0x7fffffff) % n : 0;
	}

	// fixed point 16.16
	public static int toFixed(int value) {
		// 3 becomes 196608; values beyond ±32767 overflow.
		return value << 16;
	}

	public static int fromFixed(int value) {
		// The shift rounds toward negative infinity: -0.5 (-32768) gives -1.
		return value >> 16;
	}

	public static int scale(int value) {
		return toFixed(value);
	}

	public static int scale(int a, int b) {
		// The long product avoids overflow: 1.5 (98304) times 2.0 (131072) gives 3.0 (196608).
		return (int) (((long) a * b) >> 16);
	}

	public static int divide(int a, int b) {
		// b of 0 throws ArithmeticException.
		return (int) (((long) a << 16) / b);
	}

	public static int combine(int a, int b) {
		return a + b;
	}

	public static int[] subtract(int[] a, int[] b) {
		return new int[] { a[0] - b[0], a[1] - b[1] };
	}

	public static Vector split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		// Empty parts are kept and there is always at least one: "a,,b" gives "a", "", "b".
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		return parts;
	}

	public static String formatScore(int value, int digits) {
		StringBuffer s = new StringBuffer(String.valueOf(value));
		// Longer values are not cut: 12345 with 3 digits stays "12345".
		while (s.length() < digits) {
			s.insert(0, '0');
		}
		return s.toString();
	}
}
