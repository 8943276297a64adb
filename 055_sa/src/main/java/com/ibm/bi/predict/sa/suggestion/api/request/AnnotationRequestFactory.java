/*
 * Parses a JSON parameters object into an AnnotationRequest. It reads version, the data array and
 * the use array; tags are not read. Each data entry becomes an AnnotationData holding its id and
 * parsed data items, and each use entry becomes a Slot. Empty arrays and malformed entries are
 * reported as BadParametersException.
 */
package com.ibm.bi.predict.sa.suggestion.api.request;

import com.ibm.bi.predict.data.Context;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.service.PredictContextFactory;
import com.ibm.bi.predict.types.DataItem;
import com.ibm.bi.predict.types.Slot;
import com.ibm.bi.predict.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class AnnotationRequestFactory implements PredictContextFactory
{
	static final String VERSION_KEY = "version";
	static final String DATA_KEY = "data";
	static final String USE_KEY = "use";
	static final String ID_KEY = "id";
	static final String DATAITEMS_KEY = "dataItems";
	
	/**
	 * Delegates to the static parser; the result is the AnnotationRequest returned as a Context.
	 */
	public Context make(JSONObject parameters) throws JSONException
	{
		return makeFromJson(parameters);
	}
	
	public static AnnotationRequest makeFromJson(JSONObject parameters) throws JSONException 
	{
		AnnotationRequest request = new AnnotationRequest();
		
		String version = JsonUtils.getRequiredString(parameters, VERSION_KEY);
		request.setVersion(version);
		
		JSONArray jdata = JsonUtils.getRequiredJSONArray(parameters, DATA_KEY);
		request.setData(makeData(jdata));
		
		JSONArray juse = JsonUtils.getRequiredJSONArray(parameters, USE_KEY);
		request.setUse(makeUse(juse));
		
		return request;
	}
	
	static List<AnnotationData> makeData(JSONArray jdata) {
		// Emptiness is checked before the loop so a zero-entry array gets its own message instead
		// of producing an empty list.
		if (jdata.isEmpty())
		{
			throw new BadParametersException("The annotation request must have a 'data' array with at least one entry");
		}
		
		try
		{
			List<AnnotationData> result = new ArrayList<>();
			int size = jdata.size();
			for (int i = 0; i < size; i++)
			{
				// A JSONException from any single entry aborts the whole list, so no partial
				// result is ever returned.
				AnnotationData data = makeAnnotationData(jdata.getJSONObject(i));
				result.add(data);
			}
			
			return result;
		}
		catch (JSONException e)
		{
			// The JSONException is kept as the cause so its detail survives the wrapping.
			throw new BadParametersException(String.format("Bad entry in request 'data': %s", e.getMessage()), e);
		}
	}

	/**
	 * Any JSONException raised here propagates to makeData, which wraps it. An empty dataItems
	 * array is accepted and yields an AnnotationData with no items.
	 */
	static AnnotationData makeAnnotationData(JSONObject json) throws JSONException {
		String id = json.getString(ID_KEY);
		JSONArray jItems = json.getJSONArray(DATAITEMS_KEY);
		
		List<DataItem> dataItems = new ArrayList<>();
		int size = jItems.size();
		for (int i=0; i<size; i++) {
			dataItems.add(DataItem.fromJSON(jItems.getJSONObject(i)));
		}
		return new AnnotationData(id, dataItems);
	}
	
	static List<Slot> makeUse(JSONArray juse) {
		if (juse.isEmpty())
		{
			throw new BadParametersException("The annotation request must have a 'use' array with at least one entry");
		}
		
		try
		{
			List<Slot> result = new ArrayList<>();
			int size = juse.size();
			for (int i = 0; i < size; i++)
			{
				// Slots keep the order in which they appear in the use array.
				result.add(Slot.fromJSON(juse.getJSONObject(i)));
			}
			
			return result;
		}
		catch (JSONException e)
		{
			throw new BadParametersException(String.format("Bad entry in request 'data': %s", e.getMessage()), e);
		}
	}

}
