/*
 * Static helpers for building and reading Apache Commons JSON trees. The builders wrap values into
 * JSONObject or JSONArray shapes, some with fixed keys such as "pt", "itemClass", "h", "id" or
 * "t". Where they catch JSONException, they rethrow it as an unchecked IllegalDataAccessRequest.
 * The readers pull typed values by key or index and turn JSONException into PredictException,
 * while optString, optStringList and the hasXxxKey checks return an empty result or false instead.
 * The only shared state is a logger, and getKeyValueTuples combines hasArrayKey, getDoubleList and
 * getObject to accept either of two value layouts.
 */
package com.ibm.bi.predict.dataaccess.json;

import com.ibm.bi.predict.dataaccess.exception.IllegalDataAccessRequest;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

public class JsonHelpers {

    /**
     * Used only by optStringList, to warn before it falls back to an empty list.
     */
    private static final Logger logger = PredictLoggerFactory.getLogger(JsonHelpers.class);

    /**
     * Blocks instantiation, since every member is static.
     */
    private JsonHelpers() {
    }

    /**
     * Stores all items, in argument order, as one array under "pt"; for example makeDataObj(1,
     * "a") gives {"pt":[1,"a"]}, and calling with no items gives {"pt":[]}.
     */
    public static JSONObject makeDataObj(final Object... items) {
        try {
            JSONObject data = new JSONObject();
            JSONArray arr = new JSONArray();
            arr.addAll(Arrays.asList(items));
            data.put("pt", arr);
            return data;
        } catch (JSONException e) {
            throw new IllegalDataAccessRequest("Attempting to use null key or non-finite value", e);
        }
    }

    /**
     * The "items" key is left out entirely when items is null, so readers must treat its absence
     * as "no items" rather than expect an empty array; "itemClass" is always put.
     */
    public static JSONObject makeDataItem(final JSONObject itemClass, final JSONArray items) {
        try {
            JSONObject data = new JSONObject();
            data.put("itemClass", itemClass);
            if (items != null) {
                data.put("items", items);
            }
            return data;
        } catch (JSONException e) {
            throw new IllegalDataAccessRequest("Attempting to use non-finite value", e);
        }
    }

    /**
     * Pairs labels and uniqueIds by index into {"d":label,"u":id} objects in an array under "t",
     * so labels {"A","B"} with ids {"1","2"} give {"t":[{"d":"A","u":"1"},{"d":"B","u":"2"}]}. The
     * loop is bounded by labels.length only: a shorter uniqueIds throws
     * ArrayIndexOutOfBoundsException, and extra ids are ignored.
     */
    public static JSONObject makeDataItemObject(
	    final String[] labels,
	    final String[] uniqueIds) {
	JSONArray dataItemArray = new JSONArray();
	for (int i = 0; i < labels.length; i++) {
	    JSONObject dataItemValue = JsonHelpers.makeObj("d", labels[i], "u", uniqueIds[i]);
	    dataItemArray.add(dataItemValue);
	}
	return JsonHelpers.makeObj("t", dataItemArray);
    }
    
    /**
     * Puts a one-element list holding item under "h", the same shape as the varargs overload
     * called with a single item.
     */
    public static JSONObject makeItemClass(final JSONObject item, final String id) {
        try {
            JSONObject data = new JSONObject();
            data.put("h", Arrays.asList(new JSONObject[] {item}));
            data.put("id", id);
            return data;
        } catch (JSONException e) {
            throw new IllegalDataAccessRequest("Attempting to use non-finite value", e);
        }
    }

    /**
     * Items go under "h" in argument order; calling with no items stores an empty list.
     */
    public static JSONObject makeItemClass(final String id,
                                           final JSONObject... items) {
        try {
            JSONObject data = new JSONObject();
            data.put("h", Arrays.asList(items));
            data.put("id", id);
            return data;
        } catch (JSONException e) {
            throw new IllegalDataAccessRequest("JSONException thrown while building itemClass object", e);
        }
    }

    public static JSONObject makeObj() {
        return new JSONObject();
    }

    /**
     * The fixed-arity overloads below put pairs in argument order, so a repeated key keeps the
     * value given last, as with any map put.
     */
    public static JSONObject makeObj(final String key, final Object val) {
        try {
            JSONObject data = new JSONObject();
            data.put(key, val);
            return data;
        } catch (JSONException e) {
            throw new IllegalDataAccessRequest("Attempting to use null key or non-finite value", e);
        }
    }

