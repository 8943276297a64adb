/*
 * Keyed settings store for fast pattern detection, built on DataContext; most settings live under
 * keys starting with "fpd.config.", while the accuracy measures and tree parameters are plain
 * fields. Values arrive three ways: mixinParameters copies them from a request JSON, addConfig
 * copies them from a FastPatternConfig, and addParams adds data store parameters. Getters read
 * them back and convert JSON into typed values such as AlgorithmType arrays and FieldIdAndType
 * lists, throwing BadParametersException when a required key is absent. Requested methods are
 * normalised by processMethods, so a null or empty list means all methods and "drivers" expands to
 * three methods.
 */
package com.ibm.bi.predict.fastpattern;

import com.google.common.primitives.Ints;
import com.ibm.bi.predict.algorithms.EvaluationStatistic;
import com.ibm.bi.predict.algorithms.tree.util.TreeParameters;
import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.data.DataContext;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.fastpattern.algorithm.AlgorithmType;
import com.ibm.bi.predict.fastpattern.util.FastPatternConfig;
import com.ibm.bi.predict.thirdparty.FieldIdAndType;
import com.ibm.bi.predict.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Holds the parameters and configuration for fast pattern detection
 */
public class FastPatternContext extends DataContext {

  /**
   * Every key carries CONFIG_PREFIX, which configPrefix() also returns.
   */
  public static class ConfigKeys {
    public static final String CONFIG_PREFIX = "fpd.config.";
    public static final String MAX_KEY_DRIVERS_TO_RETURN = CONFIG_PREFIX + "maxKeyDriversToReturn";
    public static final String USE_PARALLEL_PROCESSING = CONFIG_PREFIX + "useParallelProcessing";
    public static final String ALLOW_KEY_DRIVER_CATEGORICAL_TARGET = CONFIG_PREFIX + "allowKeyDriverCategoricalTarget";
    public static final String DRIVER_SEARCH_PAIRS = CONFIG_PREFIX + "driverSearchPairs";
    public static final String P_VALUE_FOR_TESTS = CONFIG_PREFIX + "pValueForTests";
    public static final String MINIMUM_ADJUSTED_R_SQUARED = CONFIG_PREFIX + "minimumAdjustedRSquared";
    public static final String IMPROVEMENT_THRESHOLD = CONFIG_PREFIX + "improvementThreshold";
    public static final String MODERATE_ACCURACY_THRESHOLD = CONFIG_PREFIX + "moderateAccuracyThreshold";
    public static final String STRONG_ACCURACY_THRESHOLD = CONFIG_PREFIX + "strongAccuracyThreshold";
    public static final String DATASET_ID = CONFIG_PREFIX + "datasetId";
    public static final String TARGET = CONFIG_PREFIX + "target";
    public static final String TARGET_ID = CONFIG_PREFIX + "targetId";
    public static final String INPUTS = CONFIG_PREFIX + "inputs";
    public static final String METHODS = CONFIG_PREFIX + "methods";
    public static final String VERSION = CONFIG_PREFIX + "version";
    public static final String FILTERS = CONFIG_PREFIX + "filters";
    public static final String DATA_FILTERS = CONFIG_PREFIX + "dataFilters";
    public static final String CATEGORICAL_CHISQUARE_ADJUST_THRESHOLD =
        CONFIG_PREFIX + "categoricalChisquareAdjustThreshold";
    public static final String MINIMUM_CATEGORY_FREQUENCY =
        CONFIG_PREFIX + "minimumCategoryFrequency";
  }

  /**
   * Defaults stay in force until addConfig or a setter replaces them; mixinParameters never
   * changes these fields.
   */
  private EvaluationStatistic accuracyMeasureContTarget = EvaluationStatistic.ADJ_R2;
  private EvaluationStatistic accuracyMeasureCatTarget =
      EvaluationStatistic.CLASSIFICATION_ACCURACY;

  /**
   * Default tree settings for each target kind; getTargetCategorySortingStrategy reads the
   * categorical one.
   */
  private TreeParameters categoricalTreeParameters = TreeParameters.categorical();
  private TreeParameters continuousTreeParameters = TreeParameters.continuous();

