/*
 * handle runs on the reader thread, one packet at a time.
 */
package itec.util.adapter;

/**
 * A protocol layer over a bus: a reader thread takes every packet from its own endpoint on the
 * lower bus and hands it to handle(), which passes on what callers of this layer should read.
 * The thread runs while the layer runs.
 */
public abstract class LayerBus extends QueueBus {

	/** The bus this layer was made on, for clone(). */
	protected final Bus bus;
	/** This layer's endpoint on the lower bus. */
	protected final Bus raw;
	private Thread reader;

	/**
	 * Subclasses call setRunning(true) at the end of their constructor.
	 */
	protected LayerBus(Bus bus) {
		this.bus = bus;
		// Cloning gives the layer its own queue, so its reads take no packets away from other
		// users of the bus.
		this.raw = bus.clone();
	}

	protected abstract void handle(Packet p);

	@Override
	public boolean isRunning() {
		return raw.isRunning();
	}

	@Override
	public synchronized void setRunning(boolean running) {
		raw.setRunning(running);
		// A reader starts only when none is alive, so repeated setRunning(true) calls keep a
		// single thread; the old reader exits once raw stops running.
		if (running && (reader == null || !reader.isAlive())) {
			reader = new Thread(getClass().getName()) {
				@Override
				public void run() {
					while (raw.isRunning()) {
						Packet p = raw.read(100);
						if (p != null) handle(p);
					}
				}
			};
			// A daemon thread, so it does not keep the JVM alive.
			reader.setDaemon(true);
			reader.start();
		}
	}
}
