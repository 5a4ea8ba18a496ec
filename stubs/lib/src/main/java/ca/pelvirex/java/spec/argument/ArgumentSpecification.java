// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.spec.argument;

import java.util.LinkedHashMap;
import java.util.Map;

/** The arguments a program takes, by name. */
public class ArgumentSpecification {
	private final Map<String, Argument> arguments = new LinkedHashMap<String, Argument>();

	public Argument specArg(String name, String description) {
		Argument arg = new Argument(name, description);
		arguments.put(name, arg);
		return arg;
	}

	/** Reads "-name value" pairs into a context; a name that was not specified is refused. */
	public ArgumentContext parse(String[] args) {
		ArgumentContext ctx = new ArgumentContext();
		for (int i = 0; i < args.length; i += 2) {
			if (!arguments.containsKey(args[i]) || i + 1 >= args.length)
				throw new IllegalArgumentException("Unknown or incomplete argument: " + args[i] + "\n" + this);
			ctx.setValue(args[i], args[i + 1]);
		}
		return ctx;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Arguments:");
		for (Argument a : arguments.values())
			sb.append("\n  ").append(a);
		return sb.toString();
	}
}