  /**
   * Copies request values into the store key by key; methods alone go through processMethods,
   * which turns a null or empty value into the full method list and "drivers" into its three
   * methods.
   */
  @Override
  public FastPatternContext mixinParameters(JSONObject params) {
    // sampledData is the only key copied without the fpd.config. prefix, and isSampledData reads
    // it under the same bare name.
    setIfPresent("sampledData", params);
    setIfPresent(ConfigKeys.MAX_KEY_DRIVERS_TO_RETURN, params);
    setIfPresent(ConfigKeys.USE_PARALLEL_PROCESSING, params);
    setIfPresent(ConfigKeys.ALLOW_KEY_DRIVER_CATEGORICAL_TARGET, params);
    setIfPresent(ConfigKeys.DRIVER_SEARCH_PAIRS, params);
    setIfPresent(ConfigKeys.P_VALUE_FOR_TESTS, params);
    setIfPresent(ConfigKeys.MINIMUM_ADJUSTED_R_SQUARED, params);
    setIfPresent(ConfigKeys.IMPROVEMENT_THRESHOLD, params);
    setIfPresent(ConfigKeys.MODERATE_ACCURACY_THRESHOLD, params);
    setIfPresent(ConfigKeys.STRONG_ACCURACY_THRESHOLD, params);

    setIfPresent(ConfigKeys.DATASET_ID, params);
    setIfPresent(ConfigKeys.TARGET, params);
    setIfPresent(ConfigKeys.TARGET_ID, params);
    setIfPresent(ConfigKeys.INPUTS, params);

    set(ConfigKeys.METHODS, params, this::processMethods);
    setIfPresent(ConfigKeys.VERSION, params);
    setIfPresent(ConfigKeys.FILTERS, params);
    setIfPresent(ConfigKeys.DATA_FILTERS, params);
    setIfPresent(ConfigKeys.CATEGORICAL_CHISQUARE_ADJUST_THRESHOLD, params);
    setIfPresent(ConfigKeys.MINIMUM_CATEGORY_FREQUENCY, params);
    return this;
  }

  /**
   * Add parameters for accessing the data store
   */
  public FastPatternContext addParams(FastPatternParams params) {
    // Delegates to the base class's addParamsInfo and returns this so calls can be chained.
    this.addParamsInfo(params);
    return this;
  }

  /**
   * Add configuration settings
   */
  public FastPatternContext addConfig(FastPatternConfig config) {
    // Each call overwrites whatever values the same keys already held, including values taken from
    // a request.
    setValue(ConfigKeys.MAX_KEY_DRIVERS_TO_RETURN, config.maxKeyDriversToReturn());
    setValue(ConfigKeys.USE_PARALLEL_PROCESSING, config.useParallelProcessing());
    setValue(ConfigKeys.ALLOW_KEY_DRIVER_CATEGORICAL_TARGET,
        config.getAllowKeyDriverCategoricalTarget());
    setValue(ConfigKeys.P_VALUE_FOR_TESTS, config.pValueForTests());
    setValue(ConfigKeys.MINIMUM_ADJUSTED_R_SQUARED, config.minimumAdjustedRSquared());
    setValue(ConfigKeys.IMPROVEMENT_THRESHOLD, config.minimumImprovementThreshold());
    setValue(ConfigKeys.MODERATE_ACCURACY_THRESHOLD, config.moderateAccuracyThreshold());
    setValue(ConfigKeys.STRONG_ACCURACY_THRESHOLD, config.strongAccuracyThreshold());
    // These four values go into fields, not keys, so they replace the defaults or any earlier
    // setter calls.
    accuracyMeasureContTarget = config.accuracyMeasureContTarget();
    accuracyMeasureCatTarget = config.accuracyMeasureCatTarget();
    categoricalTreeParameters = config.getCategoricalTreeParameters();
    continuousTreeParameters = config.getContinuousTreeParameters();
    List<Integer> driverSearchPairs = new ArrayList<>();
    for (int i : config.driverSearchPairs()) {
      driverSearchPairs.add(i);
    }
    setValue(ConfigKeys.DRIVER_SEARCH_PAIRS, driverSearchPairs);
    return this;
  }

  /**
   * Loads the data context properties from the given JSON
   */
  public FastPatternContext loadDataContextProperties(JSONObject obj) {
    // Parses the base data context properties; the factory calls this before mixinParameters on
    // the same JSON.
    super.parseJson(obj);
    return this;
  }

