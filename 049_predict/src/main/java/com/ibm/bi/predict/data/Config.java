package com.ibm.bi.predict.data;

import java.util.Locale;

/**
 * Config class holds all global configuration on analysis methods and types.
 * 
 */
public class Config {
	/**
	 * Creates standard configuration instance.
	 * 
	 * @return standard configuration instance
	 */
	public static Config standard() {
		// Each call builds a new instance, so setters called on one configuration never change
		// another.
		return new Config();
	}

	/**
	 * The minimum amount of categories/bins that should be used in every categorical field.
	 */
	private int minCategoriesToBeUseful = 2;
	/**
	 * The maximum ratio of unique (string) values to total rows.
	 */
	private double maxRatioOfUniquesToTotalRows = 0.50d;
	/**
	 * Bin count for continuous fields.
	 */
	private int binCount = 5;
	/**
	 * Whether missing values are put in a separate category.
	 */
	private boolean missingValuesInSeparateCategory = true;
	/**
	 * The maximum amount of categories to process in any field. Default value is: 50
	 */
	private int maxCategoriesToProcess = 50;
	/**
	 * The minimum frequency of a category to keep it unmerged.
	 */
	private int minUnmergedCategoryFrequency = 3;
	/**
	 * The minimum ratio of categories that are not merged into the "Other" category.
	 */
	private double minRatioOfCategoriesNotInOther = 0.75d;
	/**
	 * If true, zero-inflated values are treated as missing.
	 */
	private boolean treatZeroInflatedAsMissing = false;
	/**
	 * If true, handle outliers in target.
	 */
	private boolean handleOutliersInTarget = true;
	/**
	 * The multiplication constant for the outlier range.
	 */
	private double outlierMultiplierConstant = 1.5d;
	/**
	 * Percentile used for filtering outliers.
	 */
	private double outlierPercentile = 0.05d;
	/**
	 * Defines the default locale for the service. If no locale value is provided, English (i.e., "en") is used.
	 */
	private Locale locale = Locale.ENGLISH;
	/**
	 * The allocation timeout in milliseconds.
	 */
	private int allocationTimeout = 10000;

	/**
	 * Get the bins count for continuous fields.
	 *
	 * @return the binCount
	 */
	public int binCount() {
		// Setters in this class store values as given, with no range checks, and return this so
		// calls can be chained.
		return binCount;
	}

	/**
	 * Set the bins count for continuous fields.
	 *
	 * @param binCount
	 *            the binCount to set
	 * @return current configuration
	 */
	public Config binCount(int binCount) {
		this.binCount = binCount;
		return this;
	}

	/**
	 * Get the minimum ratio of categories that are not merged into the "Other" category.
	 *
	 * @return the minRatioOfCategoriesNotInOther
	 */
	public double minFrequencyPercent() {
		// This accessor pair reads and writes minRatioOfCategoriesNotInOther despite its name, and
		// no other accessor exposes that field. The default is 0.75.
		return minRatioOfCategoriesNotInOther;
	}

	/**
	 * Set the minimum ratio of categories that are not merged into the "Other" category.
	 *
	 * @param minFrequencyPercent
	 *            the minRatioOfCategoriesNotInOther to set
	 * @return current configuration
	 */
	public Config minFrequencyPercent(double minFrequencyPercent) {
		this.minRatioOfCategoriesNotInOther = minFrequencyPercent;
		return this;
	}

	/**
	 * Get the maximum amount of categories to process in any field.
	 *
	 * @return the maxCategoriesToProcess
	 */
	public int maxCategoriesToProcess() {
		return maxCategoriesToProcess;
	}

	/**
	 * Set the maximum amount of categories to process in any field.
	 *
	 * @param maxCategoriesCount
	 *            the maxCategoriesToProcess to set
	 * @return current configuration
	 */
	public Config maxCategoriesToProcess(int maxCategoriesCount) {
		this.maxCategoriesToProcess = maxCategoriesCount;
		return this;
	}

	/**
	 * Get the minimum frequency of a category to keep it unmerged.
	 *
	 * @return the minUnmergedCategoryFrequency
	 */
	public int minUnmergedCategoryFrequency() {
		return minUnmergedCategoryFrequency;
	}

