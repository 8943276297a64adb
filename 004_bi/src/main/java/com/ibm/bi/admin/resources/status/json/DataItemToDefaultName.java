/*
 * Replaces store IDs held under one configurable key in each entry of the "results" array with the
 * default names looked up for them. process gathers the distinct IDs in a first pass and makes one
 * StatusUtils.getDefaultNamesByStoreIDs call over the bus for all of them. A second pass then
 * writes the names back. As a TRANSLATE stage in a JsonBridge, it runs after the filters and
 * before the sorters and formatters.
 */
package com.ibm.bi.admin.resources.status.json;

import com.ibm.bi.admin.resources.status.utils.StatusUtils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a name translater for different data item
 * 
 *
 */
public class DataItemToDefaultName implements IPipeline {

	private static final Logger logger = LoggerFactory.getLogger(DataItemToDefaultName.class);
	
	private BiBus biBus;
	private String dataItemName;
	
	/**
	 * initiate oject with BIBUS and data item name
	 * @param biBus
	 * @param dataItemName
	 */
	public DataItemToDefaultName(BiBus biBus, String dataItemName) {
		this.biBus = biBus;
		this.dataItemName = dataItemName;
	}
	
	/**
	 * translate data item id to default name
	 * @param searchResult
	 */
	@Override
	public JsonObject process(JsonObject searchResult) throws IOException {
		logger.debug("DataItemToDefaultName process" + searchResult.toString());
		JsonArray searchItems = searchResult.getArray("results");
		List<String> dataItemStoreIds= new ArrayList<String>();
		if (searchItems != null)
		{
			for(int i = 0; i < searchItems.size(); i ++ )
			{
				JsonObject searchItem =  searchItems.getObject(i);
				if(searchItem.containsKey(dataItemName)) {
					String storeID = searchItem.getString(dataItemName);
					// Skips null values and duplicates, so each ID is asked for once; for example,
					// IDs a, b, a give the list [a, b].
					if(storeID != null && !dataItemStoreIds.contains(storeID)){
						dataItemStoreIds.add(storeID);
					}
				}
			}
			
			try{
				// With no IDs collected, the lookup is never made and the result comes back
				// unchanged.
				if (!dataItemStoreIds.isEmpty())
				{
					Map<String,String> mapping = StatusUtils.getDefaultNamesByStoreIDs(biBus, dataItemStoreIds);
					for(int i = 0; i < searchItems.size(); i++)
					{
						JsonObject searchItem = searchItems.getObject(i);
						if(searchItem.containsKey(dataItemName)){
							String storeID = searchItem.getString(dataItemName);
							// An ID missing from the returned map is replaced by null.
							searchItem.replace(dataItemName, mapping.get(storeID));
						}
					}
				}
			}
			catch (Exception e) {
				// Any failure in the lookup or write-back is rethrown with the current JSON text
				// attached.
				throw new JsonBridgeException(searchResult.toString(), e.getMessage(), e);
			}
		}
		return searchResult;
	}

	@Override
	public PipelineType getType() {
		return PipelineType.TRANSLATE;
	}
}
