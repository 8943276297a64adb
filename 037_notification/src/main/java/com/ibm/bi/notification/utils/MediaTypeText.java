package com.ibm.bi.notification.utils;

/**
 * A text together with the content type it is written in, e.g. the additional data of a notification.
 */
public class MediaTypeText {

	private final String text;
	private final String contentType;

	public MediaTypeText(String text, String contentType) {
		this.text = text;
		this.contentType = contentType;
	}

	public String getText() {
		return text;
	}

	public String getContentType() {
		return contentType;
	}
}
