/*
 * Configures a servlet run outside a container. Init parameters come from name/value pairs kept in
 * the order given, and the context path serves as the servlet name.
 */
package oracle.dbtools.http.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The configuration of a servlet run outside any container: it has init parameters but no
 * servlet context.
 */
class SyntheticServletConfig implements ServletConfig {
	private final String contextPath;
	private final Map<String, String> parameters = new LinkedHashMap<>();

	SyntheticServletConfig(String contextPath, String... initParameters) {
		this.contextPath = contextPath;
		// i + 1 < length drops a trailing name that has no value: ("a", "1", "b") stores only a=1.
		// A repeated name keeps its last value in its first position.
		for (int i = 0; i + 1 < initParameters.length; i += 2)
			parameters.put(initParameters[i], initParameters[i + 1]);
	}

	@Override
	public String getServletName() {
		return contextPath;
	}

	@Override
	public ServletContext getServletContext() {
		return null;
	}

	@Override
	public String getInitParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public Enumeration<String> getInitParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}
}
