package oracle.dbtools.http.servlet;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bare container object under a synthetic request or response: it keeps attributes and
 * answers every other call with nothing (null, false, 0 or an empty enumeration or collection).
 */
final class Synthetic {
	private Synthetic() {
	}

	static <T> T instance(Class<T> type) {
		Map<String, Object> attributes = new ConcurrentHashMap<>();
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getAttribute":
				return attributes.get(args[0]);
			case "getAttributeNames":
				return Collections.enumeration(attributes.keySet());
			case "setAttribute":
				// Setting null removes the attribute, as the servlet API has it.
				if (args[1] != null) {
					attributes.put((String) args[0], args[1]);
					return null;
				}
			case "removeAttribute":
				attributes.remove(args[0]);
				return null;
			case "toString":
				return type.getSimpleName();
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			}
			Class<?> r = method.getReturnType();
			if (r == boolean.class)
				return false;
			if (r == int.class || r == long.class)
				return r == int.class ? (Object) 0 : (Object) 0L;
			if (r == Enumeration.class)
				return Collections.emptyEnumeration();
			return Collection.class.isAssignableFrom(r) ? Collections.emptyList() : null;
		}));
	}
}
