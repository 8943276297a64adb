/*
 * Shared request handling for the storage REST resources: it picks the backing store, stages
 * uploaded content in temp files for upload tasks, and streams fetched objects back as HTTP
 * responses. The injected connection and location are per-request data. getStore validates
 * whichever applies before choosing a store. Uploads flow from doUpload through saveContent into a
 * COSUploadTask, which either runs inline or is submitted to the task manager.
 */
package com.ibm.bi.cos.resources;

import com.ibm.bi.cos.COSMessageKeys;
import com.ibm.bi.cos.exceptions.COSException;
import com.ibm.bi.cos.model.COSObject;
import com.ibm.bi.cos.model.COSUploadResult;
import com.ibm.bi.cos.model.ca.CACOSConnection;
import com.ibm.bi.cos.model.ca.CACOSLocation;
import com.ibm.bi.cos.providers.CloudObjectStore;
import com.ibm.bi.cos.providers.box.BoxCloudObjectStore;
import com.ibm.bi.cos.providers.s3.S3CloudObjectStore;
import com.ibm.bi.cos.tasks.COSTaskManager;
import com.ibm.bi.cos.tasks.COSUploadTask;
import com.ibm.bi.cos.utils.TempFileHelper;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.websphere.jaxrs20.multipart.IAttachment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.CookieParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class COSBaseResource extends BIResource {

	private static final Logger LOGGER = LoggerFactory.getLogger(COSConnectionsResource.class);

	private static final String CONTENT_RANGE = "Content-Range";

	@Inject
	protected TempFileHelper tfh;
	@Inject
	protected COSTaskManager taskManager;
	@Inject
	@Named("S3")
	protected CloudObjectStore s3Store;
	@Inject
	@Named("BOX")
	protected CloudObjectStore boxStore;

	@Context
	protected HttpHeaders httpHeaders;
	@Inject
	protected CACOSConnection connection;
	@Inject
	protected CACOSLocation location;

	@CookieParam(value = "cam_passport")
	protected String camPassport;
	@HeaderParam(value = "x-ca-eventid")
	protected String eventID;

	public COSBaseResource() {
	}

	/**
	 * The id argument only labels the error message; the store is chosen from the connection type.
	 */
	protected CloudObjectStore getStore(String id) {

		CACOSConnection conn = getConnection();

		// A validation failure becomes a COSException: a WebApplicationException keeps its HTTP
		// status, and any other exception is reported as 400.
		try {
			if (conn == null) {
				location.validate();
			} else {
				conn.validate();
			}
		} catch (Exception e) {
			Message msg = COSMessageKeys.S3_ERROR.buildMessage("object", id);
			if (e instanceof WebApplicationException) {
				throw new COSException(((WebApplicationException) e).getResponse().getStatus(), e, msg);
			} else {
				throw new COSException(Response.Status.BAD_REQUEST.getStatusCode(), e, msg);
			}
		}

		// With no connection there is no type to switch on, so the S3 store is used.
		if (conn == null) {
			return s3Store;
		}

		// Only Box connections go to the Box store; every other type, including ones not listed,
		// uses S3.
		switch (conn.getCOSType()) {
		case Box:
			return boxStore;
		case AmazonS3:
		case IBMCloudStorageBasic:
		case IBMCloudStorageOAuth:
		case Other:
		default:
			return s3Store;
		}
	}

	/*
	 * When a location is set, its connection replaces the injected one.
	 */
	CACOSConnection getConnection() {
		// Because this writes the field, any later use of connection in the same request sees the
		// location's connection once getStore has run.
		if (location.getSelf() != null) {
			connection = location.getConnection();
		}
		return connection;
	}

	protected File saveContent(InputStream in, boolean compressed) throws IOException, CAMCryptoException {
		return tfh.save(in, compressed);
	}

	protected InputStream getContentStream(File file) throws CAMCryptoException, FileNotFoundException {
		return tfh.getFileInputStream(file.getName());
	}

	protected void delete(File file) {
		tfh.delete(file.getName());
	}

	protected boolean isFileEncrypted() {
		return tfh.isEncrypting();
	}

	/**
	 * Plain concatenation with no separator: prefix reports/ and file a.csv give reports/a.csv, so
	 * the prefix must carry its own trailing slash if one is wanted.
	 */
	protected String buildKey(String prefix, String fileName) {
		return new StringBuilder(prefix).append(fileName).toString();
	}

	String getHeader(MultivaluedMap<String, String> headers, String name) {
		return headers.getFirst(name);
	}

	protected String getFileName(MultivaluedMap<String, String> headers) {
		// An X-CA-Filename header wins and is URL-decoded; otherwise the name comes from
		// Content-Disposition, and a request with neither is rejected with 400.
		String filename = getHeader(headers, "X-CA-Filename");
		if (StringUtils.isNotBlank(filename)) {
			return HttpUtils.urlDecode(filename);
		}

		String disposition = getHeader(headers, HttpHeaders.CONTENT_DISPOSITION);
		if (disposition == null) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		// For attachment; filename="a.csv" this yields a.csv; if no filename= is present the
		// pattern does not match and the whole header value is returned.
		return disposition.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");
	}

	protected COSUploadResult doUpload(List<IAttachment> attachments) throws Exception {
		COSUploadResult upload = null;
		JsonObject payload = new JsonObject();
		for (IAttachment attachment : attachments) {

			MultivaluedMap<String, String> headers = attachment.getHeaders();
			String key = buildKey(location.getPrefix(), getFileName(headers));

			// XML attachments are uploaded before this call returns; every other content type is
			// queued as an asynchronous task.
			upload = doUpload(location, key, attachment.getDataHandler().getInputStream(), headers,
					!isDescriptor(headers.getFirst(HttpHeaders.CONTENT_TYPE)));

			payload.set(key, getStore(location.getID()).getLocationURL(location, key).toString());
		}
		// The returned result belongs to the last attachment, but its payload is replaced by a map
		// from every uploaded key to its store URL.
		upload.setPayload(payload);

		return upload;
	}

	private boolean isDescriptor(String contentType) {
		return StringUtils.equals(MediaType.APPLICATION_XML, contentType);
	}

	protected COSUploadResult doUpload(CACOSLocation location, String key, InputStream in,
			MultivaluedMap<String, String> headers, boolean async) throws Exception {
		// A gzip Content-Encoding header makes the temp-file helper treat the stream as
		// compressed.
		File file = saveContent(in, StringUtils.equals("gzip", getHeader(headers, HttpHeaders.CONTENT_ENCODING)));
		COSUploadResult upload = null;

		COSUploadTask task = taskManager.newTask(httpServletRequest, location, key, file, headers, eventID, camPassport);

		// An asynchronous upload returns at once with bucket, key and URL; the synchronous path
		// runs the task on this thread and returns the task's own result.
		if (async) {
			taskManager.submit(task);
			upload = new COSUploadResult(location.getBucket(), key);
			upload.setPayload(
					new JsonObject().set(key, getStore(location.getID()).getLocationURL(location, key).toString()));
		} else {
			upload = task.call();
		}
		return upload;
	}

	COSBaseResource(S3CloudObjectStore s3Store, BoxCloudObjectStore boxStore) {
		this.s3Store = s3Store;
		this.boxStore = boxStore;
	}

	protected Response.ResponseBuilder buildGETResponder(final COSObject object, HttpHeaders headers) {

		// A null object is answered with 304 Not Modified, echoing the request's If-None-Match
		// value as the ETag.
		if (object == null) {
			return Response.notModified().tag(headers.getHeaderString(HttpHeaders.IF_NONE_MATCH));
		}

		return addMetadata(object.getMetadata()).entity(new StreamingOutput() {

			@Override
			public void write(OutputStream output) throws IOException, WebApplicationException {

				// The content stream is opened only when the response body is written, and
				// try-with-resources closes it afterwards.
				try (InputStream in = object.getObjectContent()) {
					IOUtils.copy(in, output);
				}
			}
		});
	}

	private Response.ResponseBuilder addMetadata(Map<String, Object> objectMetadata) {

		Response.ResponseBuilder builder;

		// A Content-Range entry means only part of the object was returned, so the status is 206
		// instead of 200.
		if (objectMetadata.containsKey(CONTENT_RANGE)) {
			builder = Response.status(Response.Status.PARTIAL_CONTENT);
		} else { // the default.
			builder = Response.ok();
		}

		handleRawMetadata(builder, objectMetadata);

		return builder;
	}

	@SuppressWarnings("boxing")
	private void handleRawMetadata(Response.ResponseBuilder builder, Map<String, Object> rawMetadata) {
		LOGGER.debug("response httpHeaders: {}", rawMetadata);

		// Every metadata entry, whatever its name, is copied to the response as a header.
		rawMetadata.forEach((k, v) -> {
			builder.header(k, v);
		});
	}

	void setLocation(CACOSLocation location) {
		this.location = location;
	}

	void setConnection(CACOSConnection connection) {
		this.connection = connection;
	}

	MultivaluedMap<String, String> getRequestHeaders() {
		return httpHeaders.getRequestHeaders();
	}

}
