package oracle.dbtools.http.servlet;

import oracle.dbtools.common.immutables.ImmutableMultiMap;

/**
 * A request's query and form parameters.
 */
public interface RequestParameters {
	ImmutableMultiMap<String, String> parameters();
}
