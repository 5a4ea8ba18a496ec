/*
 * Runs queued tasks one at a time, in the order they were added, on a single background thread
 * that starts as soon as the queue is constructed. The runnables list is both the queue and the
 * shared monitor. add appends a task and notifies. The runner removes tasks under the lock and
 * notifies after each one finishes. add waits on the list for room, and flush waits on it until
 * the list is empty.
 */
package ca.pelvirex.security.store;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RunQueue<E extends Runnable> {

	private static final Logger log = Logger.getLogger(RunQueue.class);

	public class RunnerThread extends Thread {

		private final RunQueue<E> queue;

		public RunnerThread(RunQueue<E> queue) {
			super("runnerThread");
			this.queue = queue;
			setPriority(NORM_PRIORITY - 1);
			start();
		}

		public void run() {
			running = true;
			try {
				// main run loop
				while (running) {
					while (!runnables.isEmpty()) {
						Runnable toRun;
						synchronized (runnables) {
							toRun = runnables.remove(0);
						}
						// The task runs outside the lock, so add and flush are not blocked while
						// it executes.
						queue.run(toRun);
						// notify flush thread
						synchronized (runnables) {
							runnables.notifyAll();
						}
						// hook in delay here
						if (delayInMS > 0) {
							try {
								Thread.sleep(delayInMS);
							} catch (InterruptedException ignore) {
							}
						}
					}
					// wait a while before we check again
					if (runnables.isEmpty()) {
						synchronized (runnables) {
							try {
								// Timed wait: even without a notify, the loop checks the list
								// again after 30 seconds.
								runnables.wait(30 * 1000);
							} catch (InterruptedException ignore) {
							}
						}
					}
				}
			} finally {
				running = false;
			}
		}
	}

	private int maxSize = 100;
	private int delayInMS = 0;
	private final List<E> runnables = new ArrayList<E>();
	private boolean running = false;
	/**
	 * The constructor starts the thread while this field is being initialized, so it relies on
	 * runnables already being assigned by the earlier initializer.
	 */
	private final Thread thread = new RunnerThread(this);

	public void setDelayInMS(int delayInMS) {
		this.delayInMS = delayInMS;
	}

	public void setPriority(int priority) {
		thread.setPriority(priority);
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public void add(E runnable) {
		// With maxSize 100, a call that sees 100 entries still appends a 101st. The next call sees
		// 101 and waits until the runner takes one.
		if (runnables.size() > maxSize) {
			log.warn("Max run queue size: " + maxSize + " exceeded: " + runnables.size());
			while (runnables.size() > maxSize) {
				synchronized (runnables) {
					try {
						// Tested under the lock that the runner takes the last task with.
						if (runnables.size() > maxSize) {
							runnables.wait();
						}
					} catch (InterruptedException ignore) {
					}
				}
			}
		}
		synchronized (runnables) {
			runnables.add(runnable);
			runnables.notifyAll();
		}
	}

	/**
	 * Catching Throwable means a failing task is only logged, and the runner loop moves on to the
	 * next task.
	 */
	protected void run(Runnable toRun) {
		try {
			toRun.run();
		} catch (Throwable t) {
			log.warn("Runnable: " + toRun + " (" + toRun.getClass().getName() + ") had error", t);
		}
	}

	/**
	 * Returns at once if nothing is queued. Otherwise it blocks until the list is empty, waking on
	 * each notify the runner sends after a task.
	 */
	public void flush() {
		if (!runnables.isEmpty()) {
			if (log.isDebugEnabled()) {
				log.debug("Flushing runnables, to run: " + runnables.size());
			}
			while (!runnables.isEmpty()) {
				synchronized (runnables) {
					try {
						// Tested under the lock that the runner takes the last task with.
						if (!runnables.isEmpty()) {
							runnables.wait();
						}
					} catch (InterruptedException ignore) {
					}
					if (!runnables.isEmpty()) {
						if (log.isDebugEnabled()) {
							log.info("Still " + runnables.size() + " to run");
						}
					}
				}
			}
		}
	}
}
