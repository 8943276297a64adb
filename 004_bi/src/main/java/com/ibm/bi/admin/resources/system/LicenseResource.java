/*
 * Serves the product license mode over GET and PUT, stored in the Admin.licenseStatus
 * configuration property. If a read finds the property empty and cmplst.txt has a CM_version line,
 * it falls back to the mode implied by the iso-swid files. That mode is then written back through
 * the configuration REST service. A PUT validates the new mode and writes it the same way.
 */
package com.ibm.bi.admin.resources.system;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/license")
@ICapabilitiesFilter(capabilities = "canUseAdministrationPortal")
@Api(value = "/License service", description = "Admin license service actions")
public class LicenseResource extends BaseResource
{
    private static final Logger logger = LoggerFactory.getLogger(LicenseResource.class);

    public LicenseResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest)
            throws Exception
    {
        super(servletRequest, jaxrsRequest);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get license status.",
            notes = "Get current license status")
    public Response getCurrentStatus() throws Exception
    {
        logger.debug("getCurrentStatus entered.");
        String result = getCurrentModeFromProperty();
        // An empty value appears only when the property holds an empty string, because
        // getLicenseStatusProperty supplies non-production when the property is unset.
        if (result.equals(LicenseUtils.LICENSE_MODE_EMPTY))
        {
            // The lock is on this resource object, so only calls sharing this instance are
            // serialised around the file read and the write-back.
            synchronized (this)
            {
                if (result.equals(LicenseUtils.LICENSE_MODE_EMPTY) && LicenseUtils.isCMInstalled())
                {
                    logger.debug("load license status from file.");
                    // This can itself return empty when iso-swid is missing or empty, and that
                    // empty value is then stored.
                    result = LicenseUtils.getLicenseStatusFromLocalFile();
                    logger.debug("license status is " + result);
                    setCurrentModeToProperty(result);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.put("status", result);
        return Response.ok(o).build();
    }

    protected void setCurrentModeToProperty(String mode) throws Exception
    {
        logger.debug("setCurrentModeToProperty -  " + mode);
        // The client is built from the current servlet request and is closed by try-with-resources
        // on every path.
        try (RESTClient client = RESTClientFactory.getInstance().getClient(this.httpServletRequest))
        {
            JsonObject resource = new JsonObject();
            resource.put(LicenseUtils.LICENSE_STATUS_PROPERTY_NAME, mode);
            int status = client.updateResource("/bi/v1/configuration/keys/global",
                    MediaType.APPLICATION_JSON, resource);
            // Any 4xx or 5xx reply, such as 403, becomes an AdminException carrying that status.
            // Lower codes count as success.
            if (status >= Status.BAD_REQUEST.getStatusCode())
            {
                throw new AdminException(Status.fromStatusCode(status));
            }
        }
        catch (IOException e)
        {
            throw new AdminException(e);
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Switch license status.",
            notes = "Switch to another valid license status")
    public Response switchProductionStatus(@ApiParam(value = "a valid licence status", required = true) JsonObject status)
            throws Exception
    {
        logger.debug("switchProductionMode entered, status = " + status.toString());
        String mode = status.getString("status");
        // Validation ignores case, but the mode is stored as sent, so "PRODUCTION" is saved in
        // upper case. This endpoint does not touch the iso-swid files.
        LicenseUtils.validateInputStatus(mode);
        setCurrentModeToProperty(mode);
        return Response.ok(true).build();
    }

    protected String getCurrentModeFromProperty() {
        return LicenseUtils.getLicenseStatusProperty().get();
    }
}
