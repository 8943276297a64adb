/*
 * Checks a JSON-stat object before conversion, throwing BadParametersException at the first rule
 * it breaks; passing means no exception was thrown. validate runs the checks in a fixed order, and
 * later checks depend on earlier ones: the typed getters assume the type checks passed, and the
 * per-dimension checks read "size" at the same position as each id, which needs the id and size
 * lengths to match. The object holds only the document and returns no results.
 */
package com.ibm.bi.predict.source.builder;

import static java.lang.String.format;

import com.ibm.bi.predict.dataaccess.json.JsonHelpers;
import com.ibm.bi.predict.dataaccess.jsonstat.JsonStat;
import com.ibm.bi.predict.exceptions.BadParametersException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

public class JsonStatValidator {

    private static final String VERSION_KEY = "version";
    private static final String ID_KEY = "id";
    private static final String SIZE_KEY = "size";
    private static final String VALUE_KEY = "value";
    private static final String ROLE_KEY = "role";
    private static final String DIMENSION_KEY = "dimension";
    private static final String CATEGORY_KEY = "category";
    private static final String INDEX_KEY = "index";
    private static final String LABEL_KEY = "label";
    private static final String TIME_KEY = "time";

    /**
     * The document under check; package-private and set once by the constructor.
     */
    JSONObject json;

    private JsonStatValidator(final JSONObject json) {
        this.json = json;
    }

    public static JsonStatValidator make(final JSONObject json) {
        return new JsonStatValidator(json);
    }

    /**
     * The order is a precondition chain: presence, then types, then content. Moving
     * validateDimension ahead of validateSize, for example, could make it read a "size" position
     * that does not exist.
     */
    public void validate() {
        validateRequiredKeys();
        validateTypes();
        validateVersion();
        validateId();
        validateSize();
        validateValue();
        validateRole();
        validateDimension();
    }

    /**
     * All six keys must be present; that includes "role", which validateTypes only type-checks
     * when present.
     */
    private void validateRequiredKeys() {
        String[] requiredKeys = {VERSION_KEY, ID_KEY, SIZE_KEY, VALUE_KEY, ROLE_KEY, DIMENSION_KEY};
        Arrays.stream(requiredKeys).forEach(key -> {
            if (!json.containsKey(key)) {
                throw new BadParametersException("Missing required JSON stat property - key=" + key);
            }
        });
    }

    /**
     * The version must be one of JsonStat.SUPPORTED_VERSIONS; validateTypes has already made sure
     * it is a string.
     */
    private void validateVersion() {
        String version = JsonHelpers.getString(json, VERSION_KEY);
        if (!JsonStat.SUPPORTED_VERSIONS.contains(version)) {
            throw new BadParametersException(format("Unsupported json stat version %s", version));
        }
    }

    /**
     * "class" is optional but must be a string when present. "value" may be an array (dense) or an
     * object (sparse), "id" and "size" must be arrays, and "role" and "dimension" must be objects.
     */
    private void validateTypes() {
        if (!JsonHelpers.hasStringKey(json, VERSION_KEY)) {
            throw new BadParametersException("Unsupported format for JSON stat property - key=" + VERSION_KEY);
        }
        if (json.containsKey("class") && !JsonHelpers.hasStringKey(json, "class")) {
            throw new BadParametersException("Unsupported format for JSON stat property - key=class");
        }
        if (!JsonHelpers.hasArrayKey(json, VALUE_KEY) && !JsonHelpers.hasObjectKey(json, VALUE_KEY)) {
            throw new BadParametersException("Unsupported format for JSON stat property - key=" + VALUE_KEY);
        }
        if (!JsonHelpers.hasArrayKey(json, ID_KEY)) {
            throw new BadParametersException("Unsupported format for JSON stat property - key=" + ID_KEY);
        }
        if (!JsonHelpers.hasArrayKey(json, SIZE_KEY)) {
            throw new BadParametersException("Unsupported format for JSON stat property - key=" + SIZE_KEY);
        }
        if (json.containsKey(ROLE_KEY) && !JsonHelpers.hasObjectKey(json, ROLE_KEY)) {
            throw new BadParametersException("Unsupported format for JSON stat property - key=role");
        }
        if (!JsonHelpers.hasObjectKey(json, DIMENSION_KEY)) {
            throw new BadParametersException("Unsupported format for JSON stat property - key=" + DIMENSION_KEY);
        }
    }

