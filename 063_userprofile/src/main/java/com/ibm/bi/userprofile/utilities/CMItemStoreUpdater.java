package com.ibm.bi.userprofile.utilities;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.userprofile.itemStore.CMItems;
import com.ibm.bi.userprofile.itemStore.Item;
import com.ibm.bi.userprofile.itemStore.ItemStore;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Loads and saves the items of one type of the current user. They are kept in the Content Manager as the state
 * of a runTimeState object of the user's account (~) that is named after the type.
 */
public class CMItemStoreUpdater {

	private static final String CURRENT_USER = "~";
	private static final List<String> PROPERTIES = Arrays.asList("defaultName", "state", "version");

	private final BiBus bus;

	public CMItemStoreUpdater(SoapContext context) throws Exception {
		this.bus = new BiBus(context, "/");
	}

	/**
	 * @param type the item type
	 * @return the stored items of the type, or a new empty set (not stored yet) if the user has none
	 * @throws IOException if the Content Manager cannot be queried
	 */
	public CMItems loadItemsFromCM(String type) throws IOException {
		List<?> found;
		try {
			found = bus.contentManager.query(CURRENT_USER + "/runTimeState[@defaultName=\"" + type + "\"]", PROPERTIES, null, null);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		if (found == null || found.isEmpty()) {
			return new CMItems(type);
		}
		return new CMItems((JsonObject) found.get(0));
	}

	/**
	 * Updates the stored object of the items, or adds it to the account if it is new.
	 *
	 * @return the object the Content Manager answers with, or null
	 */
	public JsonObject saveItemsToCM(String type, CMItems items) throws Exception {
		// a copy: _meta is taken out of it
		JsonObject cmObject = new JsonObject(items.getCMObject());
		cmObject.remove("_meta");
		List<?> result;
		if (items.existingObject()) {
			result = (List<?>) bus.contentManager.update(new JsonArray(cmObject), null);
		} else {
			result = bus.contentManager.add(CURRENT_USER, new JsonArray(cmObject), null);
		}
		return result == null || result.isEmpty() ? null : (JsonObject) result.get(0);
	}

	/**
	 * Applies changes to the item of the given ID and stores it: a member with a null value is removed, any other
	 * is added or replaced; members not named keep their values. An item not found among the given ones starts
	 * empty.
	 *
	 * @param type the item type
	 * @param changes the members to change
	 * @param itemStore where the item is stored
	 * @param itemID the ID of the item
	 * @param items the items of the type as stored now
	 * @return the item as stored
	 */
	public Item updateItem(String type, JsonObject changes, ItemStore itemStore, String itemID, JsonArray items) throws Exception {
		JsonObject merged = new JsonObject();
		for (Object o : items) {
			if (o instanceof JsonObject && itemID.equals(((JsonObject) o).getString("id"))) {
				merged.putAll((JsonObject) o);
				break;
			}
		}
		// the item gets the time of this update
		merged.remove("timestamp");
		for (Map.Entry<String, Object> change : changes.entrySet()) {
			if (change.getValue() == null) {
				merged.remove(change.getKey());
			} else {
				merged.put(change.getKey(), change.getValue());
			}
		}
		Item item = new Item(itemID, merged);
		itemStore.put(type, itemID, item);
		return item;
	}
}
