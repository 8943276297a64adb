/*
 * Serves a Slack provider description by filling a JSON template from the provider configuration.
 * The path id may carry a workspace URL after its first dot. When it does, that URL replaces the
 * configured one and the template also gets a workspace label. A comma in the workspace URL marks
 * multiple workspaces, in which case the workspace id is left out of the template context.
 */
package com.ibm.bi.collaboration.resources.slack;

import com.ibm.bi.collaboration.model.SlackConfig;
import com.ibm.bi.collaboration.resources.BaseResource;
import com.ibm.bi.collaboration.utilities.Utils;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/collaboration/providers/slack")
@Produces(MediaType.APPLICATION_JSON)
@Api(value = "/slack", description = "Operations about Slack")
public class SlackProviderResource extends BaseResource {
  private static final String TEMPLATE ="/com/ibm/bi/collaboration/resources/slack/slack.provider.template.json";

  /**
   * Returns a Slack provider.
   * 
   * @param providerId Provider id, optionally followed by a dot and the workspace url. Without it the workspace url
   *        is taken from the provider configuration
   * @return slack provider
   */
  @GET
  @Path("{providerId}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Returns a Slack provider.")
  public Response getSlackProvider(
      @ApiParam(name = "providerId", value = "provider ID", required = true) 
      @PathParam("providerId") String providerId) {

    // The limit of 2 splits at the first dot only, so "p1.team.example" gives ["p1",
    // "team.example"], while "p1" gives one token.
    String[] tokens = providerId.split("\\.", 2);
    JsonObject providerConfig = getProviderConfig(tokens[0]);
    boolean flat = tokens.length == 2;
    if (flat) {
        // Overrides the configured workspace URL before SlackConfig reads it.
        providerConfig.set("workspaceUrl", tokens[1]);
    }
    SlackConfig slackConfig = new SlackConfig(providerConfig);
    JsonObject ctx = getTemplateContext(slackConfig, flat);
    JsonObject info = getJsonFromTemplate(TEMPLATE, ctx);

    return buildResponse(Response.Status.OK, info);
  }
  
  private JsonObject getTemplateContext(SlackConfig slackConfig, boolean flat) {
    JsonObject spec =  new  JsonObject();

    // The name and workspace label are escaped because they are inserted into JSON text; type and
    // id are set as they stand.
    spec.set("PROVIDER_LABEL", Utils.escape4Json(slackConfig.getName()));
    spec.set("PROVIDER_TYPE", slackConfig.getType());
    spec.set("PROVIDER_ID", slackConfig.getId());

    if (flat) {
      spec.put("WORKSPACE_LABEL", Utils.escape4Json(slackConfig.getWorkspaceUrl()));
    }

    // "a,b" gives false, so SINGLE_WORKSPACE is false and WORKSPACE_ID is not set.
    boolean singleWorkspace = !slackConfig.getWorkspaceUrl().contains(",");
    spec.set("SINGLE_WORKSPACE", singleWorkspace);
    if (singleWorkspace) {
      spec.set("WORKSPACE_ID", slackConfig.getWorkspaceId());
    }

    return spec;
  }


}
