/*
 * Configures the Microsoft Teams provider, which keeps no credentials. The whole REST payload
 * becomes the specification, validation requires only namespaceId, and hasCredentials returns
 * false. All four credential methods throw a WebApplicationException carrying a 500 response with
 * the body "not supported", so callers must check hasCredentials first. Metadata comes from the
 * Teams template, filled with the label and the type "msteams".
 */
package com.ibm.bi.collaboration.config.teams;

import com.ibm.bi.collaboration.config.ProviderConfigurator;
import com.ibm.bi.collaboration.utilities.JsonPayloadUtils;
import com.ibm.bi.collaboration.utilities.TemplatesParser;
import com.ibm.bi.json.JsonObject;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class TeamsConfigurator implements ProviderConfigurator {

	private static final String CONFIG_METADATA_TEMPLATE = "/com/ibm/bi/collaboration/config/teams/teams.config.metadata.template.json";

	@Override
	public String getType() {
		return "msteams";
	}

	@Override
	public JsonObject getMetadata() {
		String locale = null;
		JsonObject context = getMetadataContext(locale);
		return getTemplatesParser().generateJson(CONFIG_METADATA_TEMPLATE, context);
	}

	private JsonObject getMetadataContext(String locale) {
		JsonObject context = new JsonObject();
		context.set("PROVIDER_LABEL", "Microsoft Teams");
		context.set("PROVIDER_TYPE", "msteams");
		return context;
	}

	@Override
	public void validate(JsonObject restPayload) {
		JsonPayloadUtils.getString(restPayload, "namespaceId", true); // namespaceId is always required
	}

	@Override
	public String toCMSpecification(JsonObject restPayload) {
		// Stored verbatim; no field is split off because this provider has no credential.
		return restPayload.toString();
	}

	@Override
	public boolean hasCredentials() {
		// Callers that honour false never reach the throwing methods below.
		return false;
	}

	/**
	 * CollaborationExceptionMapper returns this exception's own response, so the client receives
	 * the 500 with "not supported" as the body.
	 */
	@Override
	public String toCMCredentials(JsonObject restPayload) {
		// this provider has no credentials
		throw new WebApplicationException(
				Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("not supported").build());
	}

	@Override
	public void addCredentialProperties(JsonObject providerConfiguration, JsonObject cmCredential, boolean maskCredentials) {
		// this provider has no credentials
		throw new WebApplicationException(
				Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("not supported").build());
	}

	/**
	 * Creates a new parser for each metadata request; package-private so a same-package subclass
	 * can replace it.
	 */
	TemplatesParser getTemplatesParser() {
		return new TemplatesParser();
	}

	@Override
	public boolean findCredentialPlaceholders(JsonObject restPayload) {
		// this provider has no credentials
		throw new WebApplicationException(
				Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("not supported").build());
	}

	@Override
	public void replaceCredentialPlaceholders(JsonObject restPayload, JsonObject cmCredential) {
		// this provider has no credentials
		throw new WebApplicationException(
				Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("not supported").build());
	}

}
