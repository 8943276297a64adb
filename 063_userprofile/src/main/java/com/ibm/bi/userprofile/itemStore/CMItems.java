/*
 * Wraps a CM object whose "state" property holds a JSON array serialized as a string, and converts
 * between that string and a JsonArray.
 */
package com.ibm.bi.userprofile.itemStore;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;

import java.io.IOException;
import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMItems {

    private static final Logger LOGGER = LoggerFactory.getLogger(CMItems.class);

    private final JsonObject cmObject;
    private final String type;

    public CMItems(String type) {
        this.cmObject = makeEmptyObject(type);
        this.type = type;
    }

    public CMItems(JsonObject cmObject) {
        this.cmObject = cmObject;
        this.type = cmObject.getString("defaultName");
    }

    public CMItems(String type, JsonArray items) {
        this.cmObject = makeEmptyObject(type);
        this.type = type;
        setItems(items);
    }

    /**
     * Never sets a version key, so objects built here report false from existingObject.
     */
    private JsonObject makeEmptyObject(String type) {
        JsonObject obj = new JsonObject();
        obj.put("type", "runTimeState");
        obj.put("defaultName", type);
        obj.put("state", "[]");
        return obj;
    }

    /**
     * Parses the state string on every call and returns a new array; a missing state yields an
     * empty array.
     */
    public JsonArray getItems() throws IOException {
        String state = this.cmObject.getString("state");
        LOGGER.trace("parsing type {} : {}", this.type, state);

        if(state != null) {
            JsonParser parser = new JsonParser();
            return (JsonArray)parser.parse(new StringReader(state));
        }

        return new JsonArray();
    }

    public void setItems(JsonArray items) {
        // Stores the array back as its string form, replacing the previous state.
        this.cmObject.put("state", items.toString());
    }

    public JsonObject getCMObject() {
        // Returns the wrapped object itself, so changes made through setItems show up in it.
        return this.cmObject;
    }

    public boolean existingObject() {
        return this.cmObject.containsKey("version");
    }
}
