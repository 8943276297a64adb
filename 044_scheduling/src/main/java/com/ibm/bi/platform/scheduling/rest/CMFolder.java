/*
 * Finds a child folder by name under a parent object and can create it when it is missing.
 * getFolderId lists the parent's items first and takes the id of the first item whose defaultName
 * matches. When nothing matches and create is true, it posts a new folder carrying the hidden flag
 * given at construction and reads the new id from the response's Location header. Subclasses
 * supply the no-argument getFolderId.
 */
package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.utils.BIService;
import com.ibm.bi.platform.scheduling.utils.SchedulingMessageKeys;
import com.ibm.bi.rest.RESTClient;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CMFolder extends CMBase {
   
   private static final Logger logger = LoggerFactory.getLogger(CMFolder.class);

   /**
    * Used only as the "hidden" property of folders this instance creates; it has no effect on
    * lookup.
    */
   private boolean hidden = false;
   
   public CMFolder(RESTClient client, boolean hidden) {
      super(client);
      this.hidden = hidden;
   }
   
   public abstract String	getFolderId() throws ScheduleException;
   
   public String getFolderId(String parentId, String name, boolean create) throws ScheduleException {

      logger.debug("#getFolderId: parentId = '{}', name = '{}', create = {}", parentId,name,create);
      String folderId;
      try {
         folderId = findChildFolderId(parentId, name);
     
      } catch (IOException e) {
         // The failure message names the target as parent[name], for example "p1[Reports]".
         throw new ScheduleException(SchedulingMessageKeys.object_not_found, e, parentId+"["+ name+"]");
      }
      // With create false, a missing folder yields null, so callers must check for it.
      if (folderId == null && create) {
         try {
            folderId = createFolder(parentId, name);	
         } catch (ScheduleException se) {
            // A ScheduleException passes through unchanged to keep its own key; any other
            // exception is wrapped as create_object_failed.
            throw se;
        } catch (Exception e) {
            throw new ScheduleException(SchedulingMessageKeys.create_object_failed, e, name);
         }
      }

      return folderId;
   }
   
   protected String findChildFolderId(String parentId, String childName) throws IOException, ScheduleException {
   
	  String folderId = null;
	  JsonObject contents = getResource(BIService.getPath("objects", parentId, "items") +
                                        "?fields=defaultName,id");
	  
      JsonArray array = contents.getArray("data");
      // search for matching name in folder in order received
   
      for (int i = 0; i < array.size(); ++i) {
          JsonObject item = array.getObject(i);
          // Matching is exact and case-sensitive, and items are checked in server order, so when
          // names repeat the first one wins.
          if (item.getString("defaultName").equals(childName)) {
              folderId = item.getString("id");
              logger.debug("found child {} >{}<",childName, folderId);
              break;
          }
      }
      logger.debug("#findChildFolderId: contents = {}, folderId = {}", contents,folderId);
      return folderId;
   }
   
   protected String createFolder(String parent, String name) throws IOException, ScheduleException {

      // Create a JSON object for the folder you want created
      JsonObject resource = new JsonObject();
      resource.put("type", "folder");
      resource.put("defaultName", name);
      resource.put("hidden",hidden);
 
      logger.debug("#createFolder: parent = {}, resource = {}", parent,resource);
      createResource(BIService.getPath("objects", parent, "items"), resource, "application/json");
      logger.debug("created folder >{}<", name);
      // The id comes from the Location header: the path segment after "objects", so
      // ".../objects/f9/items" gives "f9".
      return getIdFromPath(getHeader("location"));
   }

}
