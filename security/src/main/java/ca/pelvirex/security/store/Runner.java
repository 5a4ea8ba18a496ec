/*
 * Takes a Runnable to execute; implementations choose how and where.
 */
package ca.pelvirex.security.store;

public interface Runner {

	public void run(Runnable runnable);

}
