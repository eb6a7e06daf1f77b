/*
 * Keeps a request copy's attributes in a map that is never changed in place. modify() copies it
 * into a builder, and build() gives a new unmodifiable copy, or this same instance when no call
 * changed anything.
 */
package oracle.dbtools.http.servlet;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * The attributes a request copy holds itself; they start with its UriRequest.
 */
final class RequestAttributes {
	private final Map<String, Object> values;

	private RequestAttributes(Map<String, Object> values) {
		this.values = values;
	}

	static RequestAttributes from(HttpServletRequest request, UriRequest uri) {
		return new RequestAttributes(Map.of(UriRequest.URI_REQUEST_ATTRIBUTE, uri));
	}

	Object get(String name) {
		return values.get(name);
	}

	Set<String> keySet() {
		return values.keySet();
	}

	Builder modify() {
		return new Builder();
	}

	final class Builder {
		private final Map<String, Object> values = new LinkedHashMap<>(RequestAttributes.this.values);
		private boolean changed;

		Builder set(String name, Object value) {
			// put returns the previous value, compared here by identity. Setting the very same
			// object again leaves changed false, while an equal but distinct object counts as a
			// change.
			changed |= values.put(name, value) != value;
			return this;
		}

		Builder remove(String name) {
			// Removing a name that is absent, or mapped to null, is not a change.
			changed |= values.remove(name) != null;
			return this;
		}

		RequestAttributes build() {
			return changed ? new RequestAttributes(Collections.unmodifiableMap(new LinkedHashMap<>(values)))
					: RequestAttributes.this;
		}
	}
}
