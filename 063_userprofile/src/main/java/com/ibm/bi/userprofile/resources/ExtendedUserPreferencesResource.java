/*
 * Reads and updates a user's own preference items under "user_preferences". GET gathers every
 * stored item of that type from the item store and appends the user preferences object as the last
 * element. If those preferences come back empty, it first rebuilds them from a content manager
 * query of "~" plus the context's preferences and anonymous flag. PUT hands the JSON body to
 * CMItemStoreUpdater, which updates the item with ID "data" using the current items of the type.
 * The production constructor builds a UserPreferencesSoapContext and a CMItemStore on it; the
 * package constructor injects both.
 */
package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.shared.UserPreferences;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.userprofile.itemStore.CMItemStore;
import com.ibm.bi.userprofile.itemStore.Item;
import com.ibm.bi.userprofile.itemStore.ItemStore;
import com.ibm.bi.userprofile.utilities.CMItemStoreUpdater;
import com.ibm.bi.userprofile.utilities.UserPreferencesSoapContext;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiModel;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@ApiModel(description = "This resource class provides APIs which allow users set and get users' specific preferences. \n"
        + " Different from API \"/users/~/preferences\" this settings is user's individual preferences. Similar to rmus data, \n"
        + " administrator shall not make any changes on this user data.")
@Api(value = "/user_preferences", description = "user preferences")
@Path(value = "user_preferences")
public class ExtendedUserPreferencesResource extends BaseResource
{
    /**
     * Item ID that PUT always targets, so each user has one updatable record for this type.
     */
    static final String DEFAULT_ITEM_ID = "data";
    static final String USER_PREFERENCES = "user_preferences";
    /**
     * Holds the same context as the base field, typed as UserPreferencesSoapContext so its
     * preference and anonymous accessors can be called without a cast.
     */
    private UserPreferencesSoapContext context;
    private final ItemStore itemStore;

    public ExtendedUserPreferencesResource(@Context HttpServletRequest servletRequest) throws Exception
    {
        super(servletRequest, new UserPreferencesSoapContext(servletRequest));
        // The context must be assigned before the CMItemStore is built on the next line, since the
        // store is created from this field.
        this.context = (UserPreferencesSoapContext) super.context;
        this.itemStore = new CMItemStore(context);
    }

    /**
     * Package-private constructor for injection; it also sets uriInfo, which the production path
     * does not set here.
     */
    ExtendedUserPreferencesResource(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
            UriInfo uriInfo, BiBus bus, UserPreferencesSoapContext context, ItemStore itemStore) throws Exception
    {
        super(servletRequest, servletResponse, bus, context);
        this.uriInfo = uriInfo;
        this.context = context;
        this.itemStore = itemStore;
    }

    @GET
    @ApiOperation(value = "Get preferences", notes = "get user's preferences. The response contains user's default preferences, user~preferences and user's specific settings")
    @Produces("application/json")
    public Response getPreferences() throws Exception
    {
        UserPreferences preferences = getUserPreferences();
        // Only empty preferences trigger the fallback. The first object of the "~" query, with the
        // base class's PREFERENCES_PROPERTIES, is combined with the context's preferences.
        if (preferences.isEmpty())
        {
            JsonObject results = ((JsonArray) getContentManager().query("~", Arrays.asList(PREFERENCES_PROPERTIES),
                    null, null)).getObject(0);
            preferences = setUserPreferences(results, context.getUserPreferences(), context.isAnonymous());
        }

        JsonArray resultObjects = itemStore.getAllObjectsOfType(USER_PREFERENCES);
        // A null from the store is treated as no items, so the preferences are still returned. For
        // example, two stored items produce a three-element array with the preferences last.
        if (resultObjects == null)
        {
            resultObjects = new JsonArray();
        }
        resultObjects.addItem(preferences);

        // The body is the array's JSON string, not the array object itself.
        return Response.ok().entity(resultObjects.toString()).build();
    }

    @PUT
    @ApiOperation(value = "Update Preferences", notes = "add, delete or modify user's preferences."
            + "<ul><li>For example, put this json document to add a new propery \"portal.dockedtoolbar\" if it does not exist <pre>    { \"portal.dockedtoolbar\": true }</pre></li>"
            + "<li> To modify the a property only the to-be modified property is required</li>"
            + "<li> To delete a particular property set value to null. For example, put this json document to remove a propery"
            + "<pre>    {\"portal.dockedtoolbar\": null}</pre></li></ul>"
            + "Add/delete/Modify operations can be in one call. If the perperty is not find it will be added. If the value is null it will be removed. Otherwise the value will be replaced with new vlaue.")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updatePreferences(
            @ApiParam(value = "preferences", required = true) final JsonObject preferences) throws Exception
    {
        CMItemStoreUpdater itemStoreUpdater = new CMItemStoreUpdater(context);
        // The current items of the type are passed in so the updater works against what is already
        // stored, with "data" as the item ID to update.
        Item item = itemStoreUpdater.updateItem(USER_PREFERENCES, preferences, itemStore, DEFAULT_ITEM_ID,
                itemStore.getAllObjectsOfType(USER_PREFERENCES));
        return context.saveState(Response.ok()).entity(item).build();
    }

}
