package biservices.gateway;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.proxy.ProxyServlet;

/**
 * A route (ProxyServlet.Transparent) that also tells the service the gateway path its caller used: the header
 * X-Original-URI holds the gateway's base of the route (its context and prefix, e.g. /bi/v1), which the service's
 * links start with. The former server's gateway handed it on as a request attribute of the same name.
 */
public class OriginalUriRoute extends ProxyServlet.Transparent {

    @Override
    protected void addProxyHeaders(HttpServletRequest clientRequest, Request proxyRequest) {
        super.addProxyHeaders(clientRequest, proxyRequest);
        proxyRequest.getHeaders().put("X-Original-URI", clientRequest.getContextPath() + getInitParameter("prefix"));
    }
}
