/*
 * Static helpers that parse payload strings or classpath resources into the JSON wrapper types and
 * build the results envelope. The two parse helpers cast the parser's output to the expected type
 * inside the same try block. A payload of the wrong shape therefore fails in the same way as
 * malformed text: both become a SearchException carrying HTTP 400. loadJsonFromFile wraps any
 * failure with the resource path in the message instead.
 */
package com.ibm.bi.search.handlers.common;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.Response;

public class JSONBuilder {

    private JSONBuilder() {
    }

    public static JsonObject buildResultsJson(JsonArray results) {
        JsonObject json = new JsonObject();

        // totalResults is the array's size at the moment of this call, stored next to the array
        // itself.
        json.put("totalResults", results.size());
        json.put("results", results);

        return json;
    }

    public static JsonObject parseJsonObject(String payload) {
        try {
            JsonParser parser = new JsonParser();
            // Because the cast is inside the try, a valid payload whose top level is an array ends
            // in the same 400 SearchException as unparsable text. So does a null payload, which
            // fails in the StringReader constructor.
            return (JsonObject) parser.parse(new StringReader(payload));
        }
        catch (Exception e) {
            throw createSearchException(e);
        }
    }

    private static SearchException createSearchException(Exception e) {
        // Shared by both parse helpers: the cause is kept under INVALID_DATA_FORMAT with the HTTP
        // 400 status code.
        return new SearchException(SearchMessageKeys.INVALID_DATA_FORMAT, Response.Status.BAD_REQUEST.getStatusCode(), e);
    }

    public static JsonArray parseJsonArray(String payload) {
        try {
            JsonParser parser = new JsonParser();
            // Mirror of parseJsonObject: a top-level object fails the cast and is reported as a
            // 400.
            return (JsonArray) parser.parse(new StringReader(payload));
        }
        catch (Exception e) {
            throw createSearchException(e);
        }
    }

    public static JsonArray wrapInJsonArray(Object object) {
        JsonArray array = new JsonArray();
        array.add(object);
        return array;
    }

    /**
     * Returns the parsed value untyped, so the caller casts it to the shape it expects.
     */
    public static Object loadJsonFromFile(Class<?> clazz, String path) {
        JsonParser parser = new JsonParser();
        try {
            // A missing resource gives a null stream, the InputStreamReader constructor then
            // throws, and the outer catch wraps that with the path. Both streams are closed by
            // try-with-resources.
            try (InputStream stream = clazz.getResourceAsStream(path)) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    return parser.parse(reader);
                }
            }
        }
        catch (Exception e) {
            throw SearchException.wrap(e, "Failed to parse: " + path);
        }
    }
}
