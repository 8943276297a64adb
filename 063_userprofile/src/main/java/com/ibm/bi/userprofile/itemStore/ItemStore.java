/*
 * Contract for storing, fetching, listing and deleting JSON objects grouped by type and keyed by
 * an object id.
 */
package com.ibm.bi.userprofile.itemStore;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

public interface ItemStore {

    public String put(String type, String objectID, JsonObject object)
            throws Exception;

    public JsonObject get(String type, String objectID) throws Exception;

    public void delete(String type, String objectID) throws Exception;

    public JsonArray getAllObjectsOfType(String type) throws Exception;
}
