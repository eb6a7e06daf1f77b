package oracle.dbtools.http.entrypoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Routes a request to the @Provides servlet whose @Dispatches template matches its path info.
 * Templates that do not overlap come before those that do, then servlets in @Priority order. A
 * servlet whose @EnabledBy settings are not all true is left out as if absent.
 */
@Provides
public class Dispatcher {
  public void dispatch(ServletConfig config, HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    final Services scope = ServletRequests.getInstance().services(request);
    final String path = request.getPathInfo();
    boolean pathMatched = false;
    for (Route route : routes(scope)) {
      final Matcher m = route.pattern.matcher(path);
      if (!m.matches()) {
        continue;
      }
      pathMatched = true;
      if (!route.allows(request.getMethod())) {
        continue;
      }
      // Privileges are checked before the servlet is made, so its dependencies are not needed
      // for a refused request.
      if (!route.privilege.isEmpty() && (request.getUserPrincipal() == null || !request.isUserInRole(route.privilege))) {
        throw new UnauthorizedException();
      }
      for (int i = 0; i < route.names.size(); i++) {
        request.setAttribute(route.names.get(i), m.group(i + 1));
      }
      final Servlet servlet = scope.acquire(route.type);
      if (servlet.getServletConfig() == null) {
        servlet.init(config);
      }
      servlet.service(request, response);
      return;
    }
    throw new ServletResponseException(pathMatched ? 405 : 404, ServletResponseException.USER_ERROR);
  }
  
  /**
   * Whether some template of an enabled servlet matches the path.
   */
  public boolean dispatches(HttpServletRequest request, String path) {
    for (Route route : routes(ServletRequests.getInstance().services(request))) {
      if (route.pattern.matcher(path).matches()) {
        return true;
      }
    }
    return false;
  }
  
  private static List<Route> routes(Services scope) {
    final List<Route> routes = new ArrayList<>();
    for (Class<?> type : scope.providers(Servlet.class)) {
      final Dispatches dispatches = type.getAnnotation(Dispatches.class);
      if (dispatches != null && enabled(scope, type.getAnnotation(EnabledBy.class))) {
        final RequiresPrivilege privilege = type.getAnnotation(RequiresPrivilege.class);
        for (PathTemplate template : dispatches.value()) {
          routes.add(new Route(type.asSubclass(Servlet.class), template,
              template.requiresPrivilege().isEmpty() && privilege != null ? privilege.value() : template.requiresPrivilege()));
        }
      }
    }
    // A stable sort keeps the @Priority order within each group.
    routes.sort((a, b) -> Boolean.compare(a.template.overlaps(), b.template.overlaps()));
    return routes;
  }
  
  private static boolean enabled(Services scope, EnabledBy enabledBy) {
    if (enabledBy != null) {
      for (String setting : enabledBy.value()) {
        final TypeQualifier<Boolean> flag = TypeQualifier.named(Boolean.class, setting);
        if (!scope.canProvide(flag) || !Boolean.TRUE.equals(scope.acquire(flag))) {
          return false;
        }
      }
    }
    return true;
  }
  
  private static final class Route {
    final Class<? extends Servlet> type;
    final PathTemplate template;
    final String privilege;
    final Pattern pattern;
    final List<String> names = new ArrayList<>();
    
    /**
     * ":name" matches one path segment, ":name*" and "*" the rest of the path; everything else
     * matches itself.
     */
    Route(Class<? extends Servlet> type, PathTemplate template, String privilege) {
      this.type = type;
      this.template = template;
      this.privilege = privilege;
      final StringBuilder regex = new StringBuilder();
      final Matcher m = Pattern.compile(":(\\w+)(\\*?)|\\*").matcher(template.value());
      int at = 0;
      while (m.find()) {
        regex.append(Pattern.quote(template.value().substring(at, m.start())));
        if (m.group(1) == null) {
          regex.append(".*");
        } else {
          names.add(m.group(1));
          regex.append(m.group(2).isEmpty() ? "([^/]+)" : "(.*)");
        }
        at = m.end();
      }
      this.pattern = Pattern.compile(regex.append(Pattern.quote(template.value().substring(at))).toString());
    }
    
    /**
     * No methods listed allows all; HEAD is allowed wherever GET is.
     */
    boolean allows(String method) {
      final List<String> methods = Arrays.asList(template.methods());
      return methods.isEmpty() || methods.contains(method) || ("HEAD".equals(method) && methods.contains("GET"));
    }
  }
}
