package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.List;

/**
 * Stores general documents for plugins as OMs.
 */
public interface GenericDocStore {

	/**
	 * List the files in a given CM folder.
	 * 
	 * @param folderStoreID The Store ID of the folder that contains the objects to list.
	 */
	public abstract JsonArray listGenDocs(String folderStoreID) throws Exception;

	/**
	 * Pass in a list of document IDs, to look up the documents
	 */
	public abstract JsonArray getGenDocList(List<String> documentids) throws Exception;
	
	/**
	 * Get the document with the specified ID.
	 * @return JsonArray result of query, with that document. If the
	 * document is not found, will have length 0.
	 */
	public abstract JsonArray getGenDoc(String documentID) throws Exception;

	/**
	 * Delete the specified document.
	 */
	public abstract void deleteGenDoc(String documentID) throws Exception;

	/**
	 * Updates the specified palette. You do not need to pass the store ID; the value of the documentID
	 * property will be used.
	 * @param updateJson the changes to apply to the palette
	 */
	public abstract void updateGenDoc(JsonObject updateJson) throws Exception;

	/**
	 * Create a new palette in the specified folder.
	 * @param folderStoreID the store ID of the folder that will hold the palette
	 * @param json the json of the palette
	 */
	public abstract void createGenDoc(String folderStoreID, JsonObject json)
			throws Exception;

}
