/*
 * Uploads one temporary file to a cloud object store location as a Callable run on the task
 * manager's executor. The builder gathers location, key, file, headers, event id and SOAP context,
 * and the constructor checks the required ones and derives a BiBus from the context. call restores
 * the logging context of the creating thread and runs doUpload, which picks the store from the
 * manager and streams either the file or its decrypted content. The temporary file is deleted
 * afterwards in every case. The result carries the event id and bus for history updates and the
 * store's public URL for the key.
 */
package com.ibm.bi.cos.tasks;

import com.ibm.bi.cos.model.COSUploadResult;
import com.ibm.bi.cos.model.ca.CACOSLocation;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class COSUploadTask implements Callable<COSUploadResult> {

	private static final Logger LOGGER = LoggerFactory.getLogger(COSUploadTask.class);

	protected COSTaskManager mgr;
	protected CACOSLocation location;
	protected String eventID;
	protected File file;
	protected String key;
	protected String bucket;
	protected MultivaluedMap<String, String> headers;
	protected final SoapContext context;
	protected BiBus bus;
	/**
	 * Copy of the MDC taken on the thread that built the task, null if it had none; call installs
	 * it on the executor thread so log lines keep the request's context.
	 */
	protected Map<String, String> mdcMap;
	
	public static class COSUploadTaskBuilder {
		protected CACOSLocation location;
		protected SoapContext context;
		protected COSTaskManager mgr;
		protected String eventID;
		protected File file;
		protected String key;
		protected String bucket;
		protected MultivaluedMap<String, String> headers;

		public static COSUploadTaskBuilder uploadTask() {
			return new COSUploadTaskBuilder();
		}
		
		public COSUploadTaskBuilder withLocation(CACOSLocation location) {
			this.location = location;
			return this;
		}
		
		public COSUploadTaskBuilder withSoapContext(SoapContext context) {
			this.context = context;
			return this;
		}
		
		public COSUploadTaskBuilder withTaskManager(COSTaskManager mgr) {
			this.mgr = mgr;
			return this;
		}
		
		public COSUploadTaskBuilder withEventID(String eventID) {
			this.eventID = eventID;
			return this;
		}
		
		public COSUploadTaskBuilder withFile(File file) {
			this.file = file;
			return this;
		}
		
		public COSUploadTaskBuilder withKey(String key) {
			this.key = key;
			return this;
		}
		
		public COSUploadTaskBuilder withBucket(String bucket) {
			this.bucket = bucket;
			return this;
		}
		
		public COSUploadTaskBuilder withHeaders(MultivaluedMap<String, String> headers) {
			this.headers = headers;
			return this;
		}
		
		public COSUploadTask build() throws Exception {
			return new COSUploadTask(this);
		}

	}

	/**
	 * Manager, location, file and key are required; context, event id, bucket and headers may be
	 * null.
	 */
	public COSUploadTask(COSUploadTaskBuilder builder)
			throws Exception {
		if (builder.mgr == null)
			throw new NullPointerException("taskManager required");
		if (builder.location == null)
			throw new NullPointerException("location required");
		if (builder.file == null)
			throw new NullPointerException("file required");
		if (builder.key == null)
			throw new NullPointerException("key required");

		this.location = CACOSLocation.fromLocation(builder.location);			
		this.context = builder.context;
		this.mgr = builder.mgr;
		this.eventID = builder.eventID;
		this.file = builder.file;
		this.key = builder.key;
		this.bucket = builder.bucket;
		this.headers = builder.headers;
		// The bus is built from the SOAP context, which carries the cloned passport when the task
		// comes from COSTaskManager.newTask.
		this.bus = new BiBus(context, "/");
		this.mdcMap = MDC.getCopyOfContextMap();
	}
	
	/**
	 * Skips the required-field checks and MDC capture and always uses the literal event id
	 * "eventID", so the history callback is attached for such a task.
	 */
	COSUploadTask(COSTaskManager mgr, CACOSLocation location,
			File file, String bucket, String key,
			SoapContext context, BiBus bus)
			throws Exception {
		this.location = location;
		this.mgr = mgr;
		this.file = file;
		this.bucket = bucket;
		this.key = key;
		this.context = context;
		this.bus = bus;
		this.eventID = "eventID";
	}
	
	COSUploadTask(SoapContext context, BiBus bus){
		this.context = context;
		this.bus = bus;
		this.eventID = "eventID";
	}

	public BiBus getBiBus() {
		return bus;
	}

	public String getEventId() {
		return eventID;
	}

	public String getKey() {
		return key;
	}
	
	/**
     * Uploads {@link #file} to {@link #location} via {@link #mgr}
     */
	@Override
	public COSUploadResult call() throws Exception {
		if (mdcMap != null) {
			LOGGER.debug("setting mdcMap: {}", mdcMap);
			MDC.setContextMap(mdcMap);
		}
		
		long start = System.currentTimeMillis();
		LOGGER.trace("starting upload of {}...", key);
		try {
			return doUpload();
		} finally  {
			// delete the temporary file
			mgr.delete(file.getName());
			LOGGER.trace("upload of {} complete: {}", key, 
					System.currentTimeMillis()-start + "ms");
		}
	}

	protected COSUploadResult doUpload() throws Exception {
		COSUploadResult upload = null;
		
		if (mgr.isEncrypting()) {
	    	LOGGER.debug("must decrypt file before upload :-(");
	    	// When temp files are encrypted, the store reads decrypted content from a stream
	    	// instead of the raw file.
	    	upload = mgr.getStore(location).put(location, key, mgr.getFileInputStream(file.getName()), headers);
	    } else  {
	    	// put the file to the cloud storage
	    	upload = mgr.getStore(location).put(location, key, file, headers);
	    }
		
		// if eventid is defined, set the response's event ID so 
	    // the History can be updated.
		if (StringUtils.isNotBlank(eventID)) {
			upload.setEventID(eventID);
	        upload.setBiBus(bus);
		}
		
		// set the public url on the result...
		upload.setPublicUrl(mgr.getStore(location).getLocationURL(location, key).toString());
		return upload;
	}
}
