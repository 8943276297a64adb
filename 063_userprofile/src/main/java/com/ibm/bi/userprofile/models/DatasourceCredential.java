/*
 * Represents one data source sign-on as JSON. The constructor copies the names and id from a cm
 * object, works out "perm" from its parent's type and wraps its credentials string, and toCmObject
 * builds the outgoing object with the credentials rendered as XML. Equality and hash code use only
 * the data source and connection names, so two objects for the same connection with different ids
 * or credentials count as equal.
 */
package com.ibm.bi.userprofile.models;

import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiModelProperty;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@ApiModel(value = "DatasourceCredential", description = "A Database credential")
@SuppressWarnings("javadoc")
public class DatasourceCredential extends JsonObject {

	private static final long serialVersionUID = 1L;

	public DatasourceCredential() {
	}

	public DatasourceCredential(JsonObject cmObject) {
		transferStringProperty("dataSourceName", cmObject);
		transferStringProperty("dataSourceConnectionName", cmObject);

		transferStringProperty("id", cmObject);

		// Determine if this is permanent or not
		String type = cmObject.getArray("parent").getObject(0).getString("type");

		// account credentials are permanent, session credentials are not
		if ("account".equals(type)) {
			put("perm", true);
		} else if ("session".equals(type)) {
			put("perm", false);
		}

		if (cmObject.containsKey("credentials")) {
			// The credentials arrive as a string, so they always go through the encrypted path of
			// Credentials.
			put("credentials", new Credentials(cmObject.getString("credentials")));
		}
	}

	@ApiModelProperty(required = true, value = "the data source name")
	public String getDataSourceName() {
		return getString("dataSourceName");
	}

	@ApiModelProperty(required = true, value = "the data source connection name")
	public String getDataSourceConnectionName() {
		return getString("dataSourceConnectionName");
	}

	@ApiModelProperty(required = true, value = "The datasource credentials")
	public Credentials getCredentials() {
		if (getObject("credentials") == null) {
			return null;
		}
		// Whatever was stored is read back as a JsonObject and its keys are copied into a new
		// Credentials on each call.
		return new Credentials(getObject("credentials"));
	}

	@ApiModelProperty(required = true, value = "indicates if the credential is permanent or not")
	public boolean getPerm() {
		return getBoolean("perm");
	}

	@ApiModelProperty(required = false, value = "id")
	public String getId() {
		return getString("id");
	}

	/**
	 * Only keys present in the source are copied, and their values are copied as they are, whether
	 * or not they are strings.
	 */
	public void transferStringProperty(String property, JsonObject cmResponse) {
		if (cmResponse.containsKey(property)) {
			put(property, cmResponse.get(property));
		}
	}

	public JsonObject toCmObject() {
		String dataSourceName = getDataSourceName();
		String dataSourceConnectionName = getDataSourceConnectionName();
		Credentials credentials = getCredentials();

		// Default name is just a combination of the data source name and the connection name.
		String signonName = dataSourceName + dataSourceConnectionName;

		JsonObject cmObject = new JsonObject();

		cmObject.put("dataSourceName", dataSourceName);
		cmObject.put("dataSourceConnectionName", dataSourceConnectionName);
		cmObject.put("defaultName", signonName);
		cmObject.put("type", "dataSourceCredential");

		if (credentials != null) {
			// Credentials are sent as one XML string, not as a nested object.
			cmObject.put("credentials", credentials.getCMFormat());
		}
		return cmObject;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof DatasourceCredential)) {
			return false;
		}
		DatasourceCredential dsCredential = (DatasourceCredential) o;

		return new EqualsBuilder().append(getDataSourceName(), dsCredential.getDataSourceName())
				.append(getDataSourceConnectionName(), dsCredential.getDataSourceConnectionName()).isEquals();
	}

	@Override
	public int hashCode() {
		// Built from the same two names as equals, so equal objects get equal hash codes.
		return new HashCodeBuilder(17, 37).append(getDataSourceName()).append(getDataSourceConnectionName()).toHashCode();
	}

}
