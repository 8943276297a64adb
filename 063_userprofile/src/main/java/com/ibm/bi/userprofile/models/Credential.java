/*
 * Wraps one username, password and cubePassword entry, held as JSON keys copied from the given
 * object, and renders it as a single XML credential element that Credentials joins into its own
 * output.
 */
package com.ibm.bi.userprofile.models;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.xml.XMLUtils;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import org.apache.commons.lang.StringUtils;

@ApiModel(value = "Credential", description = "a single credentials used for a datasource")
@SuppressWarnings("javadoc")
public class Credential extends JsonObject {
	private static final long serialVersionUID = 1L;

	public Credential(JsonObject e) {
		putAll(e);
	}

	@ApiModelProperty(required = true, value = "the username")
	public String getUsername() {
		return getString("username");
	}

	@ApiModelProperty(required = true, value = "the password")
	public String getPassword() {
		return getString("password");
	}

	@ApiModelProperty(required = true, value = "the cubePassword")
	public String getCubePassword() {
		return getString("cubePassword");
	}

	/*
	 * Write out the MQD credential in
	 * 
	 * <p>
	 * <credential>
	 * <password> ... </password>
	 * <cubePassword> ... </cubePassword>
	 * <username> ... </username>
	 * </credential>
	 * </p>
	 */
	public String getCMFormat() {
		StringBuilder sb = new StringBuilder();
		sb.append("<credential>");
		writeElement(sb, "password", getPassword());
		writeElement(sb, "cubePassword", getCubePassword());
		writeElement(sb, "username", getUsername());
		sb.append("</credential>");
		return sb.toString();
	}

	private void writeElement(StringBuilder builder, String name, String value) {
		// Blank or missing fields write no element, so a credential with only a username gives
		// <credential><username>…</username></credential>, and a fully blank one gives an empty
		// <credential></credential>.
		if (StringUtils.isBlank(value)) {
			return;
		}

		builder.append("<").append(name).append(">");
		// Escaping the value as element text keeps characters such as < or & in a password from
		// breaking the XML.
		builder.append(XMLUtils.escapeElementText(value));
		builder.append("</").append(name).append(">");
	}

}
