// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.java.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class MapTo {
	private MapTo() {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.TYPE })
	public @interface XMLMapTo {
		String value();
	}
}
