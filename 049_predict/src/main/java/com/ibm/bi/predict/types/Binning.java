package com.ibm.bi.predict.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Specifies how continuous variables are to be categorized. Facilities include...
 * <ul>
 * <li>not binned
 * <li>automatic binning
 * <ul>
 *     <li>equal frequency
 *     <li>equal width
 *     <li>number of categories
 * </ul>
 * </ul>
 *
 * This class behaves like an enum; its string form is handled by the toString,
 * fromString and readBinning methods.
 *
 */
public class Binning {

	private enum  BinningType { NONE, BINNED_EQUAL_FREQUENCY, BINNED_EQUAL_WIDTH }

	/**
	 * A count of -1 keeps the bin suffix out of toString, so this value prints as plain "none".
	 */
	private static Binning NONE = new Binning(BinningType.NONE, -1);

	private final BinningType type;
	private final int binCount;

	private Binning(BinningType type, int binCount){
		this.type = type;
		this.binCount = binCount;
	}

	public static Binning none() {
		return NONE;
	}

	public static Binning equalFrequency(int binCount) {
		return new Binning(BinningType.BINNED_EQUAL_FREQUENCY, binCount);
	}

	public static Binning equalWidth(int binCount) {
		return new Binning(BinningType.BINNED_EQUAL_WIDTH, binCount);
	}

	/**
	 * The name of the enum value plus the number of categories if that applies.
	 *
	 * @return string in form binned_equal_width[_N], where N is integer; the type name is lower case
	 */
	@Override
	@JsonValue
	public String toString(){
		String typeString = type.name().toLowerCase();
		// A count of zero or less is left out. For example, equalWidth(5) gives
		// "binned_equal_width_5" and equalWidth(0) gives "binned_equal_width".
		return binCount <= 0 ? typeString : typeString + "_" + binCount;
	}

	@JsonCreator
	public static Binning fromString(String binning) {
		// Null or empty input gives null, not NONE.
		if(binning == null || binning.isEmpty()) return null;
		if("none".equalsIgnoreCase(binning)) return NONE;
		return readBinning(binning);
	}

	/**
	 * Reads binning values, that are in the format for the predict middle tier, which
	 * includes lower case types instead of the Java enum values.
	 *
	 * @param binning
	 * @return binning method and number of categories, or null if the value can't be read
	 */
	private static Binning readBinning(String binning) {
		int separator = binning.lastIndexOf('_');
		// The text after the last underscore must be the count, so a value without a count, or
		// with its only underscore first, reads as null.
		if(separator <= 0) return null;
		BinningType type = getType(binning, separator);
		if(type == null) return null;

		int binCount = -1;
		if(separator > 0) {
			try {
				// A minus sign is accepted, so "binned_equal_width_-3" reads with a count of -3.
				binCount = Integer.parseInt(binning.substring(separator+1));
			} catch (NumberFormatException e) {
				return null;
			}
		}

		return new Binning(type, binCount);
	}

	private static BinningType getType(String binning, int separator) {
		String typeString = binning.substring(0, separator);
		BinningType type = null;
		for(BinningType binningType : BinningType.values()) {
			// Compares against the constant name ignoring case, so "binned_equal_frequency"
			// matches BINNED_EQUAL_FREQUENCY.
			if(typeString.equalsIgnoreCase(binningType.toString())) {
				type = binningType;
			}
		}
		return type;
	}

	// {"auto":{"numberOfBins":6}}

	/**
	 * Creates an object that can be used in JSON for the predict service.
	 *
	 * @return the JSONObject, or null if binning is none
	 * @throws JSONException
	 */
	public JSONObject toJSON() throws JSONException {
		// With a count of zero or less the result is {"auto":{}}, with no numberOfBins.
		if(type == BinningType.NONE) return null;

		JSONObject o = new JSONObject();
		JSONObject bins = new JSONObject();
		if(binCount > 0)
			bins.put("numberOfBins", binCount);
		o.put("auto", bins);
		return o;
	}

	@Override public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Binning binning = (Binning) o;
		return binning.type == type && binning.binCount == binCount;
	}

	@Override public int hashCode() {
		// For example, equalWidth(5) hashes to ordinal 2 plus 50, giving 52.
		return type.ordinal() + binCount * 10;
	}
}