  /**
   * Converts each stored name with AlgorithmType::fromString; when no methods key is present it
   * throws BadParametersException instead of returning an empty array.
   */
  public AlgorithmType[] getMethods() {
    return getStringListOpt(ConfigKeys.METHODS)
        .map(l -> l.stream().map(AlgorithmType::fromString).toArray(AlgorithmType[]::new))
        .orElseThrow(BadParametersException::new);
  }

  public Optional<String> getTargetId() {
    return getTarget().map(FieldIdAndType::id);
  }

  /**
   * The target must be a JSON object; its id and type strings are read with
   * JsonUtils.getRequiredString and paired by FieldIdAndType.from.
   */
  public Optional<FieldIdAndType> getTarget() {
    return getJsonObjectOpt(ConfigKeys.TARGET).map(this::fieldObjToTuple);
  }

  public Optional<List<FieldIdAndType>> getInputs() {
    return getJsonArrayOpt(ConfigKeys.INPUTS)
        .map(arr -> {
          // The type of the first element decides the format of the whole array, and typedStream
          // casts every element to that type; a list of plain ids yields an empty typed list,
          // since ids carry no type.
          if (arr.isEmpty() || arr.get(0) instanceof String) {
            // Inputs given as plain ids carry no type information
            return Collections.emptyList();
          } else {
            return typedStream(arr, JSONObject.class)
                .map(this::fieldObjToTuple)
                .collect(Collectors.toList());
          }
        });
  }


  /**
   * Accepts both input formats: ["a","b"] gives [a, b], and [{"id":"a","type":"t"}] gives [a]; an
   * absent key gives an empty Optional, and an empty array gives an empty list.
   */
  public Optional<List<String>> getInputIds() {
    return getJsonArrayOpt(ConfigKeys.INPUTS)
        .map(arr -> {
          if (arr.isEmpty()) {
            return Collections.emptyList();
          } else if (arr.get(0) instanceof String) {
            return typedStream(arr, String.class).collect(Collectors.toList());
          } else {
            return typedStream(arr, JSONObject.class)
                .map(this::fieldObjToTuple)
                .map(FieldIdAndType::id)
                .collect(Collectors.toList());
          }
        });
  }

  public boolean isSampledData() {
    return getBoolean("sampledData", false);
  }

  private FieldIdAndType fieldObjToTuple(JSONObject field) {
    final String id = JsonUtils.getRequiredString(field, "id");
    final String type = JsonUtils.getRequiredString(field, "type");
    return FieldIdAndType.from(id, type);
  }

  /**
   * Reads the same inputs key as getInputs, here as a list of integers, and throws
   * BadParametersException when the key is absent.
   */
  public int[] getDriverIndices() {
    return getIntListOpt(ConfigKeys.INPUTS)
        .map(Ints::toArray)
        .orElseThrow(BadParametersException::new);
  }

  public String getVersion() {
    return getStringOpt(ConfigKeys.VERSION)
        .orElseThrow(BadParametersException::new);
  }

  public String getDataSetId() {
    return getStringOpt(ConfigKeys.DATASET_ID)
        .orElseThrow(BadParametersException::new);
  }

  public Optional<JSONArray> getFilters() {
    return getJsonArrayOpt(ConfigKeys.FILTERS);
  }

  public Optional<JSONArray> getDataFilters() {
    return getJsonArrayOpt(ConfigKeys.DATA_FILTERS);
  }

  /**
   * Only the first filter is consulted: absent or empty filters give an empty Optional,
   * [{"topcount":10}, …] gives 10, and a first filter without topcount gives Integer.MAX_VALUE.
   */
  public Optional<Integer> getTopCountFromFilters() {
    return getFilters().filter(filters -> !filters.isEmpty())
        .map(filters -> {
          try {
            JSONObject filter = filters.getJSONObject(0);
            if (filter.has("topcount")) {
              return filter.getInt("topcount");
            } else {
              return Integer.MAX_VALUE;
            }
          } catch (JSONException e) {
            // The checked JSONException is wrapped because the lambda passed to map cannot throw
            // it.
            throw new PredictException(
                "Error while getting topcount property from filters. Reason: " + e.getMessage(), e);
          }
        });
  }

