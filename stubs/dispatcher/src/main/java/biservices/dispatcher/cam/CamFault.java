/*
 * Stand-in for the dispatcher's sign-in: a request without a valid passport or with wrong credentials, answered as
 * a SOAP fault whose detail is a bus:CAMException (camAuthUserRecoverable: sign in again).
 */
package biservices.dispatcher.cam;

public class CamFault extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorCodeString;

	public CamFault(String errorCodeString, String message) {
		super(message);
		this.errorCodeString = errorCodeString;
	}

	public String getErrorCodeString() {
		return errorCodeString;
	}
}
