// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.run;

import ca.pelvirex.java.spec.argument.ArgumentContext;
import ca.pelvirex.java.spec.argument.ArgumentSpecification;

import org.apache.log4j.Logger;

/** A command-line program: it specifies its arguments, and start parses them and calls run. */
public abstract class Application {
	protected final Logger log = Logger.getLogger(getClass());
	private final String description;

	public Application(String description) {
		this.description = description;
	}

	protected void specifyArguments(ArgumentSpecification spec) {
	}

	protected abstract void run(ArgumentContext ctx) throws Throwable;

	/** Parses "-name value" arguments by the specification, then runs. */
	public void start(String[] args) throws Throwable {
		ArgumentSpecification spec = new ArgumentSpecification();
		specifyArguments(spec);
		log.info(description);
		run(spec.parse(args));
	}
}
