/*
 * Gives REST resources a shared path to a per-type item store. Reads go straight to the injected
 * ItemStore, while adds and updates first wrap the JSON in an Item through createItem, which
 * stamps a "url" on it, and then store it under that item's ID. Subclasses supply only
 * getResource, the resource path for each type, which feeds the URL. A read of a missing item
 * surfaces as ObjectNotFoundException.
 */
package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.userprofile.application.UserProfileServiceApplication;
import com.ibm.bi.userprofile.exceptions.ObjectNotFoundException;
import com.ibm.bi.userprofile.itemStore.Item;
import com.ibm.bi.userprofile.itemStore.ItemStore;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides support for resources that have items in a item store.
 * Although it's abstract, there is support in here for the get, post. put, delete REST API calls. 
 * Child classes just have to provide the resource name.
 * 
 *
 */
public abstract class StoreBasedResource extends BaseResource
{
	private static final Logger LOGGER = LoggerFactory.getLogger(StoreBasedResource.class);
	/**
	 * Set once at construction; every item read, write and delete in this class goes through it.
	 */
	private final ItemStore itemStore;

	/**
	 * Resource constructor,
	 * 
	 * @param servletRequest
	 *            HttpServletRequest
	 * @throws Exception
	 */
	public StoreBasedResource(
			HttpServletRequest servletRequest,
			ItemStore itemStore)
			throws Exception
	{
		super(servletRequest);
		this.itemStore = itemStore;
	}

	/**
	 * Resource constructor,
	 * 
	 * @param servletRequest
	 *            HttpServletRequest
	 * @throws Exception
	 */
	public StoreBasedResource(
			HttpServletRequest servletRequest,
			HttpServletResponse servletResponse,
			BiBus bus,
			SoapContext context,
			ItemStore itemStore)
			throws Exception
	{
		super(servletRequest, servletResponse, bus, context);
		this.itemStore = itemStore;
	}

	protected JsonArray getItems(String type)
			throws Exception
	{
            return itemStore.getAllObjectsOfType(type);
	}
	
	protected JsonObject getItemByID(String type, String itemID) throws Exception {
            LOGGER.trace("itemID is: {} ", itemID);
            try {
                return itemStore.get(type, itemID);
            } catch (FileNotFoundException e) {
                // Maps the store's FileNotFoundException to ObjectNotFoundException carrying the
                // requested ID; any other exception passes through unchanged.
                throw new ObjectNotFoundException(itemID);
            }
	}
        
    protected Item addItem(String type, JsonObject object) throws Exception
    {
        // A null ID is passed, so the store key is whatever item.getID() reports after the Item is
        // built with a null ID.
        Item item = createItem(type, null, object);
        itemStore.put(type, item.getID(), item);
        return item;
    }

    protected Item updateItem(String type, String itemID, JsonObject object) throws Exception
    {
        // Same path as addItem but keeps the caller's ID, so the item goes under that key with a
        // URL ending in it.
        Item item = createItem(type, itemID, object);
        itemStore.put(type, item.getID(), item);
        return item;
    }

    protected void deleteItemByID(String type, String itemID) throws Exception
    {
        LOGGER.trace("itemID is: {} ", itemID);
        itemStore.delete(type, itemID);
    }
    
    /**
     * The returned path becomes the middle segment of every item URL built in createItem.
     */
    protected abstract String getResource(String type);
    
    protected Item createItem(String type, String itemID, JsonObject object) throws IOException
    {
        Item item = new Item(itemID, object);

        // Reads the ID from the built Item, so the URL ends in the same ID that addItem and
        // updateItem use as the store key.
        String path = UserProfileServiceApplication.getPath(buildBaseURL(), getResource(type), item.getID());
        item.put("url", path);
        return item;
    }
}
