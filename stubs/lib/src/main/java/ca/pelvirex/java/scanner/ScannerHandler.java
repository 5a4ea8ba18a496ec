// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.scanner;

/** Told of each class that a class scanner (the host program) finds. */
public abstract class ScannerHandler {
	public abstract boolean canHandle(Class<?> found);

	public abstract void handle(Class<?> found) throws Exception;

	public void onScanStart() {
	}

	public void onScanEnd() {
	}
}
