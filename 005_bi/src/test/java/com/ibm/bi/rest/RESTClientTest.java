/*
 * Runs RESTClient instances from RESTClientFactory against a JDK HttpServer on a loopback port,
 * whose handler copies the headers of the last request into received for the tests to read. setUp
 * must run first: it installs an HMAC configuration and a CSK store so that makeTrusted can sign
 * tokens and TrustVerificationFilter can check them, then points the bi.endpoint property at the
 * server. Trust tokens are taken from received and fed to the filter through proxied JAX-RS
 * objects, so signing and checking meet in one process. received holds only the latest request, so
 * each test reads it straight after its own call.
 */
package com.ibm.bi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.platform.commons.crypto.JCAMCryptoConfiguration;
import com.ibm.bi.platform.commons.crypto.JCAMCryptoConfigurationProvider;
import com.ibm.bi.platform.commons.crypto.internal.keystore.CAMCskJceks;
import com.ibm.bi.platform.commons.crypto.internal.keystore.CAMCskKs;
import com.ibm.bi.rs.BaseContainerRequestFilter;
import com.ibm.bi.rs.ITrustVerificationFilter;
import com.ibm.bi.rs.TrustVerificationFilter;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Response;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RESTClient against a local HTTP server that records each request's headers: trust tokens that
 * TrustVerificationFilter checks, the caller's session passed on, error statuses.
 */
class RESTClientTest {

	@TempDir
	static Path dir;

	static HttpServer server;
	/** headers of the last request the server got, lower-case names */
	static final Map<String, String> received = new HashMap<>();