    /**
     * Rejects the first repeated id; later code builds maps keyed by dimension id and relies on
     * each id being unique.
     */
    private void validateId() {
        JSONArray idArray = JsonHelpers.getArray(json, ID_KEY);
        Set<String> idSet = new HashSet<>();

        for (int i = 0; i < idArray.size(); i++) {
            String id = JsonHelpers.getString(idArray, i);
            if (idSet.contains(id)) {
                throw new BadParametersException(format("Duplicate id [%s]", id));
            }
            idSet.add(id);
        }
    }

    /**
     * The number of cells is the product of all sizes; e.g. sizes [2, 3, 4] give 24. Dense mode
     * must supply exactly that many values, while sparse mode only bounds the ordinals.
     */
    private void validateValue() {
        int maxSize = maxValueSize();
        if (isDenseMode()) {
            validateValueDense(maxSize);
        } else {
            validateValueSparse(maxSize);
        }
    }

    /**
     * In dense mode each array position is an ordinal, so the length must equal the product
     * exactly, no more and no fewer.
     */
    private void validateValueDense(final int maxSize) {
        JSONArray values = JsonHelpers.getArray(json, VALUE_KEY);
        if (maxSize != values.size()) {
            throw new BadParametersException("Invalid number of values in values array. In dense mode it should be: " + maxSize);
        }
    }

    /**
     * Each sparse key must parse as an integer in [0, maxSize - 1]; with sizes [2, 3] key "6" is
     * rejected. A key that is not an integer makes Integer.parseInt throw NumberFormatException
     * rather than BadParametersException. Fewer keys than maxSize is allowed.
     */
    private void validateValueSparse(final int maxSize) {
        JSONObject valueObj = JsonHelpers.getObject(json, VALUE_KEY);
        Iterator<String> it = valueObj.keys();
        while (it.hasNext()) {
            int ordinal = Integer.parseInt(it.next());
            if (ordinal < 0 || ordinal >= maxSize) {
                throw new BadParametersException(format("Value ordinal out of range: %d. Valid range is [%d, %d]", ordinal, 0, maxSize - 1));
            }
        }
    }

    /**
     * Each dimension id needs exactly one size, paired by position.
     */
    public void validateSize() {
        if (JsonHelpers.getArray(json, ID_KEY).size() != JsonHelpers.getArray(json, SIZE_KEY).size()) {
            throw new BadParametersException("Size of id and size arrays don't match");
        }
    }

    /**
     * "role" must hold a non-empty "time" array, and every entry in it must name an id in the "id"
     * array. Other roles are not checked.
     */
    public void validateRole() {
        JSONObject role = JsonHelpers.getObject(json, ROLE_KEY);

        if (!JsonHelpers.hasArrayKey(role, TIME_KEY)) {
            throw new BadParametersException("A time role is required");
        }

        JSONArray timeRole = JsonHelpers.getArray(role, TIME_KEY);
        if (timeRole.isEmpty()) {
            throw new BadParametersException("At least one dimension with the time role is required");
        }

        Set<String> idSet = JsonHelpers.getStringSet(json, ID_KEY);
        for (int i = 0; i < timeRole.size(); i++) {
            String timeDimension = JsonHelpers.getString(timeRole, i);
            if (!idSet.contains(timeDimension)) {
                throw new BadParametersException(format("Dimension id [%s] in time role does not match any value in the id array", timeDimension));
            }
        }
    }

    /**
     * Every id needs an entry in "dimension", and that entry is checked with its position so sizes
     * can be looked up. Extra dimension keys are searched for only when there are more dimension
     * keys than ids; if every id is present and the counts are equal, there can be no extra keys.
     */
    public void validateDimension() {
        JSONArray idArray = JsonHelpers.getArray(json, ID_KEY);
        Set<String> idSet = new HashSet<>();

        JSONObject dimensionObj = JsonHelpers.getObject(json, DIMENSION_KEY);
        for (int i = 0; i < idArray.size(); i++) {
            String id = JsonHelpers.getString(idArray, i);
            idSet.add(id);
            validateDimensionId(dimensionObj, id, i);
        }
        if (dimensionObj.size() > idArray.size()) {
            for (String key : JsonHelpers.keys(dimensionObj)) {
                if (!idSet.contains(key)) {
                    throw new BadParametersException(format("Dimension id [%s] does not match any value in the id array", key));
                }
            }
        }
    }

    /**
     * The dimension entry must exist and is read as an object before its "category" is checked.
     */
    private void validateDimensionId(final JSONObject dimensionObj, final String id, final int idx) {
        if (!dimensionObj.containsKey(id)) {
            throw new BadParametersException(format("Id [%s] not found in dimension object", id));
        }
        validateCategory(JsonHelpers.getObject(dimensionObj, id), id, idx);
    }

