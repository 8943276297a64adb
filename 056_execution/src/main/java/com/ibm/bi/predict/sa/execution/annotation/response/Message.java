/*
 * Pairs a message type with a list of short and long texts. It turns that list into a JSON array
 * holding one object per tuple, with short and long keys, in list order.
 */
package com.ibm.bi.predict.sa.execution.annotation.response;

import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class Message {

    private static final Logger log = PredictLoggerFactory.getLogger(Message.class);

    public final String type;
    public final List<Tuple<String, String>> shortAndLongMessages;

    public Message(String type, List<Tuple<String, String>> shortAndLongMessages) {
        this.type = type;
        this.shortAndLongMessages = shortAndLongMessages;
    }

    public JSONArray toJson() {
        final JSONArray messages = new JSONArray();

        this.shortAndLongMessages.forEach(m -> {
            try {
                final JSONObject message = new JSONObject();
                // The casts select the Object overload of put for the tuple fields.
                message.put("short", (Object) m._1);
                message.put("long", (Object) m._2);
                messages.add(message);
            } catch (JSONException e) {
                log.error("JSON exception while generating messages, error: ", e);
                throw new IllegalDataAccessRequest("Attempting to put bad values to JSONObject");
            }
        });

        return messages;
    }
}
