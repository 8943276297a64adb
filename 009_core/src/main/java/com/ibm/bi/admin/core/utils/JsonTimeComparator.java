/*
 * Orders JSON objects newest first by a string attribute by inverting String ordering; the result
 * is chronological only when the values sort lexically, and both objects must carry the attribute.
 */
package com.ibm.bi.admin.core.utils;

import com.ibm.bi.json.JsonObject;

import java.util.Comparator;

public class JsonTimeComparator implements Comparator<Object>
{
	String attributeName="";
	
	public JsonTimeComparator(String attributeName) {
		super();
		this.attributeName = attributeName;
	}
	
	@Override
	public int compare(Object jsonLeft, Object jsonRight)
	{
		String date1 = ((JsonObject)jsonLeft).getString(attributeName);
		String date2 = ((JsonObject)jsonRight).getString(attributeName);
		if (date1.compareTo(date2) < 0)
			return 1;
		else if (date1.compareTo(date2) > 0)
			return -1;
		else
			return 0;
	}
}
