/*
 * Serves the /health endpoint by running the shared default registry's checks on each GET and
 * turning the outcome into an HTTP status. Only the check named after this servlet's context runs,
 * or every check when the context is "bi". Names in the override set are reported unhealthy
 * whatever their real result. Callers with a valid trust header, or a passport cookie belonging to
 * a system admin, get per-check JSON or can change the overrides through the "sick" parameter;
 * everyone else sees only a healthy flag. init must run before doGet because it builds the mapper,
 * the filter and the executor reference.
 */
package com.ibm.bi.health;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheck.Result;
import com.codahale.metrics.health.HealthCheckFilter;
import com.codahale.metrics.health.SharedHealthCheckRegistries;
import com.codahale.metrics.json.HealthCheckModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.entity.ContentType;

/**
 * Returns results from service health checks.
 * 
 */
@WebServlet(name = "BIHealthServlet", urlPatterns = { "/health" })
public class BIHealthServlet extends HttpServlet {

	private static final long serialVersionUID = -6576320598016097124L;
	private ObjectMapper mapper;
	private String contextName;
	private HealthCheckFilter hcFilter;
	private ExecutorService exec = null;
	// Shared by all request threads and guarded by locking on the set itself. Names stay until a
	// blank "sick" value clears them.
	private Set<String> overrideHealth = new HashSet<>();

	@Override
	public void init(ServletConfig config) throws ServletException {
		this.mapper = new ObjectMapper().registerModule(new HealthCheckModule());
		// Drops the leading slash, so "/bi" becomes "bi" and a root context "" stays "".
		this.contextName = StringUtils.substring(config.getServletContext().getContextPath(), 1);
		this.hcFilter = new HealthCheckFilter() {
			@Override
			public boolean matches(String name, HealthCheck healthCheck) {
				// The "bi" context reports every registered check; any other context reports only
				// the check whose name equals the context name.
				if (StringUtils.equals("bi", contextName))
					return true;
				return StringUtils.equals(contextName, name);
			}
		};
		// Null when the attribute is absent, in which case runHealthChecks runs the checks on the
		// request thread.
		exec = (ExecutorService) config.getServletContext().getAttribute("execSvc");
		RESTClientFactory.getInstance().startup(contextName);
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		boolean isHealthy = true;
		SortedMap<String, Result> results = runHealthChecks(exec);
		resp.setContentType(ContentType.APPLICATION_JSON.toString());
		resp.setHeader(HttpHeaders.CACHE_CONTROL, "must-revalidate,no-cache,no-store");
		// No check matched the filter, so the response is 501 with no body.
		if (results.isEmpty()) {
			resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
			return;
		} else {
			// This call may replace entries in results with override results, so the details
			// written below show the overridden state.
			isHealthy = isAllHealthy(results);
			if (isHealthy)
				resp.setStatus(HttpServletResponse.SC_OK);
			else
				resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
		if (isSysAdminOrTrusted(req)) {
			final String queryParam = req.getParameter("sick");
			if (queryParam != null) {
				// The status above came from the old override set, so new overrides show up from
				// the next request on.
				setUpOverrides(queryParam);
				resp.getWriter().println("{\"set to unhealthy\": \"" + queryParam + "\"}");
			} else
				writeDetails(req, resp, results);
		} else {
			String msg = isHealthy ? "{\"healthy\":true}" : "{\"healthy\":false}";
			resp.getWriter().println(msg);
		}
	}

	void setUpOverrides(final String queryParam) {
		if (queryParam == null)
			return;
		synchronized (overrideHealth) {
			if (StringUtils.isBlank(queryParam))
				overrideHealth.clear();
			else
				overrideHealth.addAll(Arrays.asList(queryParam.split("\\s*,\\s*")));
		}
	}

	void writeDetails(final HttpServletRequest req, final HttpServletResponse resp,
			final SortedMap<String, Result> results) throws IOException {
		try (OutputStream output = resp.getOutputStream()) {
			getWriter(req).writeValue(output, results);
		}
	}

	boolean isSysAdminOrTrusted(final HttpServletRequest req) {
		final String trustHeader = req.getHeader("X-CA-Authorization");
		// A present header decides alone: an invalid one returns false without falling back to the
		// cookie check.
		if (StringUtils.isNotBlank(trustHeader))
			return isValidTrustHeader(trustHeader);
		return isSysAdmin(req);
	}

	boolean isValidTrustHeader(final String trustHeader) {
		try {
			// The verified token must carry the service id "health-check", the same id
			// RemoteHealthCheck sends via makeTrusted.
			return StringUtils.equals("health-check",
					JCAMCrypto.createTrustedRequestSession().getServiceIDAndVerifyToken(trustHeader));
		} catch (CAMCryptoException e) {
			return false;
		}
	}

	boolean isSysAdmin(final HttpServletRequest req) {
		try {
			String pp = getPassportCookie(req);
			if (StringUtils.isBlank(pp))
				return false;
			// Any exception, from the client, the remote call or reading isSystemAdmin, is caught
			// below and yields false.
			try (RESTClient client = getRESTClient(req)) {
				JsonObject me = client.getResource("/bi/v1/me", ContentType.APPLICATION_JSON.toString());
				return me.getBoolean("isSystemAdmin");
			}
		} catch (Exception e) {
			return false;
		}
	}

	RESTClient getRESTClient(final HttpServletRequest req) {
		return RESTClientFactory.getInstance().getClient(req);
	}

	String getPassportCookie(final HttpServletRequest req) {
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (StringUtils.equals(cookie.getName(), "cam_passport")) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	private ObjectWriter getWriter(HttpServletRequest request) {
		final boolean prettyPrint = Boolean.parseBoolean(request.getParameter("pretty"));
		if (prettyPrint)
			return mapper.writerWithDefaultPrettyPrinter();
		return mapper.writer();
	}

	SortedMap<String, Result> runHealthChecks(ExecutorService exec) {
		// The TreeMap orders results by check name, so the JSON output is sorted.
		if (exec == null)
			return new TreeMap<>(SharedHealthCheckRegistries.getDefault().runHealthChecks(hcFilter));
		return new TreeMap<>(SharedHealthCheckRegistries.getDefault().runHealthChecks(exec, hcFilter));
	}

	boolean isAllHealthy(final Map<String, Result> results) {
		synchronized (overrideHealth) {
			// Done under the lock so the set cannot change while results are rewritten.
			if (!overrideHealth.isEmpty())
				setOverrides(results);
		}
		for (Result result : results.values()) {
			if (!result.isHealthy()) {
				return false;
			}
		}
		return true;
	}

	private void setOverrides(final Map<String, Result> results) {
		for (final Entry<String, Result> entry : results.entrySet()) {
			if (overrideHealth.contains(entry.getKey()))
				results.put(entry.getKey(), Result.unhealthy("health override"));
		}
	}

	// Returns the live set; anyone changing it should lock on it as the methods above do.
	Set<String> getOverrideSet() {
		return overrideHealth;
	}
}
