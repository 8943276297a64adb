/*
 * Returns the current user's capabilities list, together with the request URL, as JSON. It first
 * tries the signed userCapabilitiesEx cookie sent with the request and accepts it only if its
 * signature checks against the passport ID. Otherwise it strips that cookie from the SOAP context,
 * makes a noop Content Manager call, and reads the capabilities from the Set-Cookie that the call
 * returns. Without a passport it answers with an empty list.
 */
package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.CAMCookie;
import com.ibm.bi.userprofile.utilities.UserCapabilitiesCookie;
import com.ibm.bi.userprofile.utilities.UserCapabilitiesSoapContext;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.net.HttpCookie;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Api(value = "/users/~/capabilities", description = "capabilities")
@Path("/users/~/capabilities")
public class UserCapabilitiesResource extends BaseResource {

    private static final String CAPABILITIES_COOKIE = "userCapabilitiesEx";
    private static final String CAM_PASSPORT_COOKIE = "cam_passport";

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(UserCapabilitiesResource.class);

    public UserCapabilitiesResource(@Context HttpServletRequest servletRequest) throws Exception {
        // queryCapabilitiesFromCM casts context to UserCapabilitiesSoapContext, so the context
        // must be created as that type here.
        super(servletRequest, new UserCapabilitiesSoapContext(servletRequest));
    }

    UserCapabilitiesResource(HttpServletRequest servletRequest, UriInfo uriInfo) throws Exception {
        this(servletRequest);
        // Sets uriInfo, which buildLocationString reads.
        this.uriInfo = uriInfo;
    }

    /**
     * To retrieve the current user's capabilities
     */
    @GET
    @ApiOperation("Get capabilities")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCapabilities() throws Exception{
        String cam_passport = getCamPassport();
        // A missing passport gives an empty capabilities array with a normal response, not an
        // error.
        if (cam_passport == null){
            LOGGER.warn("\"" + CAM_PASSPORT_COOKIE + "\" cookie is not found");
            return buildResponse(new JsonArray());
        }

        JsonArray capabilities = buildCapabilitiesFromRequestCookie(cam_passport);
        // A null here means the request cookie's signature did not validate against this passport.
        if (capabilities == null){
            capabilities = queryCapabilitiesFromCM();
        }
        return buildResponse(capabilities);
    }

    private Response buildResponse(JsonArray capabilities) {
        JsonObject result = new JsonObject()
                .set("userCapabilities", capabilities)
                .set("url", buildLocationString());
        // The result is wrapped by the base class's cacheable GET builder, then the SOAP context's
        // state is applied before building.
        return context.saveState(cacheableGetResponse(result)).build();
    }

    private JsonArray queryCapabilitiesFromCM() throws Exception {
        // The stale cookie is removed first, so the Set-Cookie read below can only come from this
        // noop call.
        removeCapabilitiesCookies();
        // The noop's own result is unused; what is read afterwards is the Set-Cookie it produces.
        bus.contentManager.noop();

        String cookieStr = ((UserCapabilitiesSoapContext)context).getSetCookie(CAPABILITIES_COOKIE);
        if (cookieStr == null){
            LOGGER.trace("Failed to acquire capabilities from Content Manager");
        }
        UserCapabilitiesCookie cookie = new UserCapabilitiesCookie(cookieStr);
        return cookie.getCapabilities();
    }

    private void removeCapabilitiesCookies() {
        List<HttpCookie> cookies = context.getCookies();
        // Matches the name case-insensitively and removes every copy.
        cookies.removeIf(cookie -> cookie.getName().equalsIgnoreCase(CAPABILITIES_COOKIE));
        context.setCookies(cookies);
    }

    private String buildLocationString() {
        return buildBaseURL() + "/" + uriInfo.getPath();
    }

    private JsonArray buildCapabilitiesFromRequestCookie(String passport) {
        String cookieStr = getCookie(CAPABILITIES_COOKIE);
        UserCapabilitiesCookie cookie = new UserCapabilitiesCookie(cookieStr);
        // Checking against the passport ID means a cookie signed for another session is not
        // accepted, and the capabilities are fetched again.
        if (cookie.isSignatureValid(passport)){
            return cookie.getCapabilities();
        } else {
            LOGGER.trace("Unable to decode capabilities cookie. Cookie value: "+cookie);
            return null;
        }
    }

    private String getCamPassport() {
        return CAMCookie.createCookie(getCookie(CAM_PASSPORT_COOKIE)).getPassportID();
    }

    private String getCookie(String name) {
        // Returns the first cookie whose name matches case-insensitively, or null when the request
        // has no cookies.
        Cookie[] cookies = httpServletRequest.getCookies();
        if (cookies == null || cookies.length == 0){
            return null;
        }
        for (Cookie cc : cookies){
            if (cc.getName().equalsIgnoreCase(name)){
                return cc.getValue();
            }
        }
        return null;
    }
}
