/*
 * Resolves the signed-in user's store id from users/~/account, then reads that object's
 * searchPath. getSearchPath makes the two requests one after the other and returns null when the
 * second one has no data rows.
 */
package com.ibm.bi.platform.scheduling.rest;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.utils.BIService;
import com.ibm.bi.rest.RESTClient;

/**
 * Used to access information about the user account
 * (<code>users/~/account</code>).
 */
public class Account extends RESTBase {
   
   public Account(RESTClient client) {
      super(client);
   }
      
   public String getStoreId() throws ScheduleException {
      JsonObject content = getResource(BIService.getPath("users/~/account"));
      // The account's "id" is the object id that getSearchPath then looks up under objects.
      return content.getString("id");
   }

   public String getSearchPath() throws ScheduleException {

      String storeId = getStoreId();
      JsonObject result = getResource(BIService.getPath("objects", storeId) + "?fields=searchPath");
      JsonArray data = result.getArray("data");
      String searchPath;
      // Missing or empty data gives null rather than an exception, so callers must handle a null
      // search path.
      if (data == null || data.size() <= 0) {
         searchPath = null;
      }
      else {
         JsonObject json = data.getObject(0);
         searchPath = json.getString("searchPath");
      }
      return searchPath;
   }
}
