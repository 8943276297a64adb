package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.Subscription;
import com.ibm.bi.platform.scheduling.utils.BIService;
import com.ibm.bi.rest.RESTClient;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for a Content Manager Subscriptions folder.
 *
 */
public class CMSubscriptionsFolder extends CMFolder {
    /**
     * Output is logged under the Subscription class's logger name.
     */
    private static final Logger logger = LoggerFactory.getLogger(Subscription.class);
    private final String parentId;

    /**
     * Instantiates a class for a Content Manager Subscriptions folder.
     * @param client REST Client
     * @throws IOException if CM system connection failed
     * @throws ScheduleException if system level error occurred
     */
    public CMSubscriptionsFolder(RESTClient client) throws IOException, ScheduleException {
    	super(client, true);
        // Resolved once with a REST call, so constructing this folder fails if ".my_folders"
        // cannot be read. Later lookups reuse the cached id.
        parentId = this.getParentId();
    }
    
    @Override
    public String getFolderId() throws ScheduleException{
        // The no-argument form never creates the folder.
        return getFolderId(false);    
    }
    
    /**
     * @param create true to create folder for subscription if it doesn't exist
     * @return String folder id of subscription folder
     * @throws ScheduleException if cannot find subscription folder and create is not set, or failed to create folder and not set "create" flag 
     */
    public String getFolderId(boolean create) throws ScheduleException{
        // Looks for a child named "Subscriptions" under the ".my_folders" node.
        return getFolderId(parentId, getFolderName(), create);
    }

    /**
     * Gets list of CM view reports in the Subscriptions folder.
     * @return list of view reports
     * @throws IOException if CM system connection failed
     * @throws ScheduleException if system level error occurred
     */
    public CMReportView[] getReportViews() throws IOException, ScheduleException {
        ArrayList<CMReportView> reportViews = new ArrayList<CMReportView>();

        // Get the Subscriptions folder Id
        String subscriptionsFolderId = getFolderId();

        // Is there a Subscriptions folder?
        if (subscriptionsFolderId != null) {
            logger.debug("#getReportViews: subscriptionsFolderId '" + subscriptionsFolderId + "'");
            
            // "base" fields are enough here, since only "type" is inspected.
            JsonObject result = getResource(BIService.getPath("objects", subscriptionsFolderId, "items") + "?fields=base");
          
            JsonArray data = result.getArray("data");
            if (data != null && data.size() > 0) {
                for(int i=0; i< data.size(); i++){
                    JsonObject json = data.getObject(i);
                    
                    String type = json.getString("type");
                    // An entry without "type" throws NullPointerException. Items of every other
                    // type are skipped.
                    if (type.equals("reportView")) {
                        reportViews.add(new CMReportView(getClient(), data.getObject(i)));
                    }
                }
            } 
        }

        // Returns an empty array, never null, when there is no folder or no report views.
        return reportViews.toArray(new CMReportView[reportViews.size()]);
    }
    
    /**
     * Gets the Id of the '.my_folders' node.
     * "/.my_folders" is the parent of our "/.my_folders/Subscriptions" folder.
     * @return String return parent ID of the .my_folders node
     * @throws IOException if CM system connection failed
     * @throws ScheduleException if system level error occurred
     */
    protected String getParentId() throws IOException, ScheduleException {
        // Get the contents of the '.my_folders' node
    	JsonObject contents = getResource(BIService.getPath("objects", ".my_folders"));
    	// Assumes "data" is present and holds at least one entry; otherwise this throws a runtime
    	// exception.
    	JsonArray data = contents.getArray("data");
    	JsonObject parent = data.getObject(0);
        String parentId = parent.getString("id");
        logger.debug("#getParentId: .my_folders id = " + parentId);
        return parentId;
    }

    /**
     * @return String the subscriptions folder name
     */
    protected String getFolderName() {
        return "Subscriptions";
    }

}
