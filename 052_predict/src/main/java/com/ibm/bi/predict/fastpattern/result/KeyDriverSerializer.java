/*
 * Turns a list of key drivers into a JSON array with one object per driver. Each object holds the
 * driver's accuracy, accuracy level, id, type name, a fields object describing the target and its
 * inputs, and its visualisation recommendations; tree drivers also carry their structure under
 * details. Every object is assembled through the nested JsonBuilder, whose put and putIf log and
 * swallow a JSONException for each key, so a failing key is dropped while the rest of the object
 * is still returned. Visualisation entries that fail to convert are also logged and skipped rather
 * than failing the whole driver.
 */
package com.ibm.bi.predict.fastpattern.result;

import com.google.common.collect.Iterables;
import com.ibm.bi.predict.explore.visrecommender.VisRecommendation;
import com.ibm.bi.predict.fastpattern.chaid.Tree;
import com.ibm.bi.predict.fastpattern.keydrivers.KeyDriver;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.ArrayUtils;

public class KeyDriverSerializer {

    private static final Logger LOG = PredictLoggerFactory.getLogger(KeyDriverSerializer.class);

    private static final String ID = "id";

    private static final String ACCURACY = "accuracy";

    private static final String ACCURACY_LEVEL = "accuracyLevel";

    private static final String CATEGORIES = "categories";

    private static final String DETAILS = "details";

    private static final String FIELDS = "fields";

    private static final String VIS = "vis";

    private static final String IMPORTANCE = "importance";

    private static final String INPUTS = "inputs";

    private static final String LABEL = "label";

    private static final String TARGET = "target";

    private static final String TYPE = "type";

    /**
     * The output keeps the input list order, and an empty list gives an empty array.
     */
    public static JSONArray serialize(List<KeyDriver> keyDrivers) {
        return serializeList(keyDrivers);
    }

    private static JSONArray serializeList(List<KeyDriver> keyDrivers) {
        JSONArray jsonList = new JSONArray();
        keyDrivers.stream().
                map(KeyDriverSerializer::serializeKeyDriver)
                .forEach(jsonList::add);
        return jsonList;
    }

    /**
     * The details key is added only for Tree instances; the supplier delays the cast in
     * getTreeDetails, so drivers of other types never reach it.
     */
    private static JSONObject serializeKeyDriver(KeyDriver keyDriver) {
        return new JsonBuilder()
                .put(ACCURACY, keyDriver.getAccuracy())
                .put(ACCURACY_LEVEL, keyDriver.getAccuracyLevel())
                .put(ID, keyDriver.getId())
                .put(TYPE, keyDriver.getType().name())
                .put(FIELDS, getFields(keyDriver))
                .put(VIS, getVis(keyDriver))
                .putIf(DETAILS, keyDriver instanceof Tree, () -> getTreeDetails(keyDriver))
                .build();
    }

    private static JSONObject getFields(KeyDriver keyDriver) {
        return new JsonBuilder()
                .put(TARGET, getTargetField(keyDriver))
                .put(INPUTS, getInputFields(keyDriver))
                .build();
    }

    /**
     * The target id is written under both id and label. Categories are added only when the target
     * category array is non-null and has at least one entry, as checked by ArrayUtils.isNotEmpty,
     * so a target without categories has no categories key at all.
     */
    private static JSONObject getTargetField(KeyDriver keyDriver) {
        return new JsonBuilder()
                .put(ID, keyDriver.getTargetId())
                .put(LABEL, keyDriver.getTargetId())
                .putIf(CATEGORIES, ArrayUtils.isNotEmpty(keyDriver.getTargetCategories()),
                    () -> getFieldCategories(keyDriver.getTargetCategories()))
                .build();
    }

    private static JSONArray getInputFields(KeyDriver keyDriver) {
        JSONArray inputFieldJson = new JSONArray();
        keyDriver.getInputFields()
                .stream()
                .map(KeyDriverSerializer::getInputField)
                .forEach(inputFieldJson::add);
        return inputFieldJson;
    }

    /**
     * Importance is left out when it is NaN or infinite, which keeps non-finite numbers out of the
     * JSON. Categories are copied from the iterable into a String array and are left out when the
     * collection is null or empty.
     */
    private static JSONObject getInputField(InputField inputField) {
        return new JsonBuilder()
                .put(ID, inputField.getId())
                .put(LABEL, inputField.getLabel())
                .putIf(IMPORTANCE,
                        Double.isFinite(inputField.getImportance()),
                        inputField::getImportance)
                .putIf(CATEGORIES,
                        CollectionUtils.isNotEmpty(inputField.getCategories()),
                        () -> getFieldCategories(Iterables.toArray(inputField.getCategories(),
                                String.class)))
                .build();
    }

    private static JSONArray getFieldCategories(String[] categories) {
        JSONArray arr = new JSONArray();
        Arrays.stream(categories).forEach(arr::add);
        return arr;
    }

    /**
     * Each recommendation is converted on its own, and one whose toJSON throws is logged and left
     * out, so the array can be shorter than getVis().
     */
    private static JSONArray getVis(KeyDriver keyDriver) {
        JSONArray visJson = new JSONArray();
        for (VisRecommendation visRecomendation : keyDriver.getVis()) {
            try {
                visJson.add(visRecomendation.toJSON());
            } catch (JSONException e) {
                LOG.warn("Error adding vis recommendation to JSON array. Reason: " + e.getMessage(), e);
            }
        }
        return visJson;
    }

    private static JSONObject getTreeDetails(KeyDriver keyDriver) {
        return ((Tree) keyDriver).getStructure();
    }

    /**
     * Fluent wrapper around a single JSONObject; build returns that same instance rather than a
     * copy, so a put after build still changes the returned object.
     */
    static class JsonBuilder {
        private JSONObject obj = new JSONObject();

        public JsonBuilder() {
        }

        public JsonBuilder put(String key, Object value) {
            tryPut(key, value);
            return this;
        }

        /**
         * The supplier is called only when the predicate is true, so callers can pass casts or
         * lookups that would fail for the excluded case, as the tree details and categories do.
         */
        public JsonBuilder putIf(String key, boolean predicate, Supplier<Object> value) {
            if (predicate) {
                tryPut(key, value.get());
            }
            return this;
        }

        public JSONObject build() {
            return obj;
        }

        private void tryPut(String key, Object value) {
            try {
                obj.put(key, value);
            } catch (JSONException e) {
                LOG.warn("Error adding key to JSON object. Reason: " + e.getMessage(), e);
            }
        }
    }

}