	@BeforeAll
	static void setUp() throws Exception {
		// Runs before the server starts, so crypto is in place before any test makes a client
		// trusted.
		useCryptoProviderAndCskStore();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Cleared on each request so a header from an earlier call cannot satisfy a later
			// test; only the first value of each header is kept.
			received.clear();
			// Names are lower-cased so lookups do not depend on how the server normalises header
			// names.
			exchange.getRequestHeaders().forEach((k, v) -> received.put(k.toLowerCase(), v.get(0)));
			// Any path ending in /missing answers 404 and every other path 200, both with the body
			// {"ok":true}, so an error body can be read as JSON too.
			int status = exchange.getRequestURI().getPath().endsWith("/missing") ? 404 : 200;
			byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("bi.endpoint", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterAll
	static void tearDown() {
		server.stop(0);
		System.clearProperty("bi.endpoint");
		// Clears the property and shuts the factory down so neither carries into other test
		// classes.
		RESTClientFactory.getInstance().shutdown();
	}

	/**
	 * Never called; filter() hands this method to TrustVerificationFilter as the resource method,
	 * so only tokens naming config-service may pass.
	 */
	@ITrustVerificationFilter(services = { "config-service" })
	static void configServiceOnly() {
	}

	@Test
	void trustedRequestIsAcceptedByTrustVerificationFilter() throws Exception {
		// A real signed token: the header the client actually sent to the recording server.
		String token = trustHeaderSentBy("config-service");
		Map<String, Object> ctx = new HashMap<>();
		filter(token, ctx);
		assertNull(ctx.get("abort"));
		assertEquals("config-service", ctx.get(TrustVerificationFilter.TRUSTED_SERVICE_ID));
	}

	@Test
	void untrustedOrForgedRequestIsRefused() throws Exception {
		String other = trustHeaderSentBy("other-service");
		String good = trustHeaderSentBy("config-service");
		char[] forged = good.toCharArray();
		// Changes one middle character, e.g. index 20 of a 40-character token: 'A' becomes 'B' and
		// anything else becomes 'A', so the character always differs.
		forged[forged.length / 2] = forged[forged.length / 2] == 'A' ? 'B' : 'A';

		// Three refusals: no header, a valid token of a service the annotation does not list, and
		// a token with one changed character.
		for (String header : new String[] { null, other, new String(forged) }) {
			Map<String, Object> ctx = new HashMap<>();
			filter(header, ctx);
			assertEquals(400, ((Response) ctx.get("abort")).getStatus(), "header " + header);
			assertNull(ctx.get(TrustVerificationFilter.TRUSTED_SERVICE_ID));
		}
	}

	@Test
	void callersSessionGoesToTheProgramsOwnAddress() throws Exception {
		// Stands in for the incoming request whose session the client must pass on; unlisted
		// methods answer null.
		HttpServletRequest caller = proxy(HttpServletRequest.class, (name, args) -> {
			switch (name) {
			case "getCookies":
				return new Cookie[] { new Cookie("cam_passport", "p1"), new Cookie("XSRF-TOKEN", "x1") };
			case "getHeader":
				return "Authorization".equals(args[0]) ? "Basic dTpw" : "X-XSRF-TOKEN".equals(args[0]) ? "x1" : null;
			case "getServerName":
				return "bi.example";
			default:
				return null;
			}
		});
		try (RESTClient client = RESTClientFactory.getInstance().getClient(caller)) {
			// getResource with only a path returns the status code.
			assertEquals(200, client.getResource("/bi/v1/me"));
		}
		assertEquals("Basic dTpw", received.get("authorization"));
		assertEquals("x1", received.get("x-xsrf-token"));
		String cookies = received.get("cookie");
		assertNotNull(cookies);
		// Both cookies must arrive in the one Cookie header; their order is not checked.
		assertTrue(cookies.contains("cam_passport=p1") && cookies.contains("XSRF-TOKEN=x1"), cookies);
	}

	@Test
	void errorStatusIsThrownByResourceGetterButReturnedByStatusGetter() throws Exception {
		try (RESTClient client = RESTClientFactory.getInstance().getClient(new RESTClientConfig())) {
			HttpResponseException e = assertThrows(HttpResponseException.class,
					() -> client.getResource("/bi/v1/missing", "application/json"));
			assertEquals(404, e.getStatusCode());
			// After the throw the client still holds the status and the error body, here the
			// server's {"ok":true}.
			assertEquals(404, client.getResponseCode());
			assertEquals(Boolean.TRUE, client.getErrorResponse().getBoolean("ok"));

			// Without a media type the status is returned instead of thrown; the JSON and stream
			// getters give null on 404.
			assertEquals(404, client.getResource("/bi/v1/missing"));
			assertNull(client.getResourceAsJson("/bi/v1/missing", "application/json"));
			assertNull(client.getResourceStream("/bi/v1/missing", "application/json"));
			assertEquals(Boolean.TRUE, client.getResource("/bi/v1/found", "application/json").getBoolean("ok"));
		}
	}

	/** @return the X-CA-Authorization header a client made trusted as service sent */
	static String trustHeaderSentBy(String service) throws Exception {
		// The ping request exists only to carry the trust header; the client is closed before
		// received is read.
		try (RESTClient client = RESTClientFactory.getInstance().getClient(new RESTClientConfig())) {
			assertTrue(client.makeTrusted(service));
			client.getResource("/bi/v1/ping");
		}
		return received.get("x-ca-authorization");
	}

	/** Runs TrustVerificationFilter for configServiceOnly(), recording properties and the abort in ctx. */
	static void filter(String trustHeader, Map<String, Object> ctx) throws Exception {
		Method resourceMethod = RESTClientTest.class.getDeclaredMethod("configServiceOnly");
		ResourceInfo info = proxy(ResourceInfo.class,
				(name, args) -> "getResourceMethod".equals(name) ? resourceMethod : RESTClientTest.class);
		TrustVerificationFilter filter = new TrustVerificationFilter();
		// JAX-RS normally injects this field; no container runs here, so reflection sets it.
		Field resourceInfo = BaseContainerRequestFilter.class.getDeclaredField("resourceInfo");
		resourceInfo.setAccessible(true);
		resourceInfo.set(filter, info);
		// Only X-CA-Authorization is answered; setProperty and abortWith calls are recorded into
		// ctx.
		filter.filter(proxy(ContainerRequestContext.class, (name, args) -> {
			if ("getHeaderString".equals(name) && "X-CA-Authorization".equals(args[0])) {
				return trustHeader;
			} else if ("setProperty".equals(name)) {
				ctx.put((String) args[0], args[1]);
			} else if ("abortWith".equals(name)) {
				ctx.put("abort", args[0]);
			}
			return null;
		}));
	}

	/**
	 * Crypto set up as for a service: a configuration provider naming the HMAC algorithm, and a CSK
	 * store (in a temporary folder, clear-text password) holding a current CSK.
	 */
	static void useCryptoProviderAndCskStore() throws Exception {
		// Replaces the static provider with a proxy that answers only getHMACAlgorithm; every
		// other method gives null, or false for a boolean.
		Field provider = JCAMCryptoConfiguration.class.getDeclaredField("provider");
		provider.setAccessible(true);
		provider.set(null, proxy(JCAMCryptoConfigurationProvider.class,
				(name, args) -> "getHMACAlgorithm".equals(name) ? "HmacSHA256" : null));

		// The constructor is not public; it takes the store file path and a clear-text password.
		Constructor<CAMCskJceks> store = CAMCskJceks.class.getDeclaredConstructor(String.class, String.class);
		store.setAccessible(true);
		CAMCskKs csk = store.newInstance(dir.resolve("csk").toString(), "test-password");
		// setInstance is static, hence invoke with null; it installs this store as the one the
		// crypto code uses.
		Method setInstance = CAMCskKs.class.getDeclaredMethod("setInstance", CAMCskKs.class);
		setInstance.setAccessible(true);
		setInstance.invoke(null, csk);
		// Puts a freshly generated AES key into the store.
		csk.storeCSK(KeyGenerator.getInstance("AES").generateKey(), true);
	}

	interface Answer {
		Object answer(String method, Object[] args);
	}

	/** An implementation of type whose methods give answer's result (false for a null boolean). */
	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Answer answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
			Object result = answer.answer(m.getName(), args);
			// A proxy returning null for a primitive boolean would throw NullPointerException on
			// unboxing, so false is given instead.
			return result == null && m.getReturnType() == boolean.class ? Boolean.FALSE : result;
		});
	}
}
