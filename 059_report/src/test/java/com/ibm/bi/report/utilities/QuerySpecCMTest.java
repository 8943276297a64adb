/*
 * Runs QuerySpecCM.getSpec against a fake SoapTransport and checks which server group the second
 * request is routed to. The fake records each request body. Its first answer is a content store
 * query result serialized with the method definitions from contentManagerService.xml, and each
 * later answer is an envelope with an empty body. Responses are JDK proxies that answer only
 * getEntity, and the servlet request is a proxy that returns zero, false, an empty enumeration or
 * null.
 */
package com.ibm.bi.report.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.utilities.cache.CacheEntry;
import com.ibm.bi.soap.schema.Method;
import com.ibm.bi.soap.schema.SOAPWriter;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.TypeLibrary;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.MimeAttachment;
import com.ibm.bi.soap.services.ServiceLoader;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.soap.services.SoapTransport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.junit.jupiter.api.Test;

/** The report spec lookup against a fake dispatcher that answers the content store and report service queries. */
class QuerySpecCMTest {

	/** Answers the content store query with a report that has a design-time server group, and records every request. */
	static class FakeDispatcher implements SoapTransport {
		final TypeLibrary lib = BiBus.getTypeLibrary();
		/**
		 * Method definitions of the content store service, keyed by name; only query is used, to
		 * build the first reply.
		 */
		final Map<String, Method> cm;
		/**
		 * Bodies of all requests in arrival order; its size also decides which reply goes back.
		 */
		final List<String> requests = new ArrayList<>();

		FakeDispatcher() throws Exception {
			// The service description is read as a class path resource next to ServiceLoader, and
			// the stream is closed once it is loaded.
			try (InputStream is = ServiceLoader.class.getResourceAsStream("contentManagerService.xml")) {
				cm = new ServiceLoader().load(lib, is);
			}
		}

		/**
		 * Both shorter overloads delegate to the full one with no attachments, so every request is
		 * recorded in one place.
		 */
		@Override
		public CloseableHttpResponse sendRequest(String soapAction, SoapContext ctx, InputStream sis) throws Exception {
			return sendRequest(soapAction, ctx, sis, Collections.emptyList(), 0);
		}

		@Override
		public CloseableHttpResponse sendRequest(String soapAction, SoapContext ctx, InputStream sis, int timeout) throws Exception {
			return sendRequest(soapAction, ctx, sis, Collections.emptyList(), timeout);
		}

		@Override
		public CloseableHttpResponse sendRequest(String soapAction, SoapContext ctx, InputStream sis,
				List<MimeAttachment> attachments, int timeout) throws Exception {
			// Reading the whole stream consumes the request body, which is kept as UTF-8 text for
			// the pattern checks.
			requests.add(new String(IOUtils.toByteArray(sis), StandardCharsets.UTF_8));
			// The report carries routingServerGroup G1, which the lookup is expected to copy onto
			// its next request.
			JsonObject report = new JsonObject().set("type", "report").set("id", "r1")
					.set("modificationTime", "2024-01-02T03:04:05.000Z").set("routingServerGroup", "G1");
			// Only the first request (size 1 after the add above) gets the query reply; later ones
			// get an envelope whose body is empty.
			return response(requests.size() == 1 ? reply(cm.get("query"), new JsonArray(report)) : reply(null, null));
		}

		/**
		 * Writes an envelope and body. Given a method, it adds a <name>Response element with the
		 * result serialized by the method's return type as element result, through a context built
		 * from the type library and the default JSON factory.
		 */
		byte[] reply(Method m, Object result) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			SOAPWriter w = new SOAPWriter(out, "UTF-8");
			w.envelope().body();
			if (m != null) {
				w.element(m.getNamespace(), m.getName() + "Response");
				m.getReturnType().serialize(new SerializationContext(lib, DefaultJsonFactory.instance, w), "result", result);
				w.end();
			}
			// These two ends close the body and the envelope; the end inside the if has already
			// closed the response element.
			w.end().end();
			return out.toByteArray();
		}
	}

	static CloseableHttpResponse response(byte[] body) {
		ByteArrayEntity entity = new ByteArrayEntity(body);
		// Every method except getEntity returns null, so the test holds only while the code under
		// test reads nothing but the entity.
		return (CloseableHttpResponse) Proxy.newProxyInstance(QuerySpecCMTest.class.getClassLoader(),
				new Class<?>[] { CloseableHttpResponse.class }, (p, method, args) -> "getEntity".equals(method.getName()) ? entity : null);
	}

	static HttpServletRequest request() {
		return (HttpServletRequest) Proxy.newProxyInstance(QuerySpecCMTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, method, args) -> {
					Class<?> rt = method.getReturnType();
					// A null for a primitive return type would fail on unboxing, so int and
					// boolean get 0 and false; empty enumerations end any header or parameter loop
					// at once.
					if (rt == int.class) return 0;
					if (rt == boolean.class) return false;
					if (rt == java.util.Enumeration.class) return Collections.emptyEnumeration();
					return null;
				});
	}

	@Test
	void withoutAGroupOnTheRequestTheSpecQueryIsRoutedToTheReportsDesignTimeGroup() throws Exception {
		FakeDispatcher dispatcher = new FakeDispatcher();
		// Apart from the servlet request proxy, only the dispatcher URL is given, so the request
		// carries no server group of its own.
		BusRequestContext context = new BusRequestContext(request(), null, null, null, "http://localhost:9300/bi/v1", null);
		// createBiBus is overridden so that every SOAP call goes to the fake; soapContext is a
		// field that QuerySpecCM makes visible to subclasses.
		QuerySpecCM querySpec = new QuerySpecCM(context) {
			@Override
			public BiBus createBiBus() {
				return new BiBus(dispatcher, soapContext, "http://localhost:9300/bi/v1");
			}
		};

		querySpec.getSpec("r1", new CacheEntry());

		// The second body must carry G1 from the first reply, because nothing on the request named
		// a group.
		assertEquals(2, dispatcher.requests.size(), "the content store query, then the report service query");
		assertTrue(dispatcher.requests.get(1).matches("(?s).*<routingServerGroup[^>]*>G1</routingServerGroup>.*"), dispatcher.requests.get(1));
	}
}
