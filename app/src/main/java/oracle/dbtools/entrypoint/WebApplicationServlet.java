package oracle.dbtools.entrypoint;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.ApplicationContext;

/**
 * The one servlet the container runs for the web application: it hands every request to the
 * application's WebApplicationRequestDispatcher. WebApplicationEntryPoint must have started the
 * application before the servlet is initialized.
 */
public class WebApplicationServlet extends HttpServlet {

	@Override
	public void init() throws ServletException {
		final ApplicationContext app = (ApplicationContext) getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT);
		if (app == null) {
			throw new ServletException("The application context is not initialized");
		}
		dispatcher = app.services().acquire(WebApplicationRequestDispatcher.class);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		dispatcher.service(getServletConfig(), request, response);
	}

	private transient WebApplicationRequestDispatcher dispatcher;
	private static final long serialVersionUID = 1L;
}