    /**
     * Unlike the object builders this catches nothing, because adding to a JSONArray declares no
     * JSONException.
     */
    public static JSONArray makeArr(final Object... items) {
        JSONArray arr = new JSONArray();
        arr.addAll(Arrays.asList(items));
        return arr;
    }

    public static JSONObject makeObj(final String key1, final Object val1, final String key2, final Object val2) {
        try {
            JSONObject data = new JSONObject();
            data.put(key1, val1);
            data.put(key2, val2);
            return data;
        } catch (JSONException e) {
            throw new IllegalDataAccessRequest("Attempting to use null keys or non-finite values", e);
        }
    }

    public static JSONObject makeObj(final String key1,
                                     final Object val1,
                                     final String key2,
                                     final Object val2,
                                     final String key3,
                                     final Object val3) {
        try {
            JSONObject data = new JSONObject();
            data.put(key1, val1);
            data.put(key2, val2);
            data.put(key3, val3);
            return data;
        } catch (JSONException e) {
            throw new IllegalDataAccessRequest("Attempting to use null keys or non-finite values", e);
        }
    }

    public static JSONObject makeObj(final String key1,
                                     final Object val1,
                                     final String key2,
                                     final Object val2,
                                     final String key3,
                                     final Object val3,
                                     final String key4,
                                     final Object val4) {
        try {
            JSONObject data = new JSONObject();
            data.put(key1, val1);
            data.put(key2, val2);
            data.put(key3, val3);
            data.put(key4, val4);
            return data;
        } catch (JSONException e) {
            throw new IllegalDataAccessRequest("Attempting to use null keys or non-finite values", e);
        }
    }

    /**
     * Takes alternating keys and values and rejects an odd count before anything is built. Keys
     * are turned into strings with toString, so makeObj(1, "x"), which no String-keyed overload
     * matches, yields {"1":"x"}. A null key throws NullPointerException from toString, not
     * IllegalDataAccessRequest. A single String argument resolves to the parsing overload instead
     * of this one.
     */
    public static JSONObject makeObj(final Object... vals) {
        if (vals.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid number of arguments. Must have values for all keys");
        }
        try {
            JSONObject data = new JSONObject();
            for (int i = 0; i < vals.length; i += 2) {
                data.put(vals[i].toString(), vals[i + 1]);
            }
            return data;
        } catch (JSONException e) {
            throw new IllegalDataAccessRequest("Attempting to use null keys or non-finite values", e);
        }
    }

    /**
     * The parsed result is cast to JSONObject, so text whose top level is an array fails with a
     * ClassCastException that is not wrapped; only parse errors become IllegalDataAccessRequest.
     */
    public static JSONObject makeObj(final String str) {
        try {
            return (JSONObject) JSON.parse(str);
        } catch (JSONException e) {
            throw new IllegalDataAccessRequest("Error while parsing json string - reason=" + e.getMessage(), e);
        }
    }

    /**
     * Same pairing rules as the varargs makeObj, but OrderedJSONObject keeps keys in insertion
     * order, so the result keeps the argument order. getOrderedObject's cast depends on values
     * built this way.
     */
    public static JSONObject makeOrderedObj(final Object... vals) {
        if (vals.length % 2 != 0) {
            throw new IllegalArgumentException("Invalid number of arguments. Must have values for all keys");
        }
        try {
            OrderedJSONObject data = new OrderedJSONObject();
            for (int i = 0; i < vals.length; i += 2) {
                data.put(vals[i].toString(), vals[i + 1]);
            }
            return data;
        } catch (JSONException e) {
            throw new IllegalDataAccessRequest("Attempting to use null keys or non-finite values", e);
        }
    }

