/*
 * Stand-in for the dispatcher plug-in API (pogo): failure of a handler.
 */
package com.norbevia.pogo.pdk;

public class PogoException extends Exception {

	private static final long serialVersionUID = 1L;

	public PogoException(String message, Throwable cause) {
		super(message, cause);
	}
}
