package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.utils.BIService;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;

import java.io.IOException;

public class CMReportView extends CMBase {
   
   public CMReportView(RESTClient client) {
      super(client);
   }
   
   public CMReportView(RESTClient client, String id) throws  ScheduleException {
      super(client);
      // Loads base and defaultName. Throws object_not_found when the lookup returns no data.
      initialize(id);
   }
   
   public CMReportView(RESTClient client, JsonObject json) throws IOException {
      super(client, json);
   }
   
   private void initialize(String id) throws ScheduleException {
      
      JsonObject result = getResource(BIService.getPath("objects", id) + "?fields=base,defaultName");
      JsonArray data = result.getArray("data");
      if (data != null && data.size() > 0) {
         json = data.getObject(0);
      }
      if (json == null) {
          throw new ScheduleException(SchedulingMessageKeys.object_not_found, id);
      }
   }
   /**
    * The number of names tried. For name "Sales" these are "Sales", then "Sales (1)" up to "Sales
    * (31)".
    */
   protected int MAX_ATTEMPT = 32; 

   /**
    * Given a report or reportView (an image from a report), create a minimum
    * reportView from it.
    * 
    * @param parent the folderId where the reportView is to be created.
    * @param reportOrViewId is the id of the report or reportView (image) to create the reportView.
    * @param name name of the object to create
    * @return The id of the created reportView
    * @throws ScheduleException
    */
   public String createReportView(String parent, String reportOrViewId, String name) throws ScheduleException {
      
      JsonObject resource = new  JsonObject();
      // Starts at 400 so that, if every attempt hits a duplicate name, the check below still
      // reports an error.
      int status = 400;
      resource.put("type", "reportView");
      resource.put("base", createBaseProperty(reportOrViewId));
      ScheduleException dupException = null;

      int i;
      
      // On a duplicate name, retry with a numbered suffix appended to the name.
      for (i = 0; i < MAX_ATTEMPT; ++i) {
         resource.put("defaultName", (i == 0 ? name : String.format("%s (%d)", name, i)));
       try {
          status = createResource(BIService.getPath("objects", parent, "items"), resource, "application/json");
       } catch (ScheduleException se) {
          // Only cmDuplicateName leads to a retry under the next suffix. Any other error is passed
          // on at once.
          String errorCode = (String) se.getProperty("errorCode");
          if (errorCode != null && errorCode.equals("cmDuplicateName")) {
             dupException = se;
             continue;
          } else {
             throw se;
          }
       }
       break;
      }
      // A status of 400 or above after duplicates gives subscription_max_exceeded. Without
      // duplicates it gives reportview_create_failed.
      if (status >= 400) {
         if (dupException != null) {
             throw new ScheduleException(SchedulingMessageKeys.subscription_max_exceeded, status,dupException);
         }
         throw new ScheduleException(SchedulingMessageKeys.reportview_create_failed, status);
      }
      // json now holds the request body that was sent. It has no "id" field; the id is returned
      // separately from the Location header.
      json = resource;
      return getIdFromPath(getHeader("location"));

   }
   
   /**
    * Uses the first entry of the "base" array. A missing array, an empty array or an entry without
    * an id throws base_report_deleted.
    */
   public String getBase() throws ScheduleException {
      
      CMBase base = null;
      if (json.containsKey("base")) {
         JsonArray arrBase = json.getArray("base");
         if (arrBase != null && arrBase.size() > 0) {
            JsonObject jsonBase = arrBase.getObject(0);
            if (jsonBase.containsKey("id")) {
               base = new CMBase(getClient(), jsonBase);
            }
         }
      }
      if (base == null) {
          throw new ScheduleException(SchedulingMessageKeys.base_report_deleted);
      }
      return base.getId();
   }

   public String getScheduleId(String id, String mediaType) throws ScheduleException {

      CMBase[] children;

      // Returns the id of the first schedule child. getChildren already throws when there is none.
      children = getChildren(id, "schedule", mediaType);
   
      if (children != null && children.length != 0) {
         return children[0].getId();
      }
      throw new ScheduleException(SchedulingMessageKeys.object_not_found, id);
   }
   
   /**
    * When the given object has a base of its own (a view), that base report is used instead.
    * Returns null when the lookup returns no data.
    */
   protected JsonArray createBaseProperty(String reportOrViewId) throws ScheduleException {
   
      JsonArray baseArray = null;

      JsonObject result = getResource(BIService.getPath("objects", reportOrViewId) + "?fields=base,searchPath", "application/json");
      JsonArray data = result.getArray("data");

      if (data != null && data.size() > 0) {
 
         JsonObject base = null;
         JsonObject reportOrView = data.getObject(0);

         //
         // Look for objects base.
         // If the data object is an image then use its base object.
         //
         baseArray = reportOrView.getArray("base");
         if (baseArray != null && baseArray.size() > 0) {
            reportOrView = baseArray.getObject(0);
         }
         // Build the base property referencing the report.
         baseArray = new JsonArray();
         base = new JsonObject();
         base.put("type", "report");
         base.put("searchPath", reportOrView.getString("searchPath"));
         // storeID takes the report's own id.
         base.put("storeID", reportOrView.getString("id"));
         baseArray.add(base);
      }
      return baseArray;
   }
}
