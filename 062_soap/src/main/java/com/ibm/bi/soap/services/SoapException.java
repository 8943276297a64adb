package com.ibm.bi.soap.services;

import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.io.IOUtils;

/**
 * Exception for Soap errors
 */
public class SoapException extends Exception {
	private static final long serialVersionUID = 3747992778905099350L;
	private String errorCode;
	/**
	 * Holds either the JsonObject given to the constructor or a String read from a stream. Being
	 * transient, it is null after Java deserialization, and getMessage then returns an empty
	 * string.
	 */
	private transient Object errorDetails;
	private int httpStatusCode;

	/**
	 * Create SOAP exception; the errorCode comes from faultcode;
	 * the errorDetail is the detailed fault information typically in the detail element.
	 *
	 * @param httpStatusCode the HTTP status code
	 * @param errorCode faultcode including any namespace prefix (not translated to URI)
	 * @param errorDetail fault detail, either a JsonObject representing the detail element's subelements or an InputStream
	 * @throws IllegalArgumentException if errorDetail is not of the described type, or if either errorCode or errorDetail is null
	 */
	public SoapException(int httpStatusCode, String errorCode, Object errorDetail) {
		super();
		// Both null checks run before validateAndSetDetail, so a null detail is reported as a null
		// argument rather than as an unsupported detail class.
		if ( (errorCode == null) || (errorDetail == null) ) {
			throw new IllegalArgumentException("errorCode and errorDetail parameters must not be null");
		}
		validateAndSetDetail(errorDetail);
		this.httpStatusCode = httpStatusCode;
		this.errorCode = errorCode;
	}
	
	/**
	 * Allow overriding of the HTTP status code
	 * @param httpStatusCode
	 */
	public void setStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}
	
	/**
	 * Return the HTTP status code
	 * @return httpStatusCode
	 */
	public int getStatusCode() {
		return httpStatusCode;
	}
	
	/**
	 * Test whether the errorDetail is supported and use to initialize
	 */
	private void validateAndSetDetail(Object errorDetail) {
		if(errorDetail instanceof JsonObject) {
			this.errorDetails = errorDetail;
		} else if (errorDetail instanceof InputStream) {
			Writer buffer = new StringWriter();
			try {
				IOUtils.copy((InputStream)errorDetail, buffer, "UTF-8");
				this.errorDetails = buffer.toString();
			} catch (IOException e) {
				this.errorDetails = "";
			}
		} else {
			throw new IllegalArgumentException("Unsupported detail class");
		}
	}
	
	/**
	 * Return the fault code
	 * @return errorCode
	 */
	public String getErrorCode() {
		return this.errorCode;
	}
	
	/**
	 * Return the fault detail
	 * @return errorDetails
	 */
	public Object getErrorDetails() {
		return this.errorDetails;
	}
	
	/**
	 * Return the error message if possible
	 * @return message
	 */
	@Override
	public String getMessage() {
		StringWriter sw = new StringWriter();
		// A JsonObject detail is rendered as JSON text, and a String detail is returned as it is.
		if(this.errorDetails instanceof JsonObject){
			try {
				writeMessage(sw, (JsonObject) this.errorDetails);
			} catch (IOException e) {
				// writing to a StringWriter is not expected to fail; return what was written
			}
		} else if (this.errorDetails instanceof String){
			sw.write((String) this.errorDetails);
		}
		return sw.toString();
	}
	
	/**
	 * Write the JSON object out as a String
	 * @param out The writer to write on to
	 * @param obj The JsonObject to be written
	 * @throws IOException
	 */
	private static void writeMessage(Writer out, JsonObject obj) throws IOException {
		JsonWriter w = new JsonWriter(DefaultJsonFactory.instance, true);
		w.write(out, obj);
	}
}
