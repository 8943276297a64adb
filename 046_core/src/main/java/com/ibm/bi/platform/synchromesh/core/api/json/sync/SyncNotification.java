package com.ibm.bi.platform.synchromesh.core.api.json.sync;

import com.ibm.bi.platform.synchromesh.core.api.json.JSONApiData;
import com.ibm.bi.platform.synchromesh.core.logging.LogAdapter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * JSONAPI data object for a notification.
 */
public class SyncNotification
    extends JSONApiData
{

    private static final long serialVersionUID = 7402250006071750903L;

    /**
     * Create a SyncNotification with type notification.
     */
    public SyncNotification()
    {
        super();
        // The type is set here, so a notification built with this constructor is never empty and
        // addData always accepts it.
        setType("notification");
    }

    /**
     * Creates a SyncNotification from a JSONObject.
     */
    public SyncNotification(JSONObject value)
    {
        // This constructor does not set the type; it keeps whatever the given object holds.
        super(value);
    }

    /**
     * Returns the content attribute value of the specified name. If the name
     * represents a name/value pair that has been added to content attribute,
     * the method returns that name/value value.
     */
    public Object getContentAttribute(String name)
    {
        // Content attributes are a JSON object nested in "attributes", e.g.
        // {"attributes":{"contentAttributes":{name: value}}}.
        JSONObject contentAttributes = (JSONObject) getAttribute("contentAttributes");
        if (contentAttributes == null)
            return null;
        return contentAttributes.get(name);
    }

    /**
     * Sets an content attribute name value pair in the attribute object. If the
     * object previously had a value associated with the specified name, that
     * value is replaced with the new value. If the specified value is null, the
     * name is removed if it exists and this method returns the previous value.
     */
    public Object setContentAttribute(String name, Object value)
    {
        JSONObject contentAttributes = (JSONObject) getAttribute("contentAttributes");
        if (contentAttributes == null)
        {
            if (value == null)
                return null;
            contentAttributes = new JSONObject();
            setAttribute("contentAttributes", contentAttributes);
        }
        Object prev = value == null ? contentAttributes.remove(name) : contentAttributes.put(name, value);
        // Removing the last content attribute also drops "contentAttributes". If nothing else
        // remains in "attributes", that object is dropped too.
        if (contentAttributes.isEmpty())
            setAttribute("contentAttributes", null); // Delete content attribute object

        return prev;
    }

    /**
     * Creates a SyncNotification from a SyncLite notification JSONObject.
     */
    @SuppressWarnings("unchecked")
    public static SyncNotification fromNotification(JSONObject n, String id, String action)
    {
        SyncNotification notification = new SyncNotification();
        notification.setId(id);
        notification.setAttribute("action", action);
        // Every source entry goes into content attributes, so a source key named "id" or "action"
        // does not overwrite the notification id or action.
        for (Object e : n.entrySet())
        {
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>) e;
            processEntry(notification, entry);
        }
        return notification;
    }

    /**
     * Creates a SyncNotification from a SyncLite deletion notification
     * JSONObject.
     */
    public static SyncNotification fromDeleteNotification(String storeId, String id)
    {
        SyncNotification notification = new SyncNotification();
        notification.setId(id);
        notification.setAttribute("action", "delete");
        // The store id goes into content attributes; the notification id is the sequence id passed
        // in.
        notification.setContentAttribute("id", storeId);
        return notification;
    }

    /**
     * Processes a notification entry. Adds the entry to the SyncNotification.
     * If the entry is definition, baseDefinition, or physicalDefinition - it is
     * converted to a JSON object, and if the initial conversion fails, the
     * value is added as is.
     */
    private static void processEntry(SyncNotification notification, Map.Entry<String, Object> entry)
    {
        String key = entry.getKey();
        Object value = entry.getValue();
        switch (key)
        {
            case "ancestors":
            {
                JSONArray ancestors = new JSONArray();
                // Expects a string path. Empty segments are dropped, e.g. "/a/b/" gives ["a","b"].
                for (String a : ((String) value).split("\\/"))
                {
                    if (!a.isEmpty())
                    {
                        ancestors.add(a);
                    }
                }
                notification.setContentAttribute(key, ancestors);
                break;
            }
            case "definition":
            case "baseDefinition":
            case "physicalDefinition":
                try
                {
                    // If parsing fails, the raw string is stored instead, so the entry is never
                    // lost.
                    notification.setContentAttribute(key, JSONObject.parse(decodeString((String) value)));
                }
                catch (IOException e)
                {
                    if (LogAdapter.isDebugEnabled(SyncNotification.class))
                    {
                        LogAdapter.debug(SyncNotification.class, "Failed to parse: " + value, e);
                    }
                    notification.setContentAttribute(key, value);
                }
                break;
            default:
                notification.setContentAttribute(key, value);
                break;
        }
    }

    /**
     * Decodes an UTF-8 string. The string is base64 decoded, and then GZ
     * decompressed.
     */
    private static String decodeString(String value)
    {
        // Each step returns its input unchanged when it does not apply, so text that is not base64
        // or not gzip still reaches the parser.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        bytes = base64Decode(bytes);
        bytes = decompressGZ(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Base64 decodes an input byte array.<br>
     * If the input byte array is not base64 encoded, the input byte array is
     * returned.
     */
    private static byte[] base64Decode(byte[] value)
    {
        // Decodes only when every byte is in the base64 alphabet or whitespace; anything else is
        // returned as is.
        return Base64.isBase64(value) ? Base64.decodeBase64(value) : value;
    }

    /**
     * GZ decompresses an input byte array.<br>
     * If the GZ decompression fails, the input byte array is returned.
     */
    private static byte[] decompressGZ(byte[] value)
    {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(value))
        {
            try (GZIPInputStream zis = new GZIPInputStream(bis))
            {
                return IOUtils.toByteArray(zis);
            }
        }
        catch (Exception e)
        {
            // Any failure, including input without a gzip header, returns the bytes as given.
            if (LogAdapter.isDebugEnabled(SyncNotification.class))
            {
                LogAdapter.debug(SyncNotification.class, "Failed to decompress: " + new String(value, StandardCharsets.UTF_8), e);
            }
        }
        return value;
    }
}
