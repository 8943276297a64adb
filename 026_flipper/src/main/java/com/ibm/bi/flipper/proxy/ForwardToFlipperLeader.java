package com.ibm.bi.flipper.proxy;

import com.ibm.bi.flipper.core.LeaderInfo;
import com.ibm.bi.flipper.module.FlipperModule;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When the servlet filter receives a request, it may choose to forward the
 * request to the leader node if this node is not the leader, so that
 * updates are only applied on the leader.
 */
public class ForwardToFlipperLeader implements Filter {
	private final static Logger LOG = LoggerFactory.getLogger(ForwardToFlipperLeader.class);
	/**
	 * Read from a system property in init. When true, requests not already forwarded go to the
	 * leader even if this node is the leader.
	 */
	private boolean forceForward = false;
	static final String FORCE_FWD_PROP = "com.ibm.bi.flipper.force-forward";
	/**
	 * Added to every proxied request. Its presence marks a request as already forwarded, so the
	 * receiver neither forwards it again nor accepts it unless it is the leader.
	 */
	static final String XFLIPPERFWD = "X-flipper-forward";
	
	/*
	 * The instance of the RestFactory class. This exists so that UT can set it.
	 */
	private RESTClientFactory restClientFactoryInstance;
	
	/**
	 * Set of hop-by-hop headers that should not be forwarded.
	 */
	protected final static HeaderGroup hopByHopHeaders = new HeaderGroup(); 
	static {
        // Only the names matter, so values are null. These headers describe the hop between this
        // node and the leader and are not copied onto the client response.
        String[] headers = new String[] {
        		"Connection", "Keep-Alive", "Proxy-Authenticate", "Proxy-Authorization",
        		"TE", "Trailers", "Transfer-Encoding", "Upgrade" };
        for (String header : headers) {
        	hopByHopHeaders.addHeader(new BasicHeader(header, null));
        }
	}
	
	/*
	 * Constructor used by UTs
	 */
	ForwardToFlipperLeader(RESTClientFactory restClientFactory) {
		this.restClientFactoryInstance = restClientFactory;
	}
	
	public ForwardToFlipperLeader() {
		
	}
	
	private void copyResponseHeaders(RESTClient client, HttpServletResponse resp){
		Header[] headers = client.getResponseHeaders();
		if(headers != null){
			for (Header header : headers){
				if (!hopByHopHeaders.containsHeader(header.getName())) {
					resp.addHeader(header.getName(), header.getValue());
				}
			}
		}
	}
	
	private void copyResponseBody(RESTClient client, HttpServletResponse resp) throws Exception {
		InputStream body = client.getResponseStream();
		if (body != null) {
			IOUtils.copy(body, resp.getOutputStream());
		}
	}
	
	private void proxyToLeader(HttpServletRequest request, HttpServletResponse response,
						String leaderBaseUrl)
						throws Exception {
		
		String path = buildUrl(leaderBaseUrl, request);
		LOG.debug("forwarding {} to leader {}", request.getMethod(), path);
		
		// Try-with-resources closes the client only after the leader's body has been copied to the
		// caller.
		try (RESTClient client = restClientFactoryInstance.getClient(request)) {
			// make the request trusted
			client.makeTrusted("flipper-service");
			
			// set the flipper forwarded header to indicate that the request has been forwarded.
			client.setRequestHeader(XFLIPPERFWD, "true");

			int status;
			switch (request.getMethod()) {
			case HttpGet.METHOD_NAME:
				status = client.getResource(path);
				// Status and headers are set before any body is written, because writing the body
				// can commit the response.
				response.setStatus(status);
				copyResponseHeaders(client, response);		
				// The leader's body is relayed whatever the status, so error details reach the
				// caller.
				copyResponseBody(client, response);
				break;
				
			case HttpPost.METHOD_NAME:
				// The caller's body goes on as an octet stream whatever its original content type.
				status = client.createResource(path, "application/octet-stream", -1, request.getInputStream());
				response.setStatus(status);
				copyResponseHeaders(client, response);
				copyResponseBody(client, response);
				break;
				
			case HttpPut.METHOD_NAME:
				status = client.updateResource(path, "application/octet-stream", -1, request.getInputStream());
				response.setStatus(status);
				copyResponseHeaders(client, response);
				copyResponseBody(client, response);
				break;
				
			case HttpDelete.METHOD_NAME:
				status = client.deleteResource(path, "*/*");
				response.setStatus(status);
				copyResponseHeaders(client, response);
				break;
				
			// Other methods get 400 without contacting the leader.
			default:
				response.setStatus(Response.Status.BAD_REQUEST.getStatusCode());
			}
		}
	}

