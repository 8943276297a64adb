/*
 * Static helpers that recognize store IDs by regular expression and wrap them as storeID("...")
 * search-path sections, pull a self link out of a JSON result, read a stream fully, decode UTF-8,
 * wrap JSON text in a queryResult envelope, and list a bean's property names. isStoreID feeds
 * getSearchPathFromId, and formatSearchPath applies the same test to each slash-separated section.
 * Failures are handled per method: buildLocationURI and calRequiredFields log and fall back,
 * queryResultWrapper wraps the error in AdminException, and readFromStream lets IOException
 * through.
 */
package com.ibm.bi.admin.commons.utilities;

import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.json.JsonArray;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Some utility methods
 *
 */
public class AdminUtil
{
    /**
     * Matches "i" plus exactly 32 uppercase letters or digits, or "xO" plus one or more letters or
     * digits and a final underscore.
     */
    public static final String STOREID_PATTERN = "(i[A-Z0-9]{32}|xO[a-zA-Z0-9]+_)";

    private static Pattern ID_PATTERN = Pattern.compile(STOREID_PATTERN);
    
    /**
     * Matches "x", any characters, then a final underscore.
     */
    public static final String ROLE_STOREID_PATTERN = "(x.*_)";

    private static Pattern ROLE_ID_PATTERN = Pattern.compile(ROLE_STOREID_PATTERN); 
    
    /**
     * Matches "x" followed by anything, so it also accepts every string the role pattern and the
     * xO branch accept.
     */
    public static final String ACCOUNT_STOREID_PATTERN = "(x.*)";
    
    private static Pattern ACCOUNT_ID_PATTERN = Pattern.compile(ACCOUNT_STOREID_PATTERN);

    private static final AdminLogger logger = AdminLoggerFactory.getLogger(AdminUtil.class);
    
    /**
     * matches() requires the whole string to fit, so in effect an id qualifies when it is "i" plus
     * 32 uppercase letters or digits, or starts with "x" and has no line terminator, which '.'
     * does not match by default.
     */
    public static boolean isStoreID(String id)
    {
        return ID_PATTERN.matcher(id).matches() || ROLE_ID_PATTERN.matcher(id).matches() || ACCOUNT_ID_PATTERN.matcher(id).matches();
    }

    /**
     * Reads result[0]._meta.links.self.url; the list must actually be a JsonArray, and any
     * exception on the way, such as a failed cast, is logged at debug level and leaves the empty
     * string as the result.
     */
    public static String buildLocationURI(List result) {
        String uri ="";
        try {
            JsonArray data = (JsonArray) result;
            uri = (String) data.getObject(0)
                    .getObject("_meta")
                    .getObject("links")
                    .getObject("self")
                    .get("url");
        } catch(Exception e) {
            logger.debug(e.getMessage(), e);
        }

        return uri;
    }

    /**
     * create search path from storeID
     *
     * @param id
     * @return  search path
     */
    public static String getSearchPathFromId(String id) {
        if(isStoreID(id)){
            StringBuilder buf = new StringBuilder();
            // Example: xAbc becomes storeID("xAbc"); anything that is not a store ID is returned
            // as is.
            buf.append("storeID(\"").append(id).append("\")");
            return buf.toString();
        }

        return id;
    }

    /**
     * Helper function to read from a given input stream.
     *
     * @param stream the input stream
     * @return bytes that were read.
     * @throws IOException
     */
    public static byte[] readFromStream(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        int wasRead = 0;
        do {
            // Keeps reading until read returns -1, and a zero-byte read simply loops; the stream
            // is not closed here, so the caller keeps ownership.
            wasRead = stream.read(buffer);
            if (wasRead > 0) {
                baos.write(buffer, 0, wasRead);
            }
        } while (wasRead > -1);
        return baos.toByteArray();
    }

    /**
     * Helper function to translate bytes in UTF-8 encoding to string.
     *
     * @param content the byte array to be translated
     * @return translated string
     * @throws UnsupportedEncodingException
     */
    public static String getUtf8StringFromBytes(byte[] content) throws UnsupportedEncodingException  {
        // The String constructor replaces malformed UTF-8 sequences instead of rejecting them.
        return new String(content, "UTF-8");
    }

    /**
     * wrap result into object:
     *
     *  {
     *      queryResult:{
     *          item: [......]
     *      }
     *  }
     *
     * @param object result
     * @return wrapped json string
     */
    public static String queryResultWrapper(String object) {
        JSONObject wrapper = new JSONObject();
        try {
            JSONObject queryResult = new JSONObject();
            // The choice rests only on whether the trimmed text starts with '['; "[1,2]" yields
            // {"queryResult":{"item":[1,2]}}, and any other text must parse as a JSON object or
            // the JSONException becomes an AdminException.
            if(isJsonArray(object)) {
                JSONArray arrayObjects = new JSONArray(object);
                queryResult.put("item", arrayObjects);
            }else {
                JSONObject objectJson = null;
                objectJson = new JSONObject(object);
                queryResult.put("item",objectJson);
            }

            wrapper.put("queryResult",queryResult);
        } catch (JSONException e) {
            throw new AdminException(e);
        }

        return wrapper.toString();
    }

    private static boolean isJsonArray(String json) {
        String jsonStr = json.trim();
        return jsonStr.startsWith("[");
    }

    /**
     * format search path: each store ID section is wrapped as storeID("...")
     *
     * @param path
     * @return calculate path
     */
    public static String formatSearchPath(String path){
        // String.split drops trailing empty sections but keeps a leading one, so "/a/xB" yields
        // "", "a" and "xB": a leading slash survives while a trailing one is lost.
        String[] pathSections = path.split("/");
        StringBuilder sb = new StringBuilder();
        for (String section : pathSections) {
            String temp = null;
            if(AdminUtil.isStoreID(section)){
                temp = AdminUtil.getSearchPathFromId(section);
            }else{
                temp = section;
            }

            sb.append(temp).append("/");
        }

        String calPath = sb.toString();
        if (calPath.isEmpty()) {
            // only slashes, such as the root path "/": nothing to rewrite
            return path;
        }

        // Removes the slash added after the last section, so "/a/xB" becomes /a/storeID("xB").
        return calPath.substring(0, calPath.length()-1);
    }

    /**
     * calculate the required fields
     *
     * @param clazz
     * @param IgnoreFields
     * @return the required fields
     */
    public static List<String> calRequiredFields(Class<?> clazz, List<String> IgnoreFields) {
        List<String> fields = new ArrayList<String>();
        // A null ignore list is treated as empty.
        if (IgnoreFields == null) {
            IgnoreFields = new ArrayList<String>();
        }
        try
        {
          // Introspector also reports the read-only "class" property inherited from Object, so it
          // appears in the result unless it is listed in IgnoreFields.
          BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
          PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
          for (PropertyDescriptor propery : descriptors) 
          {
            if (!IgnoreFields.contains(propery.getName()))
            {
              fields.add(propery.getName());
            }
          }
        }
        catch (IntrospectionException e)
        {
          logger.error(e.getMessage(), e);
          // Only getBeanInfo throws IntrospectionException here, before anything is added, so on
          // failure the result is exactly ["*"].
          fields.add("*");
        }
            return fields;
    }
}
