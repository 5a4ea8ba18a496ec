package ca.pelvirex.security;

/**
 * Runnable whose body may throw; the thrown exception is kept for later
 * inspection or rethrow.
 */
public abstract class DirtyRunnable implements Runnable {
	private Throwable exception;

	@Override
	public final void run() {
		// Cleared first so a rerun that succeeds reports no earlier failure.
		this.exception = null;
		try {
			dirtyRun();
		} catch (Throwable t) {
			exception = t;
		}
	}

	public abstract void dirtyRun() throws Throwable;

	/**
	 * Rethrows the last run's caught throwable; does nothing after a clean run.
	 */
	public void assertException() throws Throwable {
		if (exception != null) {
			throw exception;
		}
	}

	public Throwable getException() {
		return exception;
	}
}
