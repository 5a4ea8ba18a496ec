// Stand-in for the maker's library, which cannot be had: only the members this project calls.
package ca.pelvirex.repository.proxy;

import ca.pelvirex.java.proxy.CustomInterceptor;
import ca.pelvirex.java.proxy.Proxy;
import ca.pelvirex.java.proxy.ProxyBuilder;
import ca.pelvirex.repository.util.PersistentObject;

import net.sf.cglib.proxy.MethodProxy;

/** Makes an object a PersistentObject: a proxy with the object's field values and no row id yet. */
public class PersistentObjectBuilder {
	private final Object object;

	public PersistentObjectBuilder(Object object) {
		this.object = object;
	}

	public Object build() {
		return new ProxyBuilder(object).addInterceptor(new RowInterceptor()).build();
	}

	/** Keeps the row id of one proxy. */
	private static class RowInterceptor extends CustomInterceptor {
		private Long id;

		@Override
		protected void define() {
			implement(PersistentObject.class);
		}

		public Long getPersistentId(Proxy obj, MethodProxy mProxy) {
			return id;
		}

		public void setPersistentId(Long id, Proxy obj, MethodProxy mProxy) {
			this.id = id;
		}
	}
}
