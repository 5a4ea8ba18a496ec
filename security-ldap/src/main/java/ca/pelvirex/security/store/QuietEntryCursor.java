/*
 * Wraps another entry cursor and passes each call through to it unchanged, so that callers see
 * only LdapException from the calls that can fail. Each call that declares LdapException goes
 * through the same try block. An LdapException is rethrown as it is, and any other exception,
 * checked or unchecked, is wrapped in a new LdapException whose message is "error" and whose cause
 * is the original. Calls that declare no exception are forwarded bare. The wrapper keeps no
 * position or state of its own, so the wrapped cursor's rules on call order still apply.
 */
package ca.pelvirex.security.store;

import java.util.Iterator;

import org.apache.directory.shared.ldap.model.cursor.ClosureMonitor;
import org.apache.directory.shared.ldap.model.cursor.EntryCursor;
import org.apache.directory.shared.ldap.model.entry.Entry;
import org.apache.directory.shared.ldap.model.exception.LdapException;
import org.apache.directory.shared.ldap.model.message.SearchResultDone;

class QuietEntryCursor implements EntryCursor {

	/**
	 * The cursor every call goes to, fixed for the life of this wrapper.
	 */
	private final EntryCursor wrapped;

	/**
	 * No null check is made: with a null cursor, the guarded calls fail with a
	 * NullPointerException wrapped as LdapException, and the bare calls fail with an unwrapped
	 * one.
	 */
	public QuietEntryCursor(EntryCursor search) {
		wrapped = search;
	}

	@Override
	public void after(Entry entry) throws LdapException {
		try {
			wrapped.after(entry);
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			// A RuntimeException is caught here too, so the caller sees it as an LdapException
			// whose cause holds the original.
			throw new LdapException("error", e);
		}
	}

	@Override
	public void afterLast() throws LdapException {
		try {
			wrapped.afterLast();
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public boolean available() {
		// No try block here, so a runtime exception from the wrapped cursor reaches the caller
		// unwrapped.
		return wrapped.available();
	}

	@Override
	public void before(Entry entry) throws LdapException {
		try {
			wrapped.before(entry);
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public void beforeFirst() throws LdapException {
		try {
			wrapped.beforeFirst();
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public void close() throws LdapException {
		try {
			wrapped.close();
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public void close(Exception cause) throws LdapException {
		try {
			// The given cause is passed on untouched; only a failure of the close itself is
			// converted.
			wrapped.close(cause);
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public boolean first() throws LdapException {
		try {
			return wrapped.first();
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public Entry get() throws LdapException {
		try {
			return wrapped.get();
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public boolean isAfterLast() throws LdapException {
		try {
			return wrapped.isAfterLast();
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public boolean isBeforeFirst() throws LdapException {
		try {
			return wrapped.isBeforeFirst();
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public boolean isClosed() throws LdapException {
		try {
			return wrapped.isClosed();
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public boolean isFirst() throws LdapException {
		try {
			return wrapped.isFirst();
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public boolean isLast() throws LdapException {
		try {
			return wrapped.isLast();
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public boolean last() throws LdapException {
		try {
			return wrapped.last();
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public boolean next() throws LdapException {
		try {
			return wrapped.next();
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public boolean previous() throws LdapException {
		try {
			return wrapped.previous();
		} catch (LdapException e) {
			throw e;
		} catch (Exception e) {
			throw new LdapException("error", e);
		}
	}

	@Override
	public void setClosureMonitor(ClosureMonitor monitor) {
		// This and the three forwards below are not guarded, so any exception they raise escapes
		// as it is.
		wrapped.setClosureMonitor(monitor);
	}

	@Override
	public Iterator<Entry> iterator() {
		return wrapped.iterator();
	}

	@Override
	public int getMessageId() {
		return wrapped.getMessageId();
	}

	@Override
	public SearchResultDone getSearchResultDone() {
		return wrapped.getSearchResultDone();
	}

}
