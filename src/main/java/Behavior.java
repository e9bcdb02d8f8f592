/**
 * Abstract contract for a game screen built on Defaults. The sized constructor places the area at
 * the origin, and subclasses supply the lifecycle, pausing, scoring and saved-game resume.
 */
public abstract class Behavior extends Defaults {
	private static int limit = 128;

	public Behavior() {
	}

	public Behavior(int width, int height) {
		super(0, 0, width, height);
	}

	public abstract void reset();

	public abstract boolean update();

	public abstract void start();

	public abstract void setPaused(boolean flag);

	public abstract boolean isPausable();

	public abstract int getScore();

	public abstract void release();

	public abstract boolean exit();

	public abstract void resumeSavedGame();
}
