package com.ibm.bi.predict.data;

import java.util.Locale;
import java.util.Optional;

/**
 * Holds the response version, the target and driver field indexes, the locale and the sampled
 * flag. Only driversIndexes can change after construction.
 */
public class ParamsInfo {

	/** The version of the response
     */
	private String version=null;

	/** An object containing the index of the target field.
     */
	private Optional<Integer> targetIndex=Optional.empty();

	/** The indexes of the driver fields.
     */
	private int[] driversIndexes=null;
	
	/** The locale of this parameters info
	 * Locale.getDefault() is used when no locale string is given
	 */
	private Locale locale=null;
	
	/**
	 * Whether or not this param info is for a sampled dataset
	 * The default value is false
	 */
	private boolean sampledData = false;
	
	/** Constructor.
	 * @param version - The version of the response
	 * @param targetIndex - index of target field
	 * @param driversIndexes - The indexes of driver fields
	 * @param localeStr - The locale of the parameters info
	 * @param sampledData - Whether or not the data was sampled
	 */
	public ParamsInfo(String version, Optional<Integer> targetIndex, int[] driversIndexes, String localeStr, boolean sampledData) {
		this.version=version;
		this.targetIndex=targetIndex;
		this.driversIndexes=driversIndexes;
		// The whole string is taken as a language code and is not split on '-' or '_' as in
		// Context.getLocale. Null falls back to the JVM default locale, not English.
		locale = localeStr != null ? new Locale(localeStr) : Locale.getDefault();
		this.sampledData = sampledData;
	}
	
	/** Constructor using the English locale.
	 * @param version - The version of the response
	 * @param targetIndex - index of target field
	 * @param driversIndexes - The indexes of driver fields
	 * @param sampledData - Whether or not the data was sampled
	 */
	public ParamsInfo(String version, Optional<Integer> targetIndex, int[] driversIndexes, boolean sampledData) {
		// Passing "en" makes these constructors use English whatever the JVM default is.
		this(version, targetIndex, driversIndexes, Locale.ENGLISH.getLanguage(), sampledData);
	}
	
	/** Constructor for data that is not sampled.
	 * @param version - The version of the response
	 * @param targetIndex - index of target field
	 * @param driversIndexes - The indexes of driver fields
	 * @param localeStr - The locale of the parameters info
	 */
	public ParamsInfo(String version, Optional<Integer> targetIndex, int[] driversIndexes, String localeStr) {
		this(version, targetIndex, driversIndexes, localeStr, false);
	}
	
	/** Constructor using the English locale for data that is not sampled.
	 * @param version - The version of the response
	 * @param targetIndex - index of target field
	 * @param driversIndexes - The indexes of driver fields
	 */
	public ParamsInfo(String version, Optional<Integer> targetIndex, int[] driversIndexes) {
		this(version, targetIndex, driversIndexes, Locale.ENGLISH.getLanguage(), false);
	}
	
    /** Returns the version of the returned response.
     * @return The version string
     */
    public String getVersion() {
    	return version;
    }
    
    /** Returns the index of the target field.
     * @return The target field index
     */
    public Optional<Integer> getTargetIndex() {
    	return targetIndex;
    }
    
    /** Returns an array containing the indexes of the driver fields.
     * @return The drivers fields indexes
     */
    public int[] getDriversIndexes() {
    	// The array is returned by reference, so a caller's changes to it are seen here.
    	return driversIndexes;
    }
    
    /**
     * @return Whether or not the data was sampled
     */
    public boolean getSampledData(){
    	return sampledData;
    }

    /** Sets the indexes of the driver fields.
     * @param driversIndexes The array containing the indexes of the driver fields.
     */
    public void setDriversIndexes(int[] driversIndexes) {
    	// The array is stored by reference, not copied.
    	this.driversIndexes=driversIndexes;
    }

	/**
     * @return the locale
     */
    public Locale getLocale() {
    	return locale;
    }
}