    /**
     * Reads each element with getString; an empty array gives an empty list, while a missing key
     * or a non-array value surfaces as PredictException.
     */
    public static List<String> getStringList(final JSONObject obj, final String id) {
        try {
            JSONArray arr = obj.getJSONArray(id);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                list.add(arr.getString(i));
            }
            return list;
        } catch (JSONException e) {
            throw new PredictException("Error while getting JSON array - reason=" + e.getMessage(), e);
        }
    }

    /**
     * Walks the array like getStringList, but on failure it logs and returns
     * Collections.emptyList(), which is immutable, while success returns a mutable ArrayList, so
     * callers must not add to the result.
     */
    public static List<String> optStringList(final JSONObject obj, final String id) {
        try {
            JSONArray arr = obj.getJSONArray(id);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                list.add(arr.getString(i));
            }
            return list;
        } catch (JSONException e) {
            logger.warn("Error while getting JSON array - reason={}", e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * Backed by a HashSet, so duplicate strings collapse to one and the array order is not kept.
     */
    public static Set<String> getStringSet(final JSONObject obj, final String id) {
        try {
            JSONArray arr = obj.getJSONArray(id);
            Set<String> set = new HashSet<>();
            for (int i = 0; i < arr.size(); i++) {
                set.add(arr.getString(i));
            }
            return set;
        } catch (JSONException e) {
            throw new PredictException("Error while getting JSON array - reason=" + e.getMessage(), e);
        }
    }

    /**
     * Each element goes through getInt, so an element the library cannot read as an int aborts the
     * whole list with PredictException.
     */
    public static List<Integer> getIntList(final JSONObject obj, final String id) {
        try {
            JSONArray arr = obj.getJSONArray(id);
            List<Integer> list = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                list.add(arr.getInt(i));
            }
            return list;
        } catch (JSONException e) {
            throw new PredictException("Error while getting JSON array - reason=" + e.getMessage(), e);
        }
    }

    /**
     * The scalar getters below differ only in the typed accessor they call; each rethrows the
     * library's JSONException as PredictException and keeps its message.
     */
    public static double getDouble(final JSONObject obj,
                                   final String id) {
        try {
            return obj.getDouble(id);
        } catch (JSONException e) {
            throw new PredictException("Error while getting JSON double - reason=" + e.getMessage(), e);
        }
    }

    public static boolean getBoolean(final JSONObject obj,
                                     final String id) {
        try {
            return obj.getBoolean(id);
        } catch (JSONException e) {
            throw new PredictException("Error while getting JSON boolean - reason=" + e.getMessage(), e);
        }
    }

    /**
     * Null elements are checked before getDouble and mapped to NaN, so positions survive:
     * [1.5,null,2] gives [1.5, NaN, 2.0].
     */
    public static List<Double> getDoubleList(final JSONObject obj, final String id) {
        try {
            JSONArray arr = obj.getJSONArray(id);
            List<Double> list = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                if (arr.get(i) == null) {
                    list.add(Double.NaN);
                } else {
                    list.add(arr.getDouble(i));
                }
            }
            return list;
        } catch (JSONException e) {
            throw new PredictException("Error while getting JSON array - reason=" + e.getMessage(), e);
        }
    }

    public static JSONObject getObject(final JSONObject obj, final String id) {
        try {
            return obj.getJSONObject(id);
        } catch (JSONException e) {
            throw new PredictException("Error while getting JSON object - reason=" + e.getMessage(), e);
        }
    }

    public static JSONArray getArray(final JSONObject obj, final String id) {
        try {
            return obj.getJSONArray(id);
        } catch (JSONException e) {
            throw new PredictException("Error while getting JSON array - reason=" + e.getMessage(), e);
        }
    }

    /**
     * The index goes into the message so a failure inside a loop can be traced to its element.
     */
    public static JSONObject getObjFromArray(final JSONArray arr, final int idx) {
        try {
            return arr.getJSONObject(idx);
        } catch (JSONException e) {
            throw new PredictException("Error while getting JSON object at index - index=" + idx + " reason=" + e.getMessage(), e);
        }
    }

    /**
     * Only JSONException is caught; if the stored value is a plain JSONObject, the cast throws an
     * uncaught ClassCastException.
     */
    public static OrderedJSONObject getOrderedObject(final JSONObject obj, final String id) {
        try {
            return (OrderedJSONObject) obj.getJSONObject(id);
        } catch (JSONException e) {
            throw new PredictException("Error while getting JSON object - reason=" + e.getMessage(), e);
        }
    }

    public static String getString(final JSONObject obj, final String id) {
        try {
            return obj.getString(id);
        } catch (JSONException e) {
            throw new PredictException("Error while getting JSON string - reason=" + e.getMessage(), e);
        }
    }

    public static String getString(final JSONArray array, final int idx) {
        try {
            return array.getString(idx);
        } catch (JSONException e) {
            throw new PredictException("Error while getting JSON string - reason=" + e.getMessage(), e);
        }
    }

    public static int getInt(final JSONObject obj, final String id) {
        try {
            return obj.getInt(id);
        } catch (JSONException e) {
            throw new PredictException("Error while getting JSON integer - reason=" + e.getMessage(), e);
        }
    }

    public static int getInt(final JSONArray array, final int idx) {
        try {
            return array.getInt(idx);
        } catch (JSONException e) {
            throw new PredictException("Error while getting JSON integer - reason=" + e.getMessage(), e);
        }
    }

    /**
     * Any JSONException, such as an absent key, gives Optional.empty(), and a null from getString
     * also gives empty through ofNullable, so callers never see an exception here.
     */
    public static Optional<String> optString(final JSONObject obj, final String id) {
        try {
            return Optional.ofNullable(obj.getString(id));
        } catch (JSONException e) {
            return Optional.empty();
        }
    }

    public static boolean hasArrayKey(final JSONObject obj, final String id) {
        return hasKeyOfType(obj, id, JSONArray.class);
    }

    public static boolean hasObjectKey(final JSONObject obj,
                                       final String id) {
        return hasKeyOfType(obj, id, JSONObject.class);
    }

    public static boolean hasStringKey(final JSONObject obj,
                                       final String id) {
        return hasKeyOfType(obj, id, String.class);
    }

    /**
     * Copies the object's names into a list in the order names() returns them; a name that cannot
     * be read as a string surfaces as PredictException.
     */
    public static List<String> keys(final JSONObject obj) {
        JSONArray names = obj.names();
        try {
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                keys.add(names.getString(i));
            }
            return keys;
        } catch (JSONException e) {
            throw new PredictException("Error while getting keys of JSON object - reason=" + e.getMessage(), e);
        }
    }

    /**
     * Checking containsKey first returns false for an absent key without calling get. A key mapped
     * to null also gives false, because isInstance is false for null. Any JSONException from get
     * is swallowed as false.
     */
    private static boolean hasKeyOfType(final JSONObject obj, final String id, final Class<?> type) {
        if (!obj.containsKey(id)) {
            return false;
        }
        try {
            return type.isInstance(obj.get(id));
        } catch (JSONException e) {
            return false;
        }
    }

    // The value under id is either an array (keyed by position) or an object with integer keys;
    // null values become NaN.
    public static List<Tuple<Integer, Double>> getKeyValueTuples(final JSONObject obj, final String id) {
        try {
            // Array branch: the position becomes the key, so [0.5,null] gives (0,0.5) and (1,NaN).
            if (hasArrayKey(obj, id)) {
                List<Double> values = getDoubleList(obj, id);
                return IntStream.range(0, values.size())
                          .mapToObj(i -> Tuple.of(i, values.get(i)))
                          .collect(Collectors.toList());
            } else {
                // Object branch: a value that is neither array nor object makes getObject throw
                // PredictException, which passes through the JSONException handler below
                // unchanged.
                JSONObject valueObject = getObject(obj, id);
                List<Tuple<Integer, Double>> list = new ArrayList<>();
                // Tuples follow the object's key iteration order, which is not guaranteed to be
                // numeric, so {"2":1.0,"0":3.0} may come back unsorted. Callers that need index
                // order must sort.
                Iterator<String> it = valueObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = valueObject.get(key);
                    // Integer.valueOf throws an uncaught NumberFormatException for a non-numeric
                    // key such as "a". The null check mirrors getDoubleList, so null values become
                    // NaN.
                    list.add(Tuple.of(Integer.valueOf(key), value == null ? Double.NaN : valueObject.getDouble(key)));
                }
                return list;
            }
        } catch (JSONException e) {
            throw new PredictException(String.format("Error while getting (key, value) tuples- reason=%s", e.getMessage()), e);
        }
    }

    /**
     * The stream pulls lazily from one iterator and is capped at the array size read when the
     * stream is built. It can be consumed only once, and a non-object element throws
     * ClassCastException when it is reached.
     */
    public static Stream<JSONObject> streamObjects(final JSONArray arr) {
        Iterator<?> iter = arr.iterator();
        return Stream.generate(() -> (JSONObject) iter.next()).limit(arr.size());
    }

}
