/*
 * Marks an object that can give the servlet configuration it runs under.
 */
package oracle.dbtools.http.servlet;

import javax.servlet.ServletConfig;

public interface HasServletConfig {
	ServletConfig getServletConfig();
}
