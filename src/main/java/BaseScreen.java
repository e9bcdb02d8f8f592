// the base of a full-screen game screen that GameMenuScreen drives
public abstract class BaseScreen extends Behavior {
	// centres the game's 128-pixel-wide design on the screen
	public static int offsetX = (Game.width - 128) / 2;

	protected GameMenuScreen menu;

	protected int state;

	protected Cell target;

	private boolean paused;

	private int[] region;

	public BaseScreen(GameMenuScreen menu) {
		this.menu = menu;
		// Called from the constructor, so a subclass's version runs before that subclass's own
		// field initialisers.
		loadSounds();
	}

	public abstract void loadSounds();

	public void setPaused(boolean paused) {
		this.paused = paused;
		// The game-wide pause flag follows this screen: 1 paused, 0 running.
		Game.pauseState = paused ? 1 : 0;
	}

	public boolean isPausable() {
		return !paused;
	}

	// limits the painted part of the screen; null is the whole screen
	public final void setRegion(int[] region) {
		this.region = region;
		Game.canvas.viewRect = region;
		// With clipChanged false the next paint clears the whole canvas before drawing.
		Game.canvas.clipChanged = false;
	}

	public void reset() {
		setRegion(region);
	}

	// ends the game and goes back to the menu
	public final void close() {
		menu.requestExit();
	}
}
