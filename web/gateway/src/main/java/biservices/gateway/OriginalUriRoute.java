package biservices.gateway;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.proxy.ProxyServlet;

/**
 * A route (ProxyServlet.Transparent) that also tells the service the gateway path its caller used: the header
 * X-Original-URI holds the gateway path that stands for the service's own base (its context and servlet path), which
 * the service's links start with: the gateway's context and the first segment of the route's prefix (e.g. /bi/v1 for
 * /v1/reports -> /report-service/v1/reports), or the init-param "base" in its place where the route maps the service's
 * base elsewhere (e.g. /v1/sync -> /sync/v1). The former server's gateway handed it on as a request attribute of the
 * same name (the host sets that from the header).
 */
public class OriginalUriRoute extends ProxyServlet.Transparent {

    @Override
    protected void addProxyHeaders(HttpServletRequest clientRequest, Request proxyRequest) {
        super.addProxyHeaders(clientRequest, proxyRequest);
        String base = getInitParameter("base");
        proxyRequest.getHeaders().put("X-Original-URI", clientRequest.getContextPath()
                + (base != null ? base : getInitParameter("prefix").replaceFirst("^(/[^/]*).*", "$1")));
    }
}
