// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.log;

import ca.pelvirex.java.util.StackUtil;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogManager {
	private static boolean loaded = false;

	public static Logger getLogger(Class<?> c) {
		return Logger.getLogger(c);
	}

	/** The logger of the calling class. */
	public static Logger declareLogger() {
		return Logger.getLogger(StackUtil.getStackClass(3));
	}

	/** Configures log4j once: to the console, at INFO. */
	public static synchronized void loadLogging() {
		if (loaded)
			return;
		loaded = true;
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
	}
}
