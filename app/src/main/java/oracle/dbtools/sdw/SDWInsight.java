package oracle.dbtools.sdw;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.app.CompletionList;
import oracle.dbtools.app.SqlCompleter;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;

/**
 * Servlet supporting the insight feature of the SDW SQL Editor.
 */
@Dispatches({@PathTemplate(value = "/_sdw/_services/insight/", methods = {"POST"}, requiresPrivilege = "oracle.dbtools.auth.privileges.builtin.ResourceModules") })

@EnabledBy(value = "feature.sdw")

@Provides

@Priority(value = 5)

public class SDWInsight extends HttpServlet {

	private final static long serialVersionUID = 3213217247175217841L;

	/**
	 * Name of the parameter containing the SQL statement sent by the client
	 */
	private static final String SQL_FORM_KEY = "input";

	/**
	 * Name of the parameter containing the position of the statement to base the completion task.
	 */
	private static final String POSITION_FORM_KEY = "position";

	/**
	 * Name of the JSON response field having the keyword
	 */
	private static final String INSIGHT_KEYWORD_KEY = "keyword";

	/**
	 * Name of the JSON response field having the type of the insight
	 */
	private static final String INSIGHT_TYPE_KEY = "type";


	/**
	 * Name of the JSON response field having the array of completion items
	 */
	private static final String RESP_ITEMS_KEY = "items";

	// At most 10 completion items are returned, however many the completer finds.
	private static final Integer INSIGHT_MAX_LIMIT = 10;

	private final Connection conn;

	private final JSONStreams json;

	private static final JSONObjects JSON_PROVIDER = new JSONObjectsProvider();


	@Inject
	SDWInsight(Connection conn, JSONStreams json) {
		this.conn = conn;
		this.json = json;
	}


	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String jsonBody = "";
		Map<String, String> parameters = new HashMap<String, String>();


		JSONObject jsonRoot = null;

		try {
			jsonBody = StreamCopy.string(req.getInputStream());

		}  catch (IOException e) {
			// A body that cannot be read is answered as a bad request.
			throw new BadRequestException(e);
		}

		try {
			// A body whose root is not a JSON object fails the cast. That failure, like any parse
			// error, is caught below and answered with a bad request.
			jsonRoot = (JSONObject) JSON_PROVIDER.read(jsonBody);

			for (String propertyName : jsonRoot.propertyNames()) {
				// Every property value is stored in its toString form, whatever its JSON type.
				parameters.put(propertyName, jsonRoot.get(propertyName).toString());
			}

		} catch (Throwable e) {
			throw new BadRequestException(e);
		}

		// Get parameters to get insight
		String sqlText = parameters.get(SQL_FORM_KEY);
		// A missing position yields null, which parseInt rejects with NumberFormatException, so
		// the request is answered as a bad request.
		String rawPosition = parameters.get(POSITION_FORM_KEY);
		Integer position = 0;

		try {
			position = Integer.parseInt(rawPosition);
		} catch (NumberFormatException e) {
			throw new BadRequestException(e);
		}


		// A new completer is built per request on the injected connection.
		SqlCompleter completer = new SqlCompleter(conn);
		CompletionList candidates = completer.complete(sqlText, position);

		// Set before getWriter, so that the writer encodes with the content type's charset.
		resp.setContentType(ContentTypes.JSON.toString());
		writeJSONCandidates(resp.getWriter(), candidates);

		try {
			resp.flushBuffer();
		} catch (IOException e) {
			throw new InternalServerException(e);
		}

	}

	/**
	 * Writes JSON representation of the insight items
	 * 
	 * @param writer
	 *            PrintWriter to write the content to
	 * @param candidates
	 *            completion items
	 */
	private void writeJSONCandidates(PrintWriter writer, CompletionList candidates) {

		JSONWriter jw = json.jsonWriter(writer);

		// Write begin Doc
		jw.startObject();

		// Start Array
		jw.propertyName(RESP_ITEMS_KEY);
		jw.startArray();

		// A null or empty list still produces an empty "items" array.
		if (candidates != null && candidates.size() > 0) {
			List<CompletionItem> candidateList = candidates.entries;
			int resultCount = 0;

			for (CompletionItem item : candidateList) {
				// Stops after the tenth item; with 25 candidates, items 11 to 25 are dropped.
				if (resultCount == INSIGHT_MAX_LIMIT) {
					break;
				}
				// Start Candidate Object
				jw.startObject();
				jw.property(INSIGHT_KEYWORD_KEY, item.entry);
				// The item type is sent as its enum constant name.
				jw.property(INSIGHT_TYPE_KEY, item.type.name());

				// Close Candidate Object
				jw.endObject();
				resultCount++;

			}

		}

		// Close Array
		jw.endArray();

		// Close doc
		jw.endObject();
	}

}
