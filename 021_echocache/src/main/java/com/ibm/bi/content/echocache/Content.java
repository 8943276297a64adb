/*
 * Holds one cached body with its media type and the day count later used for its response cache
 * headers; the byte array is kept as given.
 */
package com.ibm.bi.content.echocache;

import javax.ws.rs.core.MediaType;

public class Content {
	private final MediaType mimeType;
	private final byte[] content;
	private final int ttlDays;

	public Content(MediaType mimeType, byte[] content, int ttlDays) {
		this.mimeType = mimeType;
		this.content = content;
		this.ttlDays = ttlDays;
	}

	public MediaType getMimeType() {
		return mimeType;
	}

	public byte[] getContent() {
		return content;
	}

	public int getTtlDays() {
		return ttlDays;
	}
}
