package biservices.content;

import com.ibm.bi.content.apps.resources.filters.TrustVerificationFilter;
import com.ibm.bi.platform.commons.shared.BIResource;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * The request attribute Internal that the former server's gateway set on the requests it handed to the service:
 * "true" for a request of another service of the program, one whose trust token TrustVerificationFilter verified.
 * (Its other one, X-Original-URI, the host sets for every web application: biservices.host.OriginalUri.)
 */
public class GatewayAttributes implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest http = (HttpServletRequest) request;
        request.setAttribute(BIResource.INTERNAL_REQUEST_ATTRIBUTE, TrustVerificationFilter.getTrustedServiceId(http) != null ? "true" : null);
        chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void destroy() {
    }
}
