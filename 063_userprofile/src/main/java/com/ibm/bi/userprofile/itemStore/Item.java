/*
 * JSON object for a stored item that copies the given fields and adds an "id" field and a UTC
 * "timestamp" field.
 */
package com.ibm.bi.userprofile.itemStore;

import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Item extends JsonObject {
    private static final long serialVersionUID = 5914806258491435068L;

    private final static String TIMESTAMP = "timestamp";

    private final String id;

   
    /**
     * Defaults to random ids, so the serialized content does not affect a generated id.
     */
    public Item(String itemID, JsonObject object) throws IOException {
        this(new SecureRandomIdManager(), itemID, object);
    }

    /**
     * Constructor for Item.
     *
     * @param idManager generates the id when none is given
     * @param itemID the item id
     * @param object the Json Object
     * @throws IOException
     */
    public Item(IDManager idManager, String itemID, JsonObject object)
            throws IOException {
        if(object == null) {
            throw new NullPointerException();
        }

        // The input's fields are copied, but the "id" key is overwritten below with itemID.
        this.putAll(object);

        if(itemID == null) {
            // The id is generated from the input object as given, before the id and timestamp are
            // added. A generated id also always gets a fresh timestamp, replacing any copied one.
            String serializedObject = serialize(object);

            itemID = idManager.generateID(serializedObject);
            this.put(TIMESTAMP, formatDate(new Date()));
        }

        // With a supplied id, an existing timestamp is kept, and one is added only when absent.
        if(!this.containsKey(TIMESTAMP)) {
            this.put(TIMESTAMP, formatDate(new Date()));
        }

        this.put("id", itemID);
        this.id = itemID;
    }

    public String getID() {
        return this.id;
    }

    String formatDate(Date date) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; the output
        // is UTC with milliseconds and a literal Z.
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formater.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formater.format(date);
    }

    String serialize(JsonObject object) throws IOException {
        StringWriter stringWriter = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(DefaultJsonFactory.instance, false);
        jsonWriter.write(stringWriter, object);

        return stringWriter.toString();
    }
}
