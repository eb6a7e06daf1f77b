/*
 * Builds the statement a resource runs on the request's injected connection, binds it to values
 * from the request, and reads back a call's outbound binds. query and call both prepare through
 * JDBCStatements and pass the new statement to bind, which either returns it bound or closes it.
 * outboundParameters reads the results by the parameter names that the same metadata's statement
 * declares.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

@Provides
public class JDBCResourcesProvider implements JDBCResources {
    @Inject
    JDBCResourcesProvider(Connection conn, JDBCStatements jdbc, JSONObjects json) {
        this.conn = conn;
        this.jdbc = jdbc;
        this.json = json;
    }

    @Override
    public BindableQuery query(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException {
        // Case-insensitive keys let an attribute named id bind :ID. Of two attributes that differ
        // only in case, the one enumerated last wins.
        Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : Iterables.iterable(request.getAttributeNames())) {
            values.put(name, request.getAttribute(name));
        }
        return bind(jdbc.query(conn, metadata.content().statement()), values);
    }

    @Override
    public BindableCall call(ResourceGeneratorMetadata metadata, HttpServletRequest request) throws SQLException {
        Statement stmt = metadata.content().statement();
        Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Every declared parameter starts as null, so each declared bind has a value even when the
        // body leaves it out. Body properties then overwrite these case-insensitively, and
        // undeclared properties are added as well.
        stmt.parameters().keySet().forEach(name -> values.put(name, null));
        Object body;
        try {
            StringWriter text = new StringWriter();
            // The whole body is read as text before parsing, and an IOException from reading or
            // parsing answers 400.
            request.getReader().transferTo(text);
            body = json.read(text.toString());
        } catch (IOException e) {
            throw new BadRequestException(e);
        }
        // Valid JSON that is an array or a scalar is still refused, because only an object's
        // properties can name binds.
        if (!(body instanceof JSONObject)) {
            throw new BadRequestException();
        }
        for (String name : ((JSONObject) body).propertyNames()) {
            values.put(name, ((JSONObject) body).get(name));
        }
        return bind(jdbc.call(conn, stmt), values);
    }

    @Override
    public CallResults outboundParameters(ResourceGeneratorMetadata metadata, BindableCallResults results) {
        // Keys are lower-cased with the root locale, so the result does not depend on the server's
        // locale, and the TreeMap sorts them. For example, OUT binds P_TOTAL and P_COUNT give
        // p_count, then p_total.
        Map<String, Object> values = new TreeMap<>();
        metadata.content().statement().parameters().forEach((name, p) -> {
            if (p.outbound()) {
                values.put(name.toLowerCase(Locale.ROOT), results.get(name));
            }
        });
        return new CallResults(ImmutableMap.copyOf(values));
    }

    /**
     * Binds in place and returns the same statement, which the caller then owns and must close. If
     * binding throws, the statement is closed before the exception is rethrown, so a failed bind
     * leaves no open statement behind.
     */
    private static <T extends BindableQuery> T bind(T stmt, Map<String, Object> values) throws SQLException {
        try {
            stmt.bind(values);
            return stmt;
        } catch (SQLException | RuntimeException e) {
            Closeables.close(stmt);
            throw e;
        }
    }

    /**
     * The OUT and INOUT binds' values, by their names in lower case.
     */
    public record CallResults(ImmutableMap<String, Object> parameters) {
    }

    private final Connection conn;
    private final JDBCStatements jdbc;
    private final JSONObjects json;
}
