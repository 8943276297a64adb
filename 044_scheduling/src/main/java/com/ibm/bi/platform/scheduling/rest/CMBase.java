package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.schedules.ScheduleInfo;
import com.ibm.bi.platform.scheduling.utils.BIService;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;

import java.util.ArrayList;

/**
 * Wraps the JSON of one content-store object. When built with only a client, json stays null until
 * a subclass sets it.
 */
public class CMBase extends RESTBase {
   
   protected JsonObject json;
   protected CMSchedule reportSchedule = null;

   public CMBase(RESTClient client) {
      super(client);
   }
   
   public CMBase(RESTClient client, JsonObject json) {
      super(client);
      this.json = json;
   }

   /**
    * Create a BI object.
    * 
    * @param parent identifies the parent object
    * @param resource the value to be created is a JsonObject that is expected to 
    * contain 'type','defaultName','hidden',... You must make sure that the name is 
    * not a duplicate of any name already in this folder and that the data is 
    * complete and consistent or the operation will fail.
    * @param mediaType of object being created.
    * @return id is the newly created object.
    * @throws ScheduleException
    */
   public String create(String parent, JsonObject resource, String mediaType) throws ScheduleException {
      
      createResource(BIService.getPath("objects", parent, "items"), resource, mediaType);
      // The new object's id comes from the Location header, read straight after createResource so
      // it belongs to this response.
      return getIdFromPath(getClient().getHeader("location"));
   }
   
   /**
    * Delete a BI object.
    * 
    * @param id of object to delete.
    * @param mediaType of object to delete.
    * @return status
    * @throws ScheduleException
    */
   public int delete(String id, String mediaType) throws ScheduleException {
      int status;

      // recursive=true asks for the object to be deleted together with its children.
      String uri = BIService.getPath("objects", id) + "?recursive=true";
      status = deleteResource(uri, mediaType);
      return status;
   }
   
   
   /**
    * A null type accepts every child; otherwise only exact type matches are kept. No match throws
    * object_not_found rather than returning an empty array.
    */
   public CMBase[] getChildren(String id, String type, String mediaType) throws ScheduleException {
   
      RESTClient client = getClient();
      ArrayList<CMBase> children = new ArrayList<CMBase>();
      JsonObject json;

      JsonObject result = getResource(BIService.getPath("objects", id, "items"), "application/json");
      JsonArray data = result.getArray("data");
      if (data != null && data.size() > 0) {
         for (int i = 0; i < data.size(); ++i) {
            json = data.getObject(i);
            String objType = json.getString("type");
            if (type == null  ||  objType != null  &&  objType.equals(type)) {
               children.add(new CMBase(client, data.getObject(i)));
            }
         }
      }

      if (children.size() == 0) {
          throw new ScheduleException(SchedulingMessageKeys.object_not_found, id);
      }
      return children.toArray(new CMBase[children.size()]);
   }
   
   public String getId() {
      return json.getString("id");
   }
   
   public String getDefaultName() {
      return json.getString("defaultName");
   }

   public String getType() {
      return json.getString("type");
   }
   
   public JsonObject getJson() {
      return json;
   }
   
   public CMSchedule getSchedule(String mediaType) throws ScheduleException {
      
      // The first schedule child found is cached. If there is none, the result stays null and a
      // later call repeats the request.
      if (reportSchedule == null) {
      
         JsonObject result = getResource(BIService.getPath("objects", getId(), "items") + 
                                         String.format("?fields=%s", CMSchedule.getFields()), "application/json"); 
         JsonArray children = result.getArray("data");
         for (int i=0; i<children.size(); i++) {
            JsonObject child = children.getObject(i);
            if (child.getString("type").equals("schedule")) {
               // scheduleType must name a SCHEDULE_TYPE constant, or valueOf throws
               // IllegalArgumentException.
               ScheduleInfo.SCHEDULE_TYPE scheduleType = ScheduleInfo.SCHEDULE_TYPE.valueOf(child.getString("scheduleType"));
               reportSchedule = CMScheduleFactory.create(scheduleType, getClient(), child);
               break;
            }
         }
      }
      return reportSchedule;
   }
   
   public String getSearchPath(String reportId) throws ScheduleException {
      
      JsonObject result = getResource(BIService.getPath("objects", reportId) + "?fields=searchPath", "application/json");
      JsonArray array = result.getArray("data");
      // Assumes the response holds at least one data entry.
      return array.getObject(0).getString("searchPath");
   }

   protected String getIdFromPath(String path) {
      
      // Splits on '/' or '?' and returns the segment after "objects", so ".../objects/abc?x" gives
      // "abc". Returns null when there is no "objects" segment.
      String[] parts = path.split("/|\\?");
      for (int i=0; i<parts.length; i++) {
         if (parts[i].equals("objects")) {
            return parts[i+1];
         }
      }
      return null;
   }
}
