/*
 * Builds the keyed settings used for data preparation on top of Context, storing every value
 * through setValue under the string keys declared below. Settings come from one of three sources:
 * parseJson reads each tuning value from a JSON object with a fixed default, configToContext
 * copies them from a Config, and mixinParameters overlays per-request fields such as target,
 * inputs and version. addParamsInfo adds the sampled-data flag, which DataPrep.buildResult turns
 * into a warning. Each instance method returns this so that calls can be chained.
 */
package com.ibm.bi.predict.data;

import com.ibm.bi.predict.utils.JsonUtils;

import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DataContext extends Context {

	/**
	 * These keys are used both to store values and to read them back, and the same strings are the
	 * JSON property names that parseJson and mixinParameters look up, so renaming one changes the
	 * expected input format.
	 */
	public static final String MIN_CATEGORIES_TO_BE_USEFUL = "minCategoriesToBeUseful";
	public static final String MAX_RATIO_OF_UNIQUES_TO_TOTAL_ROWS = "maxRatioOfUniquesToTotalRows";
	public static final String BIN_COUNT = "binCount";
	public static final String MISSING_VALUES_IN_SEPARATE_CATEGORY = "missingValuesInSeparateCategory";
	public static final String MAX_CATEGORIES_TO_PROCESS = "maxCategoriesToProcess";
	public static final String MIN_UNMERGED_CATEGORY_FREQUENCY = "minUnmergedCategoryFrequency";
	public static final String MIN_RATIO_OF_CATEGORIES_NOT_IN_OTHER = "minRatioOfCategoriesNotInOther";
	public static final String TREAT_ZERO_INFLATED_AS_MISSING = "treatZeroInflatedAsMissing";
	public static final String HANDLE_OUTLIERS_IN_TARGET = "handleOutliersInTarget";
	public static final String OUTLIER_MULTIPLIER_CONSTANT = "outlierMultiplierConstant";
	public static final String OUTLIER_PERCENTILE = "outlierPercentile";
	public static final String ALLOCATION_TIMEOUT = "allocationTimeout";
	public static final String LOCALE = "locale";
	/**
	 * None of the parsing methods here set RELEASE_PROVIDER; DataPrep reads it with a default of
	 * true, so the provider is released unless some caller stores false.
	 */
	public static final String RELEASE_PROVIDER = "releaseProvider";
	public static final String SAMPLED_DATA = "sampledData";
	public static final String TARGET = "target";
	public static final String INPUTS = "inputs";
	public static final String VERSION = "version";
	public static final String REQUEST_ID = "requestId";

	public DataContext addParamsInfo(ParamsInfo paramsInfo) {
		// Only the sampled-data flag is taken from paramsInfo; DataPrep.buildResult reads it back
		// with getBoolean and adds a SAMPLED_DATA warning when it is true.
		setValue(SAMPLED_DATA, paramsInfo.getSampledData());
		return this;
	}

	public DataContext mixinParameters(JSONObject params) {
		setIfPresent(TARGET, params);
		setIfPresent(INPUTS, params);
		// Unlike the other four keys, version goes through setRequired, which reads it with
		// JsonUtils.getRequiredString instead of an optional lookup.
		setRequired(VERSION, params);
		setIfPresent(SAMPLED_DATA, params);
		setIfPresent(LOCALE, params);
		return this;
	}

	public DataContext parseJson(JSONObject obj) {
		// Each setting is read with its default passed as the third argument; for example,
		// binCount defaults to 5 and allocationTimeout to 10000, and the latter matches the
		// default DataPrep.readData uses when the key was never stored.
		int minCategoriesToBeUseful = JsonUtils.getOptionalInt(obj, MIN_CATEGORIES_TO_BE_USEFUL, 2);
		setValue(MIN_CATEGORIES_TO_BE_USEFUL, minCategoriesToBeUseful);

		double maxRatioOfUniquesToTotalRows = JsonUtils.getOptionalDouble(obj, MAX_RATIO_OF_UNIQUES_TO_TOTAL_ROWS, 0.5);
		setValue(MAX_RATIO_OF_UNIQUES_TO_TOTAL_ROWS, maxRatioOfUniquesToTotalRows);

		int binCount = JsonUtils.getOptionalInt(obj, BIN_COUNT, 5);
		setValue(BIN_COUNT, binCount);

		boolean missingValuesInSeparateCategory = JsonUtils.getOptionalBoolean(obj, MISSING_VALUES_IN_SEPARATE_CATEGORY, true);
		setValue(MISSING_VALUES_IN_SEPARATE_CATEGORY, missingValuesInSeparateCategory);

		int maxCategoriesToProcess = JsonUtils.getOptionalInt(obj, MAX_CATEGORIES_TO_PROCESS, 50);
		setValue(MAX_CATEGORIES_TO_PROCESS, maxCategoriesToProcess);

		int minUnmergedCategoryFrequency = JsonUtils.getOptionalInt(obj, MIN_UNMERGED_CATEGORY_FREQUENCY, 3);
		setValue(MIN_UNMERGED_CATEGORY_FREQUENCY, minUnmergedCategoryFrequency);

		double minRatioOfCategoriesNotInOther = JsonUtils.getOptionalDouble(obj, MIN_RATIO_OF_CATEGORIES_NOT_IN_OTHER, 0.75);
		setValue(MIN_RATIO_OF_CATEGORIES_NOT_IN_OTHER, minRatioOfCategoriesNotInOther);

		boolean treatZeroInflatedAsMissing = JsonUtils.getOptionalBoolean(obj, TREAT_ZERO_INFLATED_AS_MISSING, false);
		setValue(TREAT_ZERO_INFLATED_AS_MISSING, treatZeroInflatedAsMissing);

		boolean handleOutliersInTarget = JsonUtils.getOptionalBoolean(obj, HANDLE_OUTLIERS_IN_TARGET, true);
		setValue(HANDLE_OUTLIERS_IN_TARGET, handleOutliersInTarget);

		double outlierMultiplierConstant = JsonUtils.getOptionalDouble(obj, OUTLIER_MULTIPLIER_CONSTANT, 1.5);
		setValue(OUTLIER_MULTIPLIER_CONSTANT, outlierMultiplierConstant);

		double outlierPercentile = JsonUtils.getOptionalDouble(obj, OUTLIER_PERCENTILE, 0.05);
		setValue(OUTLIER_PERCENTILE, outlierPercentile);

		int allocationTimeout = JsonUtils.getOptionalInt(obj, ALLOCATION_TIMEOUT, 10000);
		setValue(ALLOCATION_TIMEOUT, allocationTimeout);

		// The locale is kept as a string such as "en", and configToContext likewise stores the
		// Config locale's toString form, so both paths store the same type under this key.
		String locale = JsonUtils.getOptionalString(obj, LOCALE, "en");
		setValue(LOCALE, locale);

		return this;
	}

	/**
	 * Builds a fresh context from Config values covering the same thirteen keys as parseJson, but
	 * without target, inputs, version or sampled data; call mixinParameters or addParamsInfo
	 * afterwards to add those.
	 */
	public static DataContext configToContext(Config config) {
		DataContext context = new DataContext();

		context.setValue(MIN_CATEGORIES_TO_BE_USEFUL, config.minCategoriesToBeUseful());
		context.setValue(MAX_RATIO_OF_UNIQUES_TO_TOTAL_ROWS, config.maxRatioOfUniquesToTotalRows());
		context.setValue(BIN_COUNT, config.binCount());
		context.setValue(MISSING_VALUES_IN_SEPARATE_CATEGORY, config.missingValuesInSeparateCategory());
		context.setValue(MAX_CATEGORIES_TO_PROCESS, config.maxCategoriesToProcess());
		context.setValue(MIN_UNMERGED_CATEGORY_FREQUENCY, config.minUnmergedCategoryFrequency());
		// The ratio key is filled from config.minFrequencyPercent(), so it takes whatever scale
		// that method returns, whereas parseJson's default for the same key is 0.75.
		context.setValue(MIN_RATIO_OF_CATEGORIES_NOT_IN_OTHER, config.minFrequencyPercent());
		context.setValue(TREAT_ZERO_INFLATED_AS_MISSING, config.treatZeroInflatedAsMissing());
		context.setValue(HANDLE_OUTLIERS_IN_TARGET, config.handleOutliersInTarget());
		context.setValue(OUTLIER_MULTIPLIER_CONSTANT, config.outlierMultiplierConstant());
		context.setValue(OUTLIER_PERCENTILE, config.outlierPercentile());
		context.setValue(ALLOCATION_TIMEOUT, config.allocationTimeout());
		context.setValue(LOCALE, config.locale().toString());

		return context;
	}

	protected void setRequired(String key, JSONObject params) {
		setValue(key, JsonUtils.getRequiredString(params, key));
	}

	/**
	 * reflectionEquals compares field values by reflection, including fields inherited from
	 * Context; DataContext itself declares only static constants, so equality rests entirely on
	 * the inherited state.
	 */
	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	/**
	 * This uses the same reflective walk over fields, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}
}
