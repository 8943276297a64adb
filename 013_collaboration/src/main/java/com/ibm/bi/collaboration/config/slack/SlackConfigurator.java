/*
 * Turns a Slack provider's REST payload into a stored specification and a separate credential, and
 * back. validate requires four string fields. toCMSpecification keeps everything except
 * clientSecret, and toCMCredentials wraps that secret alone. On read, addCredentialProperties
 * decodes the stored credential back into clientSecret, either as the real value or as a mask. A
 * client that sends the mask back unchanged is detected by findCredentialPlaceholders, and
 * replaceCredentialPlaceholders then restores the real secret before the payload is saved.
 */
package com.ibm.bi.collaboration.config.slack;

import com.ibm.bi.collaboration.config.ProviderConfigurator;
import com.ibm.bi.collaboration.utilities.CMCredentialParser;
import com.ibm.bi.collaboration.utilities.JsonPayloadUtils;
import com.ibm.bi.collaboration.utilities.TemplatesParser;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlackConfigurator implements ProviderConfigurator {

	private static final Logger LOGGER = LoggerFactory.getLogger(SlackConfigurator.class);

	private static final String CONFIG_METADATA_TEMPLATE = "/com/ibm/bi/collaboration/config/slack/slack.config.metadata.template.json";
	/**
	 * Mask shown to clients in place of the real secret; toCMCredentials treats it like a missing
	 * secret.
	 */
	private static final String CLIENT_SECRET_PLACEHOLDER = "***placeholder***";

	@Override
	public String getType() {
		return "slack";
	}

	@Override
	public JsonObject getMetadata() {
		String locale = null;
		JsonObject context = getMetadataContext(locale);
		return getTemplatesParser().generateJson(CONFIG_METADATA_TEMPLATE, context);
	}

	private JsonObject getMetadataContext(String locale) {
		JsonObject context = new JsonObject();
		context.set("PROVIDER_LABEL", "Slack");
		context.set("PROVIDER_TYPE", "slack");
		return context;
	}

	@Override
	public void validate(JsonObject restPayload) {
		// Each check passes true as the required flag and discards the returned value, so validate
		// depends on JsonPayloadUtils to reject a bad payload.
		JsonPayloadUtils.getString(restPayload, "name", true); // name is always required
		JsonPayloadUtils.getString(restPayload, "clientId", true);
		JsonPayloadUtils.getString(restPayload, "clientSecret", true);
		JsonPayloadUtils.getString(restPayload, "workspaceUrl", true);
	}

	@Override
	public String toCMSpecification(JsonObject restPayload) {
		JsonObject clone = new JsonObject(restPayload);
		clone.remove("clientSecret"); // the client secret is kept in the credentials, not the specification
		return clone.toString();
	}

	@Override
	public boolean hasCredentials() {
		// Callers may use the credential methods below; the Teams configurator returns false here
		// and throws from them.
		return true;
	}

	@Override
	public String toCMCredentials(JsonObject restPayload) {
		String clientSecret = restPayload.getString("clientSecret");

		// Null, empty and the mask all return null, so echoing the mask back produces no new
		// credential string.
		if (clientSecret == null ||	clientSecret.isEmpty() || clientSecret.equals(CLIENT_SECRET_PLACEHOLDER)) {
			return null;
		}

		// The secret is wrapped as-is, e.g. s3cret becomes <credential>s3cret</credential>.
		StringBuilder sb = new StringBuilder();
		sb.append("<credential>");
		sb.append(clientSecret);
		sb.append("</credential>");
		return sb.toString();
	}

	@Override
	public void addCredentialProperties(JsonObject providerConfiguration, JsonObject cmCredential, boolean maskCredentials) {
		// With no stored credential, providerConfiguration gets no clientSecret key at all.
		if (cmCredential == null) {
			return;
		}

		// The value under "credentials" is decoded back into the secret by CMCredentialParser.
		String encryptedCredential = cmCredential.getString("credentials");
		CMCredentialParser credentialParser = getCredentialParser();

		try {
			String clientSecret = credentialParser.parse(encryptedCredential);
			// With masking on, the caller sees only the mask, which findCredentialPlaceholders
			// recognises later.
			providerConfiguration.put("clientSecret", maskCredentials ? CLIENT_SECRET_PLACEHOLDER : clientSecret);
		}
		catch (Exception ex) {
			LOGGER.error("Failed to parse credentials", ex);
			// On failure clientSecret is set to empty and an error entry is appended to _errors,
			// creating the array only if absent so several errors can share it.
			providerConfiguration.put("clientSecret", "");			

			if (!providerConfiguration.containsKey("_errors")) {
				providerConfiguration.put("_errors", new JsonArray());
			}

			JsonArray errors = providerConfiguration.getArray("_errors");
			JsonObject err = new JsonObject();
			err.put("property", "clientSecret");
			err.put("code", "parse_cm_credential");
			err.put("message", ex.getMessage());
			errors.add(err);
		}
	}

	/**
	 * Returns a new parser per call; package-private so a same-package subclass can replace it.
	 */
	TemplatesParser getTemplatesParser() {
		return new TemplatesParser();
	}

	CMCredentialParser getCredentialParser() {
		return new CMCredentialParser();
	}

	@Override
	public boolean findCredentialPlaceholders(JsonObject restPayload) {
		String clientSecret = restPayload.getString("clientSecret");
		// Constant-first equals makes a missing clientSecret return false instead of throwing.
		return CLIENT_SECRET_PLACEHOLDER.equals(clientSecret);
	}

	@Override
	public void replaceCredentialPlaceholders(JsonObject restPayload, JsonObject cmCredential) {
		// Without a stored credential the mask stays in the payload.
		if (cmCredential == null) {
			return;
		}

		String encryptedCredential = cmCredential.getString("credentials");
		CMCredentialParser credentialParser = getCredentialParser();

		try {
			String clientSecret = credentialParser.parse(encryptedCredential);
			restPayload.put("clientSecret", clientSecret);
		}
		catch (Exception ex) {
			// Failures are only logged, leaving the mask in restPayload and giving the caller no
			// signal.
			LOGGER.error("Failed to parse credentials", ex);
		}
	}

}
