package com.ibm.bi.admin.resources.status.json;

/**
 * Throw when json process error happened
 * 
 *
 */
public class JsonBridgeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The JSON text of the input at the time of failure. It is null only if the caller passes
	 * null.
	 */
	private String originalJson;

	/**
	 * constructor with original json string and exception message
	 * @param originalJson
	 * @param message
	 */
	public JsonBridgeException(String originalJson, String message) {
		super(message);
		this.originalJson = originalJson;
	}
	
	/**
	 * constructor with  original json string, exception message, and wrapped exception object
	 * @param originalJson
	 * @param message
	 * @param cause
	 */
	public JsonBridgeException(String originalJson, String message, Throwable cause) {
		super(message, cause);
		this.originalJson = originalJson;
	}

	/**
	 * return original json string
	 * @return json string
	 */
	public String getOriginalJson() {
		return originalJson;
	}

	/**
	 * set the original json string
	 * @param originalJson
	 */
	public void setOriginalJson(String originalJson) {
		this.originalJson = originalJson;
	}

}
