/*
 * Serves and stores cached content against a shared Guava cache. Reads look up the key built from
 * id and passport and answer with the bytes plus private Cache-Control and Expires headers derived
 * from the item's day count. Writes go through an Updater built per request: its with-methods
 * collect passport, base URL, TTL and body, then updateCache counts the item against the session
 * quota, reads the body under the size limit, stores it and returns 201 with a Location header,
 * mapping failures to 400, 413 or 429.
 */
package com.ibm.bi.content.echocache;

import com.google.common.cache.Cache;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EchoCacheResourceImpl {
	private static final Logger LOG = LoggerFactory.getLogger(EchoCacheResourceImpl.class);
	private final Cache<CacheKey, Content> cache;
	private final CacheKeyFactory keyFactory;
	private final long itemSizeLimit;
	private final PerSessionItemCounter sessionItemCounter;

	EchoCacheResourceImpl(Cache<CacheKey, Content> cache, CacheKeyFactory keyFactory, long sizeLimit,
			PerSessionItemCounter sessionItemCounter) {
		this.cache = cache;
		this.keyFactory = keyFactory;
		this.itemSizeLimit = sizeLimit;
		this.sessionItemCounter = sessionItemCounter;
	}

	public Response getCachedContent(String locationKey, String passportID) {
		Content content = cache.getIfPresent(keyFactory.makeExisting(locationKey, passportID));
		// A missing, expired or evicted item and one stored under another passport all look the
		// same here: 404.
		if (content == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.ok(content.getContent(), content.getMimeType()).cacheControl(makeCacheControl(content.getTtlDays())).expires(calcExpires(content.getTtlDays())).build();
	}

	Updater updater() {
		return new Updater(null);
	}

	Updater updater(String locationId) {
		return new Updater(locationId);
	}

	public class Updater {
		private String passport;
		private int ttlDays;
		private String baseUrl;
		private MediaType mediaType;
		private InputStream isContent;
		private final String existingId;

		Updater(String existingId) {
			this.existingId = existingId;
		}

		public Updater withPassport(String passport) {
			this.passport = passport;
			return this;
		}

		public Updater withTTL(int ttlDays) {
			this.ttlDays = ttlDays;
			return this;
		}

		public Updater withBaseUrl(String baseUrl) {
			this.baseUrl = baseUrl;
			return this;
		}

		public Updater withContent(MediaType mediaType, InputStream isContent) {
			this.mediaType = mediaType;
			this.isContent = isContent;
			return this;
		}

		private Response doUpdate() throws IOException {
			// The slot is claimed before the body is read, so an over-quota session is refused
			// with TooManyException without reading the stream; the catch below gives the slot
			// back if reading fails.
			sessionItemCounter.increment(passport);

			CacheKey key = existingId == null ? keyFactory.makeNew(passport)
					: keyFactory.makeExisting(existingId, passport);
			Content content;
			try {
				content = loadContent();
			} catch (IOException | RuntimeException e) {
				// nothing was cached, so release the slot counted above
				sessionItemCounter.decrement(passport);
				throw e;
			}

			// Replacing an existing key makes the cache's removal listener decrement the counter
			// for the old value, so repeated PUTs to one id keep that session's count at one.
			cache.put(key, content);

			return Response.status(Response.Status.CREATED)
					.header("location", makeLocation(baseUrl, key.getContentId()))
					.build();
		}

		public Response updateCache() {
			try {
				return doUpdate();
			} catch (IOException iox) {
				LOG.debug("exception while reading request content to be added cache", iox);
				throw new WebApplicationException(400);
			} catch (SizeLimitedInputStreamFilter.TooBigException tbx) {
				LOG.warn("rejected cache add because resource was too big.");
				throw new WebApplicationException(413);
			} catch (PerSessionItemCounter.TooManyException tmx) {
				LOG.warn("rejected cache add because this session has too many.");
				throw new WebApplicationException(429);
			}
		}

		private Content loadContent() throws IOException {
			byte[] content = IOUtils
					.toByteArray(new SizeLimitedInputStreamFilter(itemSizeLimit, isContent));
			return new Content(mediaType, content, ttlDays);
		}
	}

	CacheControl makeCacheControl(int ttlDays) {
		CacheControl cc = new CacheControl();
		cc.setMaxAge(calcMaxAge(ttlDays));
		cc.setPrivate(true);
		return cc;
	}

	int calcMaxAge(int ttlDays) {
		// For example, 180 days gives 180 × 86,400 = 15,552,000 seconds.
		return (int) TimeUnit.SECONDS.convert(ttlDays, TimeUnit.DAYS);
	}

	Date calcExpires(long ttlDays) {
		// Expires is midnight UTC of the local date ttlDays from today, so it can differ from now
		// plus max-age by up to about a day.
		LocalDate ld = LocalDate.now().plusDays(ttlDays);
		long ms_since_epoch = TimeUnit.MILLISECONDS.convert(ld.toEpochDay(), TimeUnit.DAYS);
		return new Date(ms_since_epoch);
	}

	private String makeLocation(String baseUrl, String resourceId) {
		return baseUrl + "/echo/" + resourceId;
	}

	public long getItemSizeLimit() {
		return itemSizeLimit;
	}
}