    /**
     * "category" is required. The index is checked first, and the label is then checked as
     * optional; when the index is missing, validateIndex has already checked the label as
     * required.
     */
    private void validateCategory(final JSONObject dimensionId, final String id, final int idx) {
        if (!dimensionId.containsKey(CATEGORY_KEY)) {
            throw new BadParametersException(format("Dimension %s does not contain a category key", id));
        }
        JSONObject category = JsonHelpers.getObject(dimensionId, CATEGORY_KEY);
        validateIndex(category, id, idx);
        validatCategoryLabel(category, id, idx, false);
    }

    /**
     * Without an "index", a label object becomes mandatory. Otherwise "index" must be an array or
     * an object; any other type, such as a string, is rejected.
     */
    private void validateIndex(final JSONObject category, final String id, final int idx) {
        if (!category.containsKey(INDEX_KEY)) {
            validatCategoryLabel(category, id, idx, true);
        } else {
            if (JsonHelpers.hasArrayKey(category, INDEX_KEY)) {
                validateIndexArray(JsonHelpers.getArray(category, INDEX_KEY), id, idx);
            } else if (JsonHelpers.hasObjectKey(category, INDEX_KEY)) {
                validateIndexObject(JsonHelpers.getObject(category, INDEX_KEY), id, idx);
            } else {
                throw new BadParametersException("Unsupported format index property in dimension " + id);
            }
        }
    }

    /**
     * An index array must list exactly as many categories as this dimension's size.
     */
    private void validateIndexArray(final JSONArray index, final String id, final int idx) {
        int dimSize = dimensionSize(idx);
        if (index.size() != dimSize) {
            throw new BadParametersException(format("Invalid number of categories for dimension %s. It should be: %d", id, dimSize));
        }
    }

    /**
     * An index object needs one entry per category, and each position must fall in [0, size - 1];
     * e.g. with size 3 a position of 3 is rejected.
     */
    private void validateIndexObject(final JSONObject index, final String id, final int idx) {
        int dimSize = dimensionSize(idx);
        if (index.size() != dimSize) {
            throw new BadParametersException(format("Invalid number of categories for dimension %s. It should be: %d", id, dimSize));
        }

        Iterator<String> it = index.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (JsonHelpers.getInt(index, key) < 0 || JsonHelpers.getInt(index, key) >= dimSize) {
                throw new BadParametersException(format("Index out of range for dimension %s and member %s. Valid range is [0, %d]", id, key, dimSize - 1));
            }
        }
    }

    /**
     * A label object, when present, must have exactly as many entries as the dimension's size.
     * When it is required (no index), it must also have exactly one entry, so that dimension's
     * size must be 1. A label that is not an object counts as absent: it passes when optional and
     * fails when required.
     */
    private void validatCategoryLabel(final JSONObject category, final String id, final int idx, final boolean required) {
        if (JsonHelpers.hasObjectKey(category, LABEL_KEY)) {
            JSONObject label = JsonHelpers.getObject(category, LABEL_KEY);
            JSONArray sizeArray = JsonHelpers.getArray(json, SIZE_KEY);

            if (required && label.size() != 1) {
                throw new BadParametersException(format("Invalid number of labels for dimension %s. It should be 1 when there is no index element", id));
            }
            if (label.size() != JsonHelpers.getInt(sizeArray, idx)) {
                throw new BadParametersException(format("Number of labels for dimension %s does not match size [%d] in the size array", id, JsonHelpers.getInt(sizeArray, idx)));
            }
        } else {
            if (required) {
                throw new BadParametersException(format("Category label is required for dimension %s", id));
            }
        }
    }

    /**
     * Multiplies all sizes starting from 1, so an empty size array gives 1.
     */
    private int maxValueSize() {
        return JsonHelpers.getIntList(json, SIZE_KEY).stream()
                .reduce(1, (s1, s2) -> s1 * s2);
    }

    /**
     * Dense when "value" is an array; after validateTypes the only other possibility is an object,
     * which is sparse.
     */
    private boolean isDenseMode() {
        return JsonHelpers.hasArrayKey(json, VALUE_KEY);
    }

    /**
     * idx is the dimension's position in "id"; validateSize has ensured "size" has an entry there.
     */
    private int dimensionSize(final int idx) {
        JSONArray sizeArray = JsonHelpers.getArray(json, SIZE_KEY);
        return JsonHelpers.getInt(sizeArray, idx);
    }

    private boolean isNumber(final Object obj) {
        return obj instanceof Integer;
    }
}
