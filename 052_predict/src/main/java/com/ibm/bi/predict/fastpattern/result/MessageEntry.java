package com.ibm.bi.predict.fastpattern.result;

/**
 * A user facing message in two lengths, listed under the caption of a {@link CaptionedMessage}.
 */
public class MessageEntry {

	private final String shortMsg;
	private final String longMsg;

	/**
	 * @param shortMsg The short message
	 * @param longMsg More information to elaborate on the short message
	 */
	public MessageEntry(String shortMsg, String longMsg) {
		this.shortMsg = shortMsg;
		this.longMsg = longMsg;
	}

	/**
	 * @return the short message
	 */
	public String getShortMsg() {
		return shortMsg;
	}

	/**
	 * @return the long message
	 */
	public String getLongMsg() {
		return longMsg;
	}
}
