/*
 * Holds a data source's credentials in one of two forms: a plain array of credential entries under
 * "value", or one encrypted string under "encryptedValue". A String passed to the constructor is
 * run through CAMCredentialParser and stored as the encrypted form; any other argument must be a
 * JsonObject whose keys are copied. getCMFormat renders either form as credential XML, preferring
 * the encrypted one whenever it is not blank.
 */
package com.ibm.bi.userprofile.models;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.userprofile.utilities.CAMCredentialParser;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import org.apache.commons.lang.StringUtils;

@ApiModel(value = "Credentials", description = "credentials used for a datasource")
@SuppressWarnings("javadoc")
public class Credentials extends JsonObject {

	private static final long serialVersionUID = 1L;

	public Credentials(Object e) {
		if (e instanceof String) {
			String encryptedValue = CAMCredentialParser.getEncryptedCredential((String) e);
			setEncryptedValue(encryptedValue);
		} else {
			// Any argument that isn't a String is cast, so passing another type throws
			// ClassCastException.
			putAll((JsonObject) e);
		}
	}

	@ApiModelProperty(required = false, value = "the credential array")
	public Credential[] getValue() {

		// A missing key gives null rather than an empty array.
		if (!containsKey("value")) {
			return null;
		}
		// convert to strongly typed array
		JsonArray array = getArray("value");
		// Each array element is wrapped in a new Credential that copies its keys.
		Credential[] creds = new Credential[array.size()];
		for (int i = 0; i < array.size(); i++) {
			creds[i] = new Credential(array.getObject(i));
		}
		return creds;
	}

	@ApiModelProperty(required = false, value = "the credential array in encrypted form")
	public String getEncryptedValue() {
		return getString("encryptedValue");
	}

	public void setEncryptedValue(String encryptedValue) {
		put("encryptedValue", encryptedValue);
	}

	/*
	 * Write out the MQD credentials in
	 * 
	 * <p>
	 * <credential>
	 * <password> ... </password>
	 * <cubePassword> ... </cubePassword>
	 * <username> ... </username>
	 * </credential>
	 * </p>
	 * 
	 * @return String containing the proper credential xml
	 */
	public String getCMFormat() {

		if (isEncrypted()) {
			// When both forms are present, the plain array is ignored.
			return wrapEncryptedCredentials(getEncryptedValue());
		}

		StringBuilder sb = new StringBuilder();

		// Plain entries are concatenated: two entries give two consecutive <credential> elements
		// with no enclosing element, and no "value" array gives an empty string.
		JsonArray values = getArray("value");
		if (values != null) {
			values.forEach(o -> {
				sb.append(new Credential((JsonObject) o).getCMFormat());
			});
		}

		return sb.toString();
	}

	private boolean isEncrypted() {
		return StringUtils.isNotBlank(getEncryptedValue());
	}

	private String wrapEncryptedCredentials(String credentials) {
		return new StringBuilder("<credential>").append("<encryptedValue>").append(credentials).append("</encryptedValue>")
				.append("</credential>").toString();
	}

}
