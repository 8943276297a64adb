package biservices.gateway;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.proxy.ProxyServlet;

/**
 * A route (ProxyServlet.Transparent) that also tells the service the gateway path its caller used: the header
 * X-Original-URI holds the gateway path that stands for the service's own base (its context and servlet path), which
 * the service's links start with: the gateway's context and the first segment of the route's prefix (e.g. /bi/v1 for
 * /v1/reports -> /report-service/v1/reports), or the init-param "base" in its place where the route maps the service's
 * base elsewhere (e.g. /v1/sync -> /sync/v1). The former server's gateway handed it on as a request attribute of the
 * same name (the host sets that from the header).
 * <p>
 * The routes share one client, with one selector and threads of its own (ProxyServlet's init-params "selectors" and
 * "maxThreads"): a client per route on the server's threads (ProxyServlet's default) runs its own selectors there, and
 * the routes' selectors took every thread the server has for requests.
 */
public class OriginalUriRoute extends ProxyServlet.Transparent {

    private static HttpClient client;
    private static long timeout;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(new ServletConfig() {
            @Override
            public String getInitParameter(String name) {
                return name.equals("selectors") ? "1" : name.equals("maxThreads") ? "64" : config.getInitParameter(name);
            }

            @Override
            public Enumeration<String> getInitParameterNames() {
                return config.getInitParameterNames();
            }

            @Override
            public String getServletName() {
                return config.getServletName();
            }

            @Override
            public ServletContext getServletContext() {
                return config.getServletContext();
            }
        });
    }

    @Override
    protected HttpClient createHttpClient() throws ServletException {
        synchronized (OriginalUriRoute.class) {
            if (client == null) {
                client = super.createHttpClient();
                timeout = getTimeout();
            }
        }
        setTimeout(timeout);
        return client;
    }

    @Override
    protected void addProxyHeaders(HttpServletRequest clientRequest, Request proxyRequest) {
        super.addProxyHeaders(clientRequest, proxyRequest);
        String base = getInitParameter("base");
        proxyRequest.getHeaders().put("X-Original-URI", clientRequest.getContextPath()
                + (base != null ? base : getInitParameter("prefix").replaceFirst("^(/[^/]*).*", "$1")));
    }
}
