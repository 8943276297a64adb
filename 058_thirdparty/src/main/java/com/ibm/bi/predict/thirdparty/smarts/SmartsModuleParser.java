package com.ibm.bi.predict.thirdparty.smarts;

import static com.ibm.bi.predict.dataaccess.json.JsonHelpers.getArray;
import static com.ibm.bi.predict.dataaccess.json.JsonHelpers.getDouble;
import static com.ibm.bi.predict.dataaccess.json.JsonHelpers.getObjFromArray;
import static com.ibm.bi.predict.dataaccess.json.JsonHelpers.getObject;
import static com.ibm.bi.predict.dataaccess.json.JsonHelpers.getString;

import com.ibm.bi.predict.dataaccess.json.JsonHelpers;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

/**
 * Parses a JSONObject containing the expected Smarts module object
 *
 * <p>
 * The getting of this module object is handled by {@link com.ibm.bi.predict.thirdparty.BIService}.
 * </p>
 *
 * <p>
 * This does not do any caching of results - all are computed at request time.
 * </p>
 */
public class SmartsModuleParser {
    private static final Logger logger = PredictLoggerFactory.getLogger(SmartsModuleParser.class);

    private final JSONObject smartsModuleJson;

    public SmartsModuleParser(JSONObject smartsModuleJson) {
        this.smartsModuleJson = smartsModuleJson;
    }

    public static SmartsModule parse(JSONObject smartsModuleJson) {
        logger.debug("Parsing Smarts module JSON - json={}", smartsModuleJson);

        SmartsModuleParser parser = new SmartsModuleParser(smartsModuleJson);

        // The id is read now. Concepts are resolved against the held JSON each time they are asked
        // for.
        return new SmartsModule(parser.id(), parser::conceptsForField);
    }

    public String id() {
        return getString(smartsModuleJson, "id");
    }

    /**
     * Relies on fieldJson throwing IllegalArgumentException for a missing field. That case is
     * logged and returns false.
     */
    public boolean fieldExists(String fieldId) {
        try {
            fieldJson(fieldId);

            return true;
        } catch (IllegalArgumentException e) {
            logger.warn("Could not find field - field={}", fieldId, e);

            return false;
        }
    }

    /**
     * Gets a list of Smarts concepts for the given field.
     *
     * <p>
     * If the field exists, a list of {@link Concept}s will be returned. Each will have the respective ID and confidence
     * from the JSON.
     * </p>
     *
     * <p>
     * If the field does not exist, an empty list will be returned.
     * </p>
     *
     * @param fieldId the ID of the field to get the concepts for.
     * @return the list of the concepts. May not be {@code null}. May be empty.
     */
    public List<Concept> conceptsForField(String fieldId) {
        logger.info("Getting Smarts concepts for field - field={}", fieldId);

        // A missing field yields an empty list rather than an exception. The field is then located
        // a second time below.
        if (!fieldExists(fieldId)) {
            return Collections.emptyList();
        }

        return JsonHelpers.streamObjects(rawConceptsForField(fieldId))
                .map(this::parseRawConcept)
                .collect(Collectors.toList());
    }

    private Concept parseRawConcept(JSONObject rawConcept) {
        // Reads the "conceptID" and "confidence" keys of each concept object.
        String id = getString(rawConcept, "conceptID");

        double confidence = getDouble(rawConcept, "confidence");

        return new Concept(id, confidence);
    }

    /**
     * When several fields share an id, the first one wins.
     */
    private JSONObject fieldJson(String id) {
        return JsonHelpers.streamObjects(fieldsJson())
                .filter(isField(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Could not find field: " + id));
    }

    private Predicate<JSONObject> isField(String id) {
        return fieldJson -> {
            JSONObject column = getObject(fieldJson, "column");

            // Fields are matched on column.idForExpression.
            return id.equals(getString(column, "idForExpression"));
        };
    }

    private JSONArray rawConceptsForField(String fieldId) {
        JSONObject field = fieldJson(fieldId);

        // Path read: datasets[0].item[].column.semanticInfo.concepts.
        return getArray(getObject(getObject(field, "column"), "semanticInfo"), "concepts");
    }

    private JSONArray fieldsJson() {
        return getArray(data(), "item");
    }

    /**
     * Only the first dataset is searched.
     */
    private JSONObject data() {
        return getObjFromArray(getArray(smartsModuleJson, "datasets"), 0);
    }
}
