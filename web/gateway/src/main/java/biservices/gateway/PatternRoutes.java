package biservices.gateway;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * The gateway's routes that a servlet path prefix cannot express (a service's resource under another service's
 * prefix, e.g. /v1/namespaces/{id}/search): each line of the init-param "routes" is a regular expression over the
 * path after the context and the name of the route (proxy servlet) that serves it. The first match wins; other
 * paths go to the prefix routes.
 */
public class PatternRoutes implements Filter {

    private final Map<Pattern, String> routes = new LinkedHashMap<>();

    @Override
    public void init(FilterConfig config) {
        for (String line : config.getInitParameter("routes").split("\n")) {
            String[] route = line.trim().split("\\s+");
            if (route.length == 2) {
                routes.put(Pattern.compile(route[0]), route[1]);
            }
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest http = (HttpServletRequest) request;
        String path = http.getRequestURI().substring(http.getContextPath().length());
        for (Map.Entry<Pattern, String> route : routes.entrySet()) {
            if (route.getKey().matcher(path).matches()) {
                request.getServletContext().getNamedDispatcher(route.getValue()).forward(request, response);
                return;
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
