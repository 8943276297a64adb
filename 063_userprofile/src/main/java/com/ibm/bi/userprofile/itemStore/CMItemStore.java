/*
 * Stores JSON items of one type as a single array held in a CM object, read and written through
 * CMItemStoreUpdater. Every operation loads the whole array for the type. Writes edit it in memory
 * with the private helpers and then save the whole array back. Put and delete repeat the full
 * load, edit and save cycle when a SoapException is judged retryable by CMUpdateUtilities. Items
 * are matched by their "id" string field, and array entries that are not JSON objects are skipped.
 */
package com.ibm.bi.userprofile.itemStore;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.CommonsException;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.soap.services.SoapException;
import com.ibm.bi.userprofile.exceptions.ObjectNotFoundException;
import com.ibm.bi.userprofile.utilities.CMItemStoreUpdater;
import com.ibm.bi.userprofile.utilities.CMUpdateUtilities;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMItemStore
        implements ItemStore {
    
    /**
     * Total number of attempts for put and delete, counting the first one; the two loops count
     * differently, but both allow ten.
     */
    private final int MAX_RETRY = 10;

    private final CMItemStoreUpdater cmItemStoreUpdater;

    private static final Logger LOGGER = LoggerFactory.getLogger(CMItemStore.class);

    public CMItemStore(SoapContext context) throws Exception {
        this(new CMItemStoreUpdater(context));
    }

    public CMItemStore(CMItemStoreUpdater itemStoreUpdater) {
        this.cmItemStoreUpdater = itemStoreUpdater;
    }

    @Override
    public String put(String type, String objectID, JsonObject object) throws Exception {
        // Each attempt reloads the items, so a retry edits fresh data rather than the copy that
        // failed to save. With retry starting at 1, a retryable failure on attempt 10 is rethrown,
        // so at most ten attempts run.
        int retry = 1;
        while (retry <= MAX_RETRY) {
            try {
                LOGGER.trace("Loading {} from CM Item Store.", type);
                CMItems items = cmItemStoreUpdater.loadItemsFromCM(type);
    
                LOGGER.trace("Adding or Updating item {} for type: {}.", objectID, type);
                addOrUpdateItem(items, objectID, object);
    
                LOGGER.trace("Saving {} to CM Item Store.", type);
                JsonObject response = cmItemStoreUpdater.saveItemsToCM(type, items);
                LOGGER.debug("CM Response: {}", response);
                break;
            } catch(SoapException e) {
                // Non-retryable SOAP errors propagate at once; other exception types are not
                // caught and get no retry.
                if(!CMUpdateUtilities.isRetryableException(e) || retry >= MAX_RETRY) {
                    throw e;
                }
                LOGGER.debug("Cm update failed,  retrying. Retry={} e={}", retry, e.toString());
                retry++;
            }
        }
        return objectID;
    }

    @Override
    public JsonObject get(String type, String objectID) throws IOException, CommonsException {
        LOGGER.trace("Loading {} from CM Item Store.", type);
        // The items are loaded fresh on each call; findItem throws ObjectNotFoundException when no
        // entry has this id.
        CMItems items = cmItemStoreUpdater.loadItemsFromCM(type);

        return findItem(items, objectID);
    }

    @Override
    public JsonArray getAllObjectsOfType(String type)
            throws IOException {
        LOGGER.trace("Loading {} from CM Item Store.", type);
        CMItems items = cmItemStoreUpdater.loadItemsFromCM(type);

        // Returns every entry as parsed, including any that are not JSON objects.
        return items.getItems();
    }

    @Override
    public void delete(String type, String objectID) throws Exception {
        // Counts from 0, so the check against MAX_RETRY - 1 rethrows on the tenth failed attempt,
        // matching put.
        int retry = 0;
        while (retry < MAX_RETRY) {
            try {
                LOGGER.trace("Loading {} from CM Item Store.", type);
                CMItems items = cmItemStoreUpdater.loadItemsFromCM(type);
    
                LOGGER.trace("Deleting item with ID {} from {}.", objectID, type);
                boolean removed = removeItem(items, objectID);
    
                // Nothing is saved when no entry had the id, so deleting an unknown id succeeds
                // silently.
                if (removed) {
                    LOGGER.trace("Saving {} to CM Item Store.", type);
                    JsonObject response = cmItemStoreUpdater.saveItemsToCM(type, items);
                    LOGGER.debug("CM Response: {}", response);
                }
                break;
            } catch (SoapException e) {
                if (!CMUpdateUtilities.isRetryableException(e) || retry >= MAX_RETRY - 1) {
                    throw e;
                } else {
                    LOGGER.debug("Cm update failed,  retrying. Retry={} e={}", retry, e.toString());
                    retry++;
                }
            }
        }
    }

    /**
     * Returns the first JSON object whose id equals objectID; a null objectID throws a
     * NullPointerException from equals.
     */
    private JsonObject findItem(CMItems cmItems, String objectID)
            throws IOException, CommonsException {
        JsonArray items = cmItems.getItems();
        for (Object obj : items) {
            if (!(obj instanceof JsonObject)) {
                continue;
            }
            String id = ((JsonObject)obj).getString("id");
            if ((objectID.equals(id))) {
                return (JsonObject)obj;
            }
        }
        throw new ObjectNotFoundException(objectID);
    }

    private boolean removeItem(CMItems cmItems, String objectID) throws IOException {
        JsonArray items = cmItems.getItems();
        boolean isRemoved = false;

        for (Object obj : items) {
            if (!(obj instanceof JsonObject)) {
                continue;
            }
            String id = ((JsonObject)obj).getString("id");
            if (objectID.equals(id)) {
                // The loop breaks right after the removal so it does not step further through the
                // array it just changed; only the first match is removed.
                items.remove(obj);
                isRemoved = true;
                break;
            }
        }

        // getItems parses a new array from the stored string on every call, so edits reach the CM
        // object only through setItems.
        cmItems.setItems(items);
        return isRemoved;
    }

    private void addOrUpdateItem(CMItems cmItems, String itemID, JsonObject object) throws IOException {
        JsonArray items = cmItems.getItems();
        boolean found = false;
        for (int i = 0; i < items.size(); ++i) {
            Object obj = items.get(i);
            if (!(obj instanceof JsonObject)) {
                continue;
            }
            String id = ((JsonObject)obj).getString("id");
            if (itemID.equals(id)) {
                found = true;
                // Replaces the first entry with a matching id in place, keeping its position; when
                // none matches, the object is appended at the end.
                items.set(i, object);
                LOGGER.trace("Item {} Updated.", itemID);
                break;
            }
        }

        if (!found) {
            LOGGER.trace("Item {} Added.", itemID);
            items.add(object);
        }

        cmItems.setItems(items);
    }

}
