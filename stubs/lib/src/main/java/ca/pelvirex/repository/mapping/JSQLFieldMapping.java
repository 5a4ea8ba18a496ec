// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class JSQLFieldMapping {
	private JSQLFieldMapping() {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.FIELD })
	public @interface JSQLIgnore {
	}
}
