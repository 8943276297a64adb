package com.ibm.bi.predict.explore.nlt.provider;

import com.ibm.bi.predict.explore.Tag;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Provides information on tags associated with insights.
 * An insight can have one or more tags classifying it.
 * A JSON file communicates the mapping from insight to tags.
 * <p>
 * By default this is file "insight-tags.json" from classpath that maps insights
 * to a list of tag names.
 */
public class TagsProvider {

    /**
     * This class is not instantiable.
     */
    private TagsProvider() {
    }

    /**
     * LOGGER is declared before the static block that uses it. Moving it below the block would
     * leave it null while load runs.
     */
    private static final Logger LOGGER = PredictLoggerFactory.getLogger(TagsProvider.class);

    // map of insight key -> tags
    private static final Map<String, Set<Tag>> tags;

    static final String RESOURCE_FILE = "insight-tags.json";

    // load the default tag file at class init
    static {
        // Loading never throws from class initialisation. On failure the map may be empty or
        // partial, and each problem is logged as a warning.
        Tuple<Map<String, Set<Tag>>, List<String>> result = load(RESOURCE_FILE);
        tags = result._1;
        result._2.forEach(LOGGER::warn);
    }

    /**
     * Load insight to tag mapping from JSON encoded resource file.
     *
     * @param filename name of resource file
     * @return tuple of map(insight, set of tags) and list of errors
     */
    static Tuple<Map<String, Set<Tag>>, List<String>> load(String filename) {
        Map<String, Set<Tag>> map = new HashMap<>();
        List<String> errors = new ArrayList<>();

        // Uses the context class loader of the thread that first triggers initialisation of this
        // class.
        try (InputStream annotationStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(filename)) {
            if (annotationStream == null)
                throw new FileNotFoundException("File not found");
            JSONObject json = new JSONObject(annotationStream);
            annotationStream.close();
            parse(json, map, errors);
        } catch (Exception e) {
            String msg = "Error loading '" + filename + "': " + e.getMessage();
            LOGGER.debug(msg, e);
            errors.add(msg);
        }
        return new Tuple<>(map, errors);
    }

    /**
     * Parse JSON to populate the map(insight, set of tags)
     *
     * @param json   encoded map insight -> tags
     * @param map    output map
     * @param errors output errors, will be appended with error strings
     * @throws JSONException if an error occurs accessing json
     */
    static void parse(JSONObject json, Map<String, Set<Tag>> map, List<String> errors) throws JSONException {
        for (Object k : json.keySet()) {
            String insightName = k.toString();
            // A value that is not an array throws JSONException, which abandons all remaining
            // keys.
            JSONArray values = json.getJSONArray(insightName);
            Set<Tag> tags = new HashSet<>();
            for (Object v : values) {
                String tagName = v.toString();
                Tag tag = Tag.fromString(tagName);
                // Unknown tag names are skipped and reported, but the key is still mapped,
                // possibly to an empty set.
                if (tag != null)
                    tags.add(tag);
                else
                    errors.add("Unknown tag name '" + tagName + "' for key '" + k + "'");
            }
            map.put(insightName, tags);
        }
    }

    /**
     * Accessor for set of known insights
     *
     * @return set of insight keys.
     */
    public static Set<String> keySet() {
        // Returns the key set of the shared static map itself.
        return tags.keySet();
    }

    /**
     * Lookup tags for key
     *
     * @param key insight key
     * @return tags for the key or an empty set, not null.
     */
    public static Set<Tag> getTags(String key) {
        // An unknown key gets an immutable empty set.
        return tags.getOrDefault(key, Collections.emptySet());
    }

}
