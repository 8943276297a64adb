package com.ibm.bi.manage.utils;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMLUtils {
	private static final Logger logger = LoggerFactory.getLogger(XMLUtils.class);
	
	/**
	* Generates building block in XML that represents the JsonObject
	* @param jsonObject                 JsonObject to generate XML for
	*/
	public static String getXMLNodeFromJSONObject(JsonObject jsonObject) {
	    // The plain "%s" format leaves the top level unwrapped, so the result is a run of sibling
	    // elements. Array items default to value tags.
	    return getXMLNodesFromObj(jsonObject, "%s", "value");
	}
	
	/**
	* Generates building block in XML that represents the JsonObject
	* @param jsonObject                 JsonObject to generate XML for
	* @param arrayTag					Tag that wraps elements in an array
	*/
	public static String getXMLNodeFromJSONObject(JsonObject jsonObject, String arrayTag) {
	    return getXMLNodesFromObj(jsonObject, "%s", arrayTag);
	}
	
	/**
	* Generic method to generate XML for any object
	* @param obj               					 Object to generate XML for
	* @param currentFormatString                 String to wrap the resulting XML in
	* @param arrayTag 					         Tag that wraps elements in an array
	*/
	private static String getXMLNodesFromObj(Object obj, String currentFormatString, String arrayTag) {
	    // if 'obj' is null, return empty string:
	    if (obj == null) {
	         return "";
	    }
	
	    // if 'obj' is a JsonObject, build each property wrapped in a tag named after its key:
	    try {
	         // The type is chosen by trying casts. A ClassCastException moves on to the next case.
	         JsonObject jsonObject = (JsonObject)obj;
	
	         StringBuilder builder = new StringBuilder();
	
	         for (Map.Entry<String, Object> property : jsonObject.entrySet()) {
	        	String tagName = toTagFormatName(property.getKey());
	        	// The key is escaped and "%" doubled because the tag name becomes part of a format
	        	// string. Child content is passed as an argument, so "%" in values needs no
	        	// doubling. Example: key "a%b" gives "<a%%b>%s</a%%b>", which renders as
	        	// "<a%b>…</a%b>".
	        	builder.append(getXMLNodesFromObj(property.getValue(), "<" + tagName +
	        										 ">%s</" + tagName + ">", arrayTag));
	         }
	         return String.format(currentFormatString, builder.toString());
	    } catch (Exception e) {
	         if (logger.isTraceEnabled()) {
	             logger.trace("#getXMLNodesFromObj: Cannot parse {} as JsonObject", obj);
	        }
	    }
	
	    // if 'obj' is a JsonArray, wrap each non-object element in "<arrayTag><obj></arrayTag>"
	    try {
	         JsonArray jsonArray = (JsonArray)obj;
	
	         StringBuilder builder = new StringBuilder();
	
	         for (Object o : jsonArray) {
	        	 String formatString;
	        	 // Object elements are not wrapped in arrayTag because their own keys already
	        	 // supply the tags.
	        	 if (o != null && JsonObject.class.isAssignableFrom(o.getClass())) {
	        		 formatString = "%s";
	        	 } else {
	        		 formatString = "<" + arrayTag + ">%s</" + arrayTag + ">";
	        	 }
	        	 builder.append(getXMLNodesFromObj(o, formatString, arrayTag));
	         }
	         return String.format(currentFormatString, builder.toString());
	    } catch (Exception e) {
	        if (logger.isTraceEnabled()) {
	            logger.trace("#getXMLNodesFromObj: Cannot parse {} as JsonArray", obj);
	        }
	    }
	    
	    // if obj is a Double, format it as such:
	    try {
		     Double doubleValue = (Double) obj;
		     // Doubles are not escaped. %s renders them with Double.toString, so 2 prints as
		     // "2.0".
		     return  String.format(currentFormatString, doubleValue);
		} catch (Exception nfe) {
		    if (logger.isTraceEnabled()) {
		        logger.trace("#getXMLNodesFromObj: Cannot parse {} as Double", obj);
		    }
		}
	
	    // return obj as the default case:
	    return String.format(currentFormatString, StringEscapeUtils.escapeXml(String.valueOf(obj)));
	}
	
	/**
	* Escapes a tag name for use in XML and in a format string
	* @param name                               Name of the tag
	*/
	private static String toTagFormatName(String name) {
	    return StringEscapeUtils.escapeXml(String.valueOf(name)).replace("%", "%%");
	}
    
    private XMLUtils() {}
}
