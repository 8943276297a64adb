/*
 * Runs upload tasks on a container-managed executor and gives them storage back ends,
 * temporary-file access and a SOAP context carrying a cloned passport. newTask builds a task whose
 * context holds a clone obtained through a trusted REST client. submit queues the task and
 * attaches a callback that either writes the event history or only logs failures. Clones are
 * cached per original passport for up to 30 idle minutes and at most 1000 entries, and each clone
 * is logged out when its entry leaves the cache. init must run before submit, since it creates the
 * listening executor.
 */
package com.ibm.bi.cos.tasks;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.ibm.bi.cos.model.COSUploadResult;
import com.ibm.bi.cos.model.ca.CACOSLocation;
import com.ibm.bi.cos.providers.CloudObjectStore;
import com.ibm.bi.cos.utils.TempFileHelper;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.services.SoapContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.concurrent.ManagedExecutorService;
import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class COSTaskManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(COSTaskManager.class);
	private static final String COOKIE = "cookie";
    private RESTClientFactory restClientFactory = RESTClientFactory.getInstance();

    @Inject
    private TempFileHelper tfh;

    @Inject @Named("S3") 
    private CloudObjectStore s3Store;
    
    @Inject @Named("BOX") 
    private CloudObjectStore boxStore;
	
    @Resource(lookup = "concurrent/biExecSvc")
    protected ManagedExecutorService execSvc;
	
    private ListeningExecutorService les;
    
    @PostConstruct
    public void init() {
    	// Wraps the injected executor so submit returns futures that accept callbacks.
    	les = MoreExecutors.listeningDecorator(execSvc);
    }
	
    /**
     * Cloned passports keyed by the original passport; a cloned passport is invalidated when it is removed.
     */
    private final LoadingCache<String, String> passportCache =
            CacheBuilder.newBuilder()
                    .maximumSize(1000)
                    // expire after 30 minutes of no access...
                    .expireAfterAccess(30, TimeUnit.MINUTES)
                    // invalidate when it is removed
                    .removalListener(new RemovalListener<String, String>() {
						@Override
						public void onRemoval(RemovalNotification<String, String> notification) {
							// Runs on size eviction (over 1000 entries), after 30 idle minutes and
							// on explicit invalidation. When cloning failed, the cached value is
							// the original passport, which is left logged in.
							if (!notification.getValue().equals(notification.getKey()))
								invalidatePassport(notification.getValue());							
						}
					}).build(new CacheLoader<String, String>() {
						@Override
						public String load(String passport) throws Exception {
							return clonePassport(passport);
						}
					});

    /**
     * Logs out the given passport.
     *  
     * @param passport - opaque passport
     */
    void invalidatePassport(String passport) {
    	// DELETE /bi/v1/login with the passport cookie
    	try (RESTClient client = getRESTClient()) {
			client.setPassportCookie(passport);
			client.deleteResource("/bi/v1/login", MediaType.APPLICATION_JSON);
	    	LOGGER.debug("invalidated passport");
		} catch (IOException e) {
			LOGGER.warn("failed to invalidate passport");
		}
    }
    
    /**
     * Clones the passport through a trusted client.
     * If clone fails, we just return the passed-in CAM passport.
     * 
     * @param passport - opaque passport
     * @return passport - cloned, or the passed-in one if cloning fails
     */
    String clonePassport(String passport) {
    	try (RESTClient client = getRESTClient()) {
    		client.setPassportCookie(passport);
    		client.makeTrusted("COS-SERVICE");
			// Sends the caller's passport as a cookie and reads the clone from the cam_passport
			// field of the JSON response; any exception here falls to the catch, which returns the
			// original passport unchanged.
			String cloned =  client.getResource("/bi/v1/clone_passport", MediaType.APPLICATION_JSON).getString("cam_passport");
	    	LOGGER.debug("cloned passport");
	    	return cloned;
    	} catch (Exception e) {
			LOGGER.error("error cloning passport", e);
			return passport;
    	}
    }
    
    RESTClient getRESTClient() {
        return restClientFactory.getClient(new RESTClientConfig("COS-SERVICE"));
	}

	public void submit(COSUploadTask task) {
		// A null task, which newTask returns when building fails, is refused here.
		if (task == null)
			throw new RejectedExecutionException("cannot execute task");
		ListenableFuture<COSUploadResult> uploadResult = les.submit(task);
		// Without an event id only a failure-logging callback is attached.
		if (task.getEventId() != null) {
			// The updater's constructor writes the start history step at once, while the task may
			// already be running; with directExecutor the callback runs on the thread that
			// completes the future, or on this thread if it is already done.
			Futures.addCallback(uploadResult, new COSHistoryUpdator(task, task.getBiBus()), MoreExecutors.directExecutor());
		} else {
			Futures.addCallback(uploadResult, new FutureCallback<COSUploadResult>() {
				@Override
				public void onSuccess(COSUploadResult result) {
				}

				@Override
				public void onFailure(Throwable t) {
					LOGGER.error("upload failed", t);
				}
			}, MoreExecutors.directExecutor());
		}
	}
	
	public COSUploadTask newTask(HttpServletRequest httpServletRequest, CACOSLocation location, 
		String key, File file, MultivaluedMap<String, String> headers, String eventID,
		String passport ) {
		try {
			return COSUploadTask.COSUploadTaskBuilder.uploadTask()
					  .withLocation(location)
					  .withBucket(location.getBucket())
					  .withKey(key)
					  .withFile(file)
					  .withHeaders(headers)
					  .withEventID(eventID)
					  .withSoapContext(getSoapContext(httpServletRequest, passport))
					  .withTaskManager(this)
					  .build();
		} catch (Exception e) {
			// Errors, including a missing manager, location, file or key, are logged and yield
			// null instead of being thrown.
			LOGGER.error("failed to create task", e);
		}
		return null;
	}
	
    SoapContext getSoapContext(HttpServletRequest request, String passport) {
		return new SoapContext(new HttpServletRequestWrapper(request) {
			// Set once when the wrapper is built, so the clone is fetched inside getSoapContext
			// and every later cookie read returns the same value.
			String clonedPassport = getClonedPassport(passport);
			@Override
			public Cookie[] getCookies() {
				// Only the passport cookie is exposed; other cookies of the original request are
				// not returned.
				return new Cookie[] {new Cookie("cam_passport", clonedPassport)};
			}

			@Override
			public String getHeader(String name) {
				return StringUtils.equalsIgnoreCase(COOKIE, name) 
					? "cam_passport=" + clonedPassport 
					: super.getHeader(name);
			}

			@Override
			public Enumeration<String> getHeaders(String name) {
				// Returns the single synthesized cookie header, e.g. "cam_passport=<clone>", so
				// the cookie header has exactly one value.
				return StringUtils.equalsIgnoreCase(COOKIE, name) 
						? Collections.enumeration(Arrays.asList(getHeader(name))) 
						: super.getHeaders(name);
			}
		});
	}

    public String getClonedPassport(String passport) {
		String cloned = passportCache.getUnchecked(passport);
		// A value equal to the key means cloning failed, and removing that entry lets the next
		// call try again; the removal listener skips logout because value and key match. The
		// two-argument remove leaves the entry alone if it was replaced meanwhile.
		if (cloned.equals(passport))
			passportCache.asMap().remove(passport, cloned);
		return cloned;
	}
	
	public boolean isEncrypting() {
		return tfh.isEncrypting();
	}

	public CloudObjectStore getStore(CACOSLocation location) {
        // Box locations use boxStore, the five listed S3-style types use s3Store, and any other
        // type gives null.
        switch (location.getConnection().getCOSType()) {
        case IBMCloudStorageBasic: 
        case IBMCloudStorageOAuth: 
        case AmazonS3: 
        case Other:
        case Unknown:
        	return s3Store;
        case Box:
        	return boxStore;
		default: 
			return null;
		}	
	}

	public void delete(String fileName) {
		tfh.delete(fileName);
	}

	public InputStream getFileInputStream(String fileName)
			throws CAMCryptoException, FileNotFoundException {
		return tfh.getFileInputStream(fileName);
	}

}
