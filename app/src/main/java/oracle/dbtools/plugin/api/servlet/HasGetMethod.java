/*
 * Lets a type answer a GET request through doGet, which may throw the same servlet and I/O errors
 * as HttpServlet's doGet.
 */
package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HasGetMethod {
    void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