  public EvaluationStatistic getAccuracyMeasureContTarget() {
    return accuracyMeasureContTarget;
  }

  public EvaluationStatistic getAccuracyMeasureCatTarget() {
    return accuracyMeasureCatTarget;
  }

  public TreeParameters getCategoricalTreeParameters() {
    return categoricalTreeParameters;
  }

  public TreeParameters getContinuousTreeParameters() {
    return continuousTreeParameters;
  }

  public FastPatternContext setCategoricalTreeParameters(TreeParameters params) {
    this.categoricalTreeParameters = params;
    return this;
  }

  public FastPatternContext setContinuousTreeParameters(TreeParameters params) {
    this.continuousTreeParameters = params;
    return this;
  }

  public FastPatternContext setAccuracyMeasureContTarget(EvaluationStatistic accuracyMeasure) {
    this.accuracyMeasureContTarget = accuracyMeasure;
    return this;
  }

  public FastPatternContext setAccuracyMeasureCatTarget(EvaluationStatistic accuracyMeasure) {
    this.accuracyMeasureCatTarget = accuracyMeasure;
    return this;
  }

  public Comparator<Category> getTargetCategorySortingStrategy() {
    // Sorting follows the categorical tree parameters and the locale stored under the "locale"
    // key.
    return categoricalTreeParameters.getTargetCategorySortingStrategy(getLocale("locale"));
  }

  public double getCategoricalChisquareAdjustThreshold() {
    // Gives 0.0 when the threshold is unset, and getMinCategoryFrequency gives 0.
    return getDouble(ConfigKeys.CATEGORICAL_CHISQUARE_ADJUST_THRESHOLD, 0.0);
  }

  public int getMinCategoryFrequency() {
    return getInt(ConfigKeys.MINIMUM_CATEGORY_FREQUENCY, 0);
  }

  protected String configPrefix() {
    return ConfigKeys.CONFIG_PREFIX;
  }

  private Object processMethods(Object obj) {
    // A null value is accepted and means no methods were requested; any other non-array value is
    // rejected.
    if (obj != null && !(obj instanceof JSONArray)) {
      throw new BadParametersException("Expected 'methods' to be JSON array");
    }

    JSONArray methods = (JSONArray) obj;

    // An absent or empty list is replaced by every method AlgorithmType.allMethods() returns.
    if (methods == null || methods.isEmpty()) {
      try {
        return new JSONArray(AlgorithmType.allMethods());
      } catch (JSONException e) {
        throw new PredictException("Error while creating JSON array. Reason: " + e.getMessage(), e);
      }
    }

    // The TreeSet removes duplicates and sorts the names, so ["tree", "drivers"] stores three
    // distinct entries, with tree counted once.
    Set<String> processed = new TreeSet<>();
    for (int i = 0; i < methods.size(); i++) {
      try {
        String method = methods.getString(i);
        // "drivers" is shorthand for the oneway, twoway and tree methods together.
        if ("drivers".equals(method)) {
          processed.add(AlgorithmType.fromString("oneway").toString());
          processed.add(AlgorithmType.fromString("twoway").toString());
          processed.add(AlgorithmType.fromString("tree").toString());
        } else {
          processed.add(AlgorithmType.fromString(method).toString());
        }
      } catch (JSONException e) {
        // getMethodName reads the element again only to build the message; if that read fails as
        // well, its own BadParametersException is thrown instead.
        throw new BadParametersException("Invalid method name: " + getMethodName(methods, i), e);
      }
    }
    try {
      return new JSONArray(processed);
    } catch (JSONException e) {
      throw new BadParametersException("Error while creating methods array", e);
    }
  }

  private static String getMethodName(JSONArray methods, int idx) {
    try {
      return methods.getString(idx);
    } catch (JSONException e) {
      throw new BadParametersException("Error while getting method. Reason" + e.getMessage(), e);
    }
  }

  /**
   * Casts each element to the given class, so an element of any other type throws
   * ClassCastException when the stream is consumed.
   */
  private <T> Stream<T> typedStream(Collection<?> s, Class<T> clazz) {
    return s.stream().map(clazz::cast);
  }
}
