/*
 * Turns a JSON parameter object into FastPatternParams by reading the version, target index,
 * driver indices, methods, locale and sampledData flag. getValue throws BadParametersException for
 * a missing or mistyped key when it is given an error message; with a null message it returns null
 * instead, which makes the key optional. getValueOrDefault falls back to a default value and logs
 * a warning. Method names are deduplicated, and "drivers" expands to one-way, two-way and tree.
 */
package com.ibm.bi.predict.fastpattern;

import com.ibm.bi.predict.fastpattern.algorithm.AlgorithmType;
import com.ibm.bi.predict.fastpattern.exceptions.BadParametersException;
import com.ibm.bi.predict.fastpattern.exceptions.UnparseableParametersException;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * The class responsible for parsing the JSON parameters and building an instance of FastPatternParams.
 * Supplied parameters are validated as they get parsed.
 */
public class ParamsParser {
    private static final Logger LOG = PredictLoggerFactory.getLogger(ParamsParser.class);

    private static final String DATA_ITEMS = "dataItems";
    private static final String TARGET = "target";
    private static final String PARAMS_PARSER_PARSE = "ParamsParser.parse: ";
    private static final String VERSION = "version";
    private static final String METHODS = "methods";
    private static final String LOCALE = "locale";
    private static final String SAMPLEDDATA = "sampledData";

    private ParamsParser() {}

    /**
     * Parse supplied parameters into FastPatternParams instance. The parameters supplied to the method must be
     * a valid JSON with all required fields present. Otherwise an instance of <code>BadParametersException</code>
     * will be thrown.
     * @see com.ibm.bi.predict.fastpattern.exceptions.BadParametersException
     * @param params a non-null JSON object.
     * @return the parsed parameters object.
     */
    public static FastPatternParams parse(JSONObject params) {
        // A null object is reported as unparseable rather than as bad parameters.
        if (params == null) {
            throw new UnparseableParametersException("Could not parse parameters due to malformed json");
        }
        
        String version = getValue(String.class, params, VERSION, "Can not find version in parameter");
        // The non-null error message makes getValue throw instead of returning null, so no null
        // reaches the unboxing to int.
        int targetIndex = getValue(Integer.class, params, TARGET, "Can not find target in parameter");
        final int[] driversIndexes = parseDriversIndexes(params);
        final AlgorithmType[] methods = parseAlgorithmArray(params);
        // A null message makes locale optional; when it is missing or not a string, locale is
        // null.
        final String locale = getValue(String.class, params, LOCALE, null);
        Boolean defaultVal = false;
        // A missing, null or non-Boolean value yields false, with a warning logged.
        final boolean sampledData = getValueOrDefault(Boolean.class, params, SAMPLEDDATA, defaultVal);

        return new FastPatternParams(version, targetIndex, driversIndexes, methods, locale, sampledData);
    }

    private static AlgorithmType[] parseAlgorithmArray(JSONObject json) {
        // A missing or non-array value gives null here, which leads to all methods running.
        final JSONArray array = getValue(JSONArray.class, json, METHODS, null);

        // if methods are missing or empty, execution will continue with all methods
        if (array == null || array.isEmpty()) {
            return allMethods();
        }

        // The TreeSet drops duplicates and orders by AlgorithmType's natural ordering; for
        // example, ["tree", "drivers"] yields one entry each for oneway, twoway and tree.
        final Set<AlgorithmType> methods = new TreeSet<>();
        for (int i = 0; i < array.size(); i++) {
            try {
                // "drivers" is an alias that adds the one-way, two-way and tree methods.
                if ("drivers".equals(array.getString(i))) {
                    methods.add(AlgorithmType.fromString("oneway"));
                    methods.add(AlgorithmType.fromString("twoway"));
                    methods.add(AlgorithmType.fromString("tree"));
                } else {
                    methods.add(AlgorithmType.fromString(array.getString(i)));
                }
            } catch (Exception e) {
                // Any failure, whether an unknown name or an unreadable element, ends in
                // BadParametersException. getMethodName re-reads the element for the log and
                // throws itself if it cannot.
                final String badMethodName = getMethodName(array, i);
                LOG.error(String.format("%s: %s", "Unrecognized method" + badMethodName, e));
                throw new BadParametersException("Unrecognized method");
            }
        }

        return methods.toArray(new AlgorithmType[methods.size()]);
    }

    private static String getMethodName(JSONArray methods, int idx) {
        try {
            return methods.getString(idx);
        } catch (JSONException e) {
            LOG.error("Unrecognized method", e);
            throw new BadParametersException("Unrecognized method");
        }
    }

    private static AlgorithmType[] allMethods() {
        LOG.debug("No methods specified. Running all methods.");
        // When methods are missing or empty, every AlgorithmType value is returned.
        return AlgorithmType.values();
    }

    private static int[] parseDriversIndexes(JSONObject json) {
        // dataItems is required, so a missing value or one that is not an array throws
        // BadParametersException.
        JSONArray array = getValue(JSONArray.class, json, DATA_ITEMS, "Can not find dataItems in parameter");

        final int[] driversIndexes = new int[array.size()];
        for (int i = 0; i < array.size(); i++) {
            try{
                // Each value is read as a long and narrowed to int, so out-of-range values wrap;
                // for example, 4294967297 becomes 1.
                driversIndexes[i] = (int) array.getLong(i);
            }catch(JSONException e){
                LOG.debug("Can not find dataItems in parameter", e);
                // The message is non-null, so this always throws, and one non-numeric element
                // aborts parsing.
                returnNullOrThrow("Can not find dataItems in parameter");
            }
        }
        return driversIndexes;
    }

    private static <T> T getValue(final Class<T> clazz, JSONObject json, final String key, final String errorMessage) {
        try {
            // A missing key or a ClassCastException from a wrong type is caught below and handled
            // the same way as a null value.
            final T value = clazz.cast(json.get(key));

            if (value != null) {
                return value;
            }
            return returnNullOrThrow(errorMessage);
        } catch (Exception e) {
            LOG.debug(String.format(e.getMessage(), e));
            return returnNullOrThrow(errorMessage);
        }
    }

    private static <T> T getValueOrDefault(final Class<T> clazz, JSONObject json, final String key, final T defaultVal) {
        try {
            // A missing key, a null value or a failed cast all return the default, with a warning
            // logged.
            if (!json.has(key) || json.get(key) == null) {
                return logMissingAndReturnDefault(key, defaultVal);
            } else {
                return clazz.cast(json.get(key));
            }
        } catch (Exception e) {
            LOG.debug(e.getMessage(), e);
            return logMissingAndReturnDefault(key, defaultVal);
        }
    }

    private static <T> T returnNullOrThrow(String errorMessage) {
        // A non-null message means the value is required: it is logged with the parser prefix and
        // thrown. A null message means the value is optional, and null is returned.
        if (errorMessage != null) {
            LOG.error(PARAMS_PARSER_PARSE + errorMessage);
            throw new BadParametersException(errorMessage);
        }
        return null;
    }

    private static <T> T logMissingAndReturnDefault(final String key, final T defaultVal) {
        LOG.warn(String.format("Parameter %s missing, assigning default value: %s", key, defaultVal.toString()));
        return defaultVal;
    }
}
