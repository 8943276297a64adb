/*
 * Stand-in for the Content Manager of the dispatcher: a request it refuses, answered as a SOAP fault whose
 * bus:exception carries the error code and message (messages of system failures start with CM-SYS-).
 */
package biservices.dispatcher.cm;

public class CmFault extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public CmFault(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
