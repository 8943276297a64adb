/*
 * Stand-in for the dispatcher plug-in API (pogo): a bus command that failed (transport failure or SOAP fault).
 */
package com.norbevia.pogo.bibus;

public class CommandExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommandExecutionException(String message) {
		super(message);
	}

	public CommandExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