	/**
	 * Set the minimum frequency of a category to keep it unmerged.
	 *
	 * @param minFrequency
	 *            the minUnmergedCategoryFrequency to set
	 * @return current configuration
	 */
	public Config minUnmergedCategoryFrequency(int minFrequency) {
		this.minUnmergedCategoryFrequency = minFrequency;
		return this;
	}

	/**
	 * Get the max ratio of unique (string) values to total rows.
	 *
	 * @return the maxRatioOfUniquesToTotalRows
	 */
	public double maxRatioOfUniquesToTotalRows() {
		return maxRatioOfUniquesToTotalRows;
	}

	/**
	 * Set the max ratio of unique (string) values to total rows.
	 *
	 * @param maxCategoriesPercentage
	 *            the maxRatioOfUniquesToTotalRows to set
	 * @return current configuration
	 */
	public Config maxRatioOfUniquesToTotalRows(double maxCategoriesPercentage) {
		this.maxRatioOfUniquesToTotalRows = maxCategoriesPercentage;
		return this;
	}

	/**
	 * Get minimum amount of categories/bins that should be used for every categorical field.
	 *
	 * @return the minCategoriesToBeUseful
	 */
	public int minCategoriesToBeUseful() {
		return minCategoriesToBeUseful;
	}

	/**
	 * Set minimum amount of categories/bins that should be used for every categorical field.
	 *
	 * @param minCategories
	 *            the minCategoriesToBeUseful to set
	 * @return current configuration
	 */
	public Config minCategoriesToBeUseful(int minCategories) {
		this.minCategoriesToBeUseful = minCategories;
		return this;
	}

	/**
	 * Get the missingValuesInSeparateCategory.
	 *
	 * @return the missingValuesInSeparateCategory
	 */
	public boolean missingValuesInSeparateCategory() {
		return missingValuesInSeparateCategory;
	}

	/**
	 * Set the missingValuesInSeparateCategory.
	 *
	 * @param binMissingValues
	 *            the missingValuesInSeparateCategory to set
	 * @return current configuration
	 */
	public Config missingValuesInSeparateCategory(boolean binMissingValues) {
		this.missingValuesInSeparateCategory = binMissingValues;
		return this;
	}

	/**
	 * Get the treatZeroInflatedAsMissing.
	 *
	 * @return the treatZeroInflatedAsMissing
	 */
	public boolean treatZeroInflatedAsMissing() {
		return treatZeroInflatedAsMissing;
	}

	/**
	 * Set the treatZeroInflatedAsMissing.
	 *
	 * @param zeroInflatedAsMissing
	 *            the treatZeroInflatedAsMissing to set
	 * @return current configuration
	 */
	public Config treatZeroInflatedAsMissing(boolean zeroInflatedAsMissing) {
		this.treatZeroInflatedAsMissing = zeroInflatedAsMissing;
		return this;
	}

	/**
     *
     * @return whether outliers in target are handled
     */
	public boolean handleOutliersInTarget() {
		// Apart from handleOutliersInTargetForTests, the outlier fields have no setters here. The
		// multiplier stays 1.5 and the percentile stays 0.05.
		return handleOutliersInTarget;
	}

	/**
     *
     * @return the outlier multiplier constant
     */
	public double outlierMultiplierConstant() {
		return outlierMultiplierConstant;
	}

	/**
     *
     * @return the outlier percentile
     */
	public double outlierPercentile() {
		return outlierPercentile;
	}

	/**
	 * This is the only method that changes handleOutliersInTarget, which defaults to true.
	 */
	public Config handleOutliersInTargetForTests(boolean value) {
		this.handleOutliersInTarget = value;
		return this;
	}


    public Locale locale(){
    	return locale;
    }

	/**
	 * Set the locale for service
	 *
	 * @param locale
	 * @return current configuration
	 */
	public Config locale(Locale locale){
		// Null is stored without a check, and locale() then returns null.
		this.locale = locale;
		return this;
	}

	/**
	 * Returns the allocation timeout in milliseconds.
	 *
	 * @return allocation timeout
	 */
    public int allocationTimeout() {
		// The default of 10000 milliseconds is 10 seconds.
		return allocationTimeout;
	}
    
	/**
     * Set allocation timeout
     *
     * @return current configuration
     */
    public Config allocationTimeout(int allocationTimeout) {
		this.allocationTimeout = allocationTimeout;
		return this;
	}


}
