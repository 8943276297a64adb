/*
 * Tests three parts of the S3 provider with no store or HTTP server behind them.
 * S3Factory.getDefaultEndPointUrl must choose an endpoint by connection type.
 * S3CloudObjectStore.buildGetObjectRequest must turn a Range header into the request's byte range.
 * wrapException, followed by COSExceptionMapper, must turn store failures into responses.
 */
package com.ibm.bi.cos.providers.s3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.bi.cos.exceptions.COSExceptionMapper;
import com.ibm.bi.cos.exceptions.WebExceptionMapper;
import com.ibm.bi.cos.model.ca.CACOSConnection;
import com.ibm.bi.cos.model.ca.CACOSLocation;
import com.ibm.bi.json.JsonObject;
import com.ibm.cloud.objectstorage.services.s3.model.AmazonS3Exception;

import java.lang.reflect.Proxy;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * How a client finds its endpoint, how a GET's headers become the object request, and which status a store failure
 * is answered with.
 */
class S3CloudObjectStoreTest {

	/**
	 * Only connectionType and endpointUrl are set, and endpointUrl may be null.
	 */
	private static CACOSConnection connection(String type, String endpointUrl) {
		CACOSConnection connection = new CACOSConnection();
		connection.setSelf(new JsonObject().set("connectionType", type).set("endpointUrl", endpointUrl));
		return connection;
	}

	/** Request headers with only a Range header. */
	private static HttpHeaders headers(String range) {
		// The proxy answers getHeaderString("Range") with the given value and every other call
		// with null; a method with a primitive return type would throw on that null, so only
		// object-returning methods may be called on it.
		return (HttpHeaders) Proxy.newProxyInstance(HttpHeaders.class.getClassLoader(), new Class<?>[] { HttpHeaders.class },
				(proxy, method, args) -> "getHeaderString".equals(method.getName()) && "Range".equals(args[0]) ? range : null);
	}

	@Test
	void ibmConnectionsUseTheEndpointPatternOthersTheirOwnEndpoint() {
		// The factory is built with null, which the endpoint lookups below accept.
		S3Factory factory = new S3Factory(null);
		// IBM types build s3.<region>.cloud-object-storage.appdomain.cloud, using us when no
		// region is given and ignoring any endpointUrl. Other answers its endpointUrl as it is and
		// ignores the region.
		assertEquals("s3.us.cloud-object-storage.appdomain.cloud",
				factory.getDefaultEndPointUrl(connection("IBMCloudStorageBasic", null), null));
		assertEquals("s3.eu-de.cloud-object-storage.appdomain.cloud",
				factory.getDefaultEndPointUrl(connection("IBMCloudStorageOAuth", "http://ignored"), "eu-de"));
		assertEquals("http://store:9000", factory.getDefaultEndPointUrl(connection("Other", "http://store:9000"), "eu-de"));
	}

	@Test
	void rangeHeaderGivesInclusiveBoundsAndAMalformedOneIsIgnored() {
		S3CloudObjectStore store = new S3CloudObjectStore();
		// "bytes=100-199" gives the bounds {100, 199}, both inclusive, while the open-ended
		// "bytes=100-" leaves the range null.
		assertArrayEquals(new long[] { 100, 199 }, store.buildGetObjectRequest("b", "k", headers("bytes=100-199")).getRange());
		assertNull(store.buildGetObjectRequest("b", "k", headers("bytes=100-")).getRange());
	}

	@Test
	void badRequestsAnswer400AndStoreErrorsTheirOwnStatus() {
		S3CloudObjectStore store = new S3CloudObjectStore();
		CACOSLocation location = new CACOSLocation();
		// The message names the location by this defaultName, Reports.
		location.setSelf(new JsonObject().set("id", "l1").set("defaultName", "Reports"));
		COSExceptionMapper mapper = new COSExceptionMapper();

		// An IllegalArgumentException, here one from enum parsing, becomes 400 with error
		// COS-ERR-0002.
		Response bad = mapper.toResponse(store.wrapException(location, new IllegalArgumentException("Cannot create enum from x value!")));
		assertEquals(400, bad.getStatus());
		assertEquals("COS-ERR-0002", ((JsonObject) bad.getEntity()).getString("error"));
		assertEquals("The cloud object storage request for the location Reports failed.", ((JsonObject) bad.getEntity()).getString("message"));

		// An AmazonS3Exception keeps its own status, 404 here, while another exception, even with
		// a null location, becomes 500.
		assertEquals(404, mapper.toResponse(store.wrapException(location, new AmazonS3Exception("no key", 404, "NoSuchKey"))).getStatus());
		assertEquals(500, mapper.toResponse(store.wrapException(null, new IllegalStateException("broken"))).getStatus());
		// a status that is none of the standard ones is kept
		assertEquals(422, new WebExceptionMapper().toResponse(new WebApplicationException(422)).getStatus());
	}
}
