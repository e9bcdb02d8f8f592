public abstract class Behavior extends Defaults {
	private static int limit = 128;

	public Behavior() {
	}

	public Behavior(int width, int height) {
		super(0, 0, width, height);
	}

	public abstract void reset();

	public abstract void update();

	public abstract void start();

	public abstract void setActive(boolean flag);

	public abstract boolean isDone();

	public abstract int getState();

	public abstract void stop();

	public abstract boolean isFinished();
}