	String buildUrl(String baseUrl, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder(baseUrl).append("/flipper-service/v1/flipper");
		String pathInfo = request.getPathInfo();
		if (!StringUtils.isEmpty(pathInfo)) {
			sb.append(urlEncode(pathInfo));
		}
		String query = request.getQueryString();
		if (!StringUtils.isEmpty(query)) {
			sb.append('?').append(query);
		}
		return sb.toString();
	}

	/**
	 * Each segment is encoded on its own so the slashes stay separators. splitPreserveAllTokens
	 * keeps empty segments, so "/a//b/" splits to ["", "a", "", "b", ""] and rejoins with the same
	 * slashes.
	 */
	protected static String urlEncode(String pathInfo) {
		String[] array = StringUtils.splitPreserveAllTokens(pathInfo, '/');
		for (int i=0; i<array.length; i++) {
			array[i] = HttpUtils.urlEncode(array[i]);
		}
		return StringUtils.join(array, "/");
	}

	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
							throws IOException, ServletException {
		/*
		 * Exit fast for any request types we don't care about.
		 */
		if (request instanceof HttpServletRequest == false) {
			return;
		}
		
		HttpServletRequest httpReq = (HttpServletRequest)request;
		HttpServletResponse httpResp = (HttpServletResponse)response;
		
		// The module is the servlet context attribute "com.ibm.bi.flipper.module".
		LeaderInfo leaderInfo = flipperModule(httpReq).getleaderInfo();
		
		/*
		 * Fail the request if this is not the group leader and
		 * the request has already been forwarded to us by another node.
		 */

		if (!StringUtils.isEmpty(httpReq.getHeader(XFLIPPERFWD))) {
			// A forwarded request reaching a non-leader means the nodes disagree about who leads.
			// Rejecting it stops the request bouncing between nodes.
			if (!leaderInfo.isSelfIsLeader()) {
				LOG.error("This flipper node is not the current group leader but has received " + 
						"a request forwarded from another node." + 
						"This probably means that the configuration group is not configured correctly.");
				httpResp.sendError(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), 
						"flipper request was forwarded to a group member that is not the leader. " + 
						"Verify that the configuration group settings are correct.");
				return;
			}
		}
		if (mustForward(httpReq, leaderInfo)) {
			try {
				proxyToLeader(httpReq, httpResp, leaderInfo.getLeaderBaseUrl());
			} catch (Exception e) {
			//let the client know something went wrong.
				LOG.error("proxy to leader failed", e);
				// Wrapping the error lets the container report the failure instead of sending a
				// partial response.
				throw new ServletException(e);
			}
		} else {
			chain.doFilter(request, response);
		}
	}

	boolean mustForward(HttpServletRequest request, LeaderInfo leaderInfo) {
		// startsWith is null-safe, so a null pathInfo is not treated as diagnostics.
		if (StringUtils.startsWith(request.getPathInfo(), "/diag")) {
			// the diagnostics api is never forwarded, it reports on this node
			
			return false;
			
		}
		
		if (forceProxy(request)) {
			return true;
		}
		return !leaderInfo.isSelfIsLeader();
	}

	/*
	 * Forwarding is forced only for requests that have not already been forwarded.
	 */
	boolean forceProxy(HttpServletRequest request) {
		return forceForward && StringUtils.isEmpty(request.getHeader(XFLIPPERFWD));
	}

	protected FlipperModule flipperModule(HttpServletRequest httpServletRequest) {
		return (FlipperModule) httpServletRequest.getServletContext().
										getAttribute("com.ibm.bi.flipper.module");
	}

	@Override
	public void init(FilterConfig arg0) throws ServletException {
		// The factory is created here only when the test constructor did not supply one.
		if (restClientFactoryInstance == null){
			restClientFactoryInstance = RESTClientFactory.getInstance();
			restClientFactoryInstance.startup(5);
		}
		// This is true only when the JVM system property equals "true", ignoring case. An absent
		// property gives false.
		forceForward = Boolean.getBoolean(FORCE_FWD_PROP);
	}

	@Override
	public void destroy() {
		RESTClientFactory.getInstance().shutdown();

	}

}
