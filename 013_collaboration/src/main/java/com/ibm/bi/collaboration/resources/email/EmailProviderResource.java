/*
 * Serves the email provider endpoints. GET returns instance details from a template, filled with a
 * fixed email type and label plus the requested id. GET on .../me always reports ok. POST passes a
 * multipart request to an EmailServiceClient and returns its JSON result. That client is created
 * per request on the biBus set up during the base resource's initialize.
 */
package com.ibm.bi.collaboration.resources.email;

import static javax.ws.rs.core.Response.Status.OK;

import com.ibm.bi.collaboration.resources.BaseResource;
import com.ibm.bi.collaboration.resources.email.dls.DeliveryServiceClient;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.wink.common.model.multipart.InMultiPart;

@Path("/collaboration/providers/email")
@Api(value="/email", description = "Email operations")
public class EmailProviderResource extends BaseResource
{	
	private static final String INSTANCE_TEMPLATE = "/com/ibm/bi/collaboration/resources/email/email.provider.template.json";

	@GET
	@Path("{providerId}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Returns provider instance details.")
	public Response getEmailProvider(@ApiParam(name = "providerId", value = "provider instance ID", required = true) 
									 @PathParam("providerId") String providerId)
	{
		JsonObject context = getTemplateContext(providerId);
		JsonObject info = getJsonFromTemplate(INSTANCE_TEMPLATE, context);
		// If the template yields null, buildResponse leaves out the entity, so the reply is OK
		// with no body.
		return buildResponse(OK, info);
	}

	private JsonObject getTemplateContext(String providerId)
	{
		JsonObject context = new JsonObject();
		context.set("PROVIDER_TYPE", "email");
		context.set("PROVIDER_ID", providerId);
		context.set("PROVIDER_LABEL", "Email");
		return context;
	}

	@GET
	@Path("{providerId}/me")
	@Produces( MediaType.APPLICATION_JSON )
	@ApiOperation( value = "Tests email configuration." )
	public Response testEmailConfiguration(@ApiParam(name = "providerId", value = "provider instance ID", required = true) 
										@PathParam("providerId") String providerId)
	{
		// No configuration check is performed and providerId is unused; the reply is always {"ok":
		// true}.
		JsonObject info = new JsonObject();
		info.put("ok", true);
		return buildResponse(OK, info);
	}
	
	@POST
	@Path("{providerId}")
	@Consumes({"multipart/form-data","multipart/form-data; boundary=----Testing"}) // for multi-part request
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Sends an email with an optional image attachment.")
	public Response send(@ApiParam(name = "providerId", value = "provider instance ID", required = true) 
							@PathParam("providerId") String providerId,
						@ApiParam(value = "multipart email request", required = true) 
							InMultiPart emailRequest) throws Exception
	{
		EmailServiceClient emailServiceClient = getEmailServiceClient();

		// Exceptions thrown while sending are not caught here and propagate out of send.
		JsonObject jsonResponse = emailServiceClient.sendEmail( emailRequest );

		return buildResponse( OK, jsonResponse );
	}



	/**
	 * Package-private factory that creates a new DeliveryServiceClient for each call, using the
	 * biBus that initialize must already have built.
	 */
	EmailServiceClient getEmailServiceClient()
	{
		return new DeliveryServiceClient( biBus );
	}
}
