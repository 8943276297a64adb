/*
 * Holds a fixed registry of exponential smoothing methods, one instance for each trend,
 * seasonality and log-transform combination. The static initializer builds the registry once,
 * keyed by the short name from toString. Each instance binds the matching forecast, update and
 * variance-factor functions from ESFunctions and holds per-parameter search bounds. Callers get
 * instances through of, make or values, since the constructor is private. Multiplicative
 * seasonality is never paired with a log transform, so the map holds 15 keys.
 */
package com.ibm.bi.predict.algorithms.forecasting.es;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ESMethod implements Comparable<ESMethod> {
	
	/**
	 * Looks up a key such as "AdA" or "tAN" and throws rather than returning null for an unknown
	 * key.
	 */
	public static ESMethod of(String nn) {
		ESMethod esm = all.get(nn);
		if (esm != null)
			return esm;
		throw new IllegalArgumentException(String.format("Given key \"%s\" missing from map of all known methods", nn));
	}

	public static Collection<ESMethod> values() {
		return all.values();
	}

	/**
	 * Every trend and seasonality pair is registered without a log transform, so this finds the
	 * non-log instance.
	 */
	public static ESMethod make(Trend trend, Seasonality seasonality) {
		return all.get(trend.shortName+seasonality.shortName);
	}

	public static ESMethod make(Trend trend, Seasonality seasonality, boolean logTransform) {
		String t = "";
		if (logTransform)
			t = "t";
		// Rejected before the lookup, because no such key exists and the lookup would otherwise
		// return null.
		if (seasonality == Seasonality.MULTIPLICATIVE && logTransform) {
			throw new IllegalArgumentException("Log transform is not supported with multiplicative seasonality");
		}
		return all.get(t+trend.shortName+seasonality.shortName);
	}
	
	@Override
	public int compareTo(final ESMethod o) {
		// Orders by trend, then seasonality, in enum declaration order; the log flag is not
		// consulted, so "AN" and "tAN" compare as 0, as in equals.
		int d = trend.compareTo(o.trend);
		return (d!=0) ? d : seasonality.compareTo(o.seasonality);
	}
	
	public Trend trend() { return trend; }
	public Seasonality seasonality() { return seasonality; }
	public boolean usesLogTransform() { return logTransform; }
	
	
	
	private ESMethod(Trend trend, Seasonality seasonality, boolean isLogTransform) {
		if (trend == null || seasonality == null)
			throw new IllegalArgumentException("Must have defined components");
		this.trend = trend;
		this.seasonality = seasonality;
		this.logTransform = isLogTransform;
		
		// Picks the three functions for the component pair; the default branches throw only for
		// enum constants not listed here.
		if (trend == Trend.NONE) {
			switch (seasonality) {
			case NONE:
				forecastFunction = ESFunctions::NN_forecast;
				updateFunction = ESFunctions::NN_update;
				varianceFactorFunction = ESFunctions::NN_varianceFactor;
				break;
			case ADDITIVE:
				forecastFunction = ESFunctions::NA_forecast;
				updateFunction = ESFunctions::NA_update;
				varianceFactorFunction = ESFunctions::NA_varianceFactor;
				break;
			case MULTIPLICATIVE:
				forecastFunction = ESFunctions::NM_forecast;
				updateFunction = ESFunctions::NM_update;
				varianceFactorFunction = ESFunctions::NM_varianceFactor;
				break;
			default:
				throw new UnsupportedOperationException(ILLEGAL_METHOD_MSG+ this);
			}
		} else if (trend == Trend.ADDITIVE) {
			switch (seasonality) {
			case NONE:
				forecastFunction = ESFunctions::AN_forecast;
				updateFunction = ESFunctions::AN_update;
				varianceFactorFunction = ESFunctions::AN_varianceFactor;
				break;
			case ADDITIVE:
				forecastFunction = ESFunctions::AA_forecast;
				updateFunction = ESFunctions::AA_update;
				varianceFactorFunction = ESFunctions::AA_varianceFactor;
				break;
			case MULTIPLICATIVE:
				forecastFunction = ESFunctions::AM_forecast;
				updateFunction = ESFunctions::AM_update;
				varianceFactorFunction = ESFunctions::AM_varianceFactor;
				break;
			default:
				throw new UnsupportedOperationException(ILLEGAL_METHOD_MSG + this);
			}
		} else { // Trend.ADDITIVE_DAMPED
			switch (seasonality) {
			case NONE:
				forecastFunction = ESFunctions::AdN_forecast;
				updateFunction = ESFunctions::AdN_update;
				varianceFactorFunction = ESFunctions::AdN_varianceFactor;
				break;
			case ADDITIVE:
				forecastFunction = ESFunctions::AdA_forecast;
				updateFunction = ESFunctions::AdA_update;
				varianceFactorFunction = ESFunctions::AdA_varianceFactor;
				break;
			case MULTIPLICATIVE:
				forecastFunction = ESFunctions::AdM_forecast;
				updateFunction = ESFunctions::AdM_update;
				varianceFactorFunction = ESFunctions::AdM_varianceFactor;
				break;
			default:
				throw new UnsupportedOperationException(ILLEGAL_METHOD_MSG+ this);
			}
		}

		// One slot per smoothing parameter: 1 for the level plus the counts for trend and
		// seasonality; e.g. AdA gets 1+2+1=4, each bounded to [0.0001, 0.9999].
		loBounds = new double[1 + trend.parametersNeeded + seasonality.parametersNeeded];
		hiBounds = new double[loBounds.length];
		Arrays.fill(loBounds, 0.0001);
		Arrays.fill(hiBounds, 0.9999);
	}

	public boolean hasSeasonality() {
		return seasonality != Seasonality.NONE;
	}
	public boolean hasTrend() {
		return trend != Trend.NONE;
	}

	@Override
	public int hashCode() {
		// Ignores logTransform, consistent with equals.
		return 31*trend.hashCode() + seasonality.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ESMethod)) return false;
		ESMethod esMethod = (ESMethod) o;
		return trend == esMethod.trend &&
				seasonality == esMethod.seasonality;

	}

	@Override
	public String toString() {
		// The string is also the registry key, so its format must match of and make; e.g. damped
		// trend with additive seasonality and a log transform gives "tAdA".
		if (logTransform)
			return "t"+trend.shortName+seasonality.shortName;
		return trend.shortName+seasonality.shortName;
	}

	/**
	 * Same count as the length of the bounds arrays.
	 */
	int numberOfParameters() {
		return 1 + trend.parametersNeeded + seasonality.parametersNeeded;
	}

	public enum Trend {
		NONE("N", 0), ADDITIVE("A", 1), ADDITIVE_DAMPED("Ad", 2);

		/**
		 * Exact, case-sensitive match on the short name; null or unknown input throws.
		 */
		public static Trend fromString(String trend) {
			for (Trend t : values()) {
				if (t.shortName.equals(trend))
					return t;
			}
			throw new IllegalArgumentException("Unknown trend type of " + trend);
		}

		private final String shortName;
		/**
		 * Parameters this trend adds: two for damped, matching its use of beta and phi in
		 * ESFunctions.
		 */
		private final int parametersNeeded;

		Trend(String shortName, int parametersNeeded) {
			this.shortName = shortName;
			this.parametersNeeded = parametersNeeded;
		}

		public String shortName() {
			return shortName;
		}
	}

	public enum Seasonality {
		NONE("N", 0), ADDITIVE("A", 1), MULTIPLICATIVE("M", 1);
		
		/**
		 * Exact, case-sensitive match on the short name; null or unknown input throws.
		 */
		public static Seasonality fromString(String seasonality) {
			for (Seasonality s : values()) {
				if (s.shortName.equals(seasonality))
					return s;
			}
			throw new IllegalArgumentException("Unknown seasonality type of " + seasonality);
		}

		private final String shortName;
		private final int parametersNeeded;

		Seasonality(String shortName, int parametersNeeded) {
			this.shortName = shortName;
			this.parametersNeeded = parametersNeeded;
		}

		public String shortName() {
			return shortName;
		}
	}

	/**
	 * Declared above the static block so the map already exists when the block fills it;
	 * LinkedHashMap keeps values() in insertion order.
	 */
	private static final Map<String, ESMethod> all = new LinkedHashMap<>();
	
	static {
		// The nesting gives trend-major insertion order: NN, tNN, NA, tNA, NM, AN, and so on.
		for (ESMethod.Trend t : ESMethod.Trend.values()) {
			for (ESMethod.Seasonality s : ESMethod.Seasonality.values()) {
				ESMethod withoutLogTransform = new ESMethod(t, s, false);
				all.put(withoutLogTransform.toString(), withoutLogTransform);
				 // multiplicative seasonality can't be logarithmic
				if (s != ESMethod.Seasonality.MULTIPLICATIVE) {
					ESMethod withLogTransform = new ESMethod(t, s, true);
					all.put(withLogTransform.toString(), withLogTransform);
				}
			}
		}
	}

	protected final Trend trend;
	protected final Seasonality seasonality;
	private final boolean logTransform;  // never set together with multiplicative seasonality
	public final ESFunctions.ForecastFn forecastFunction;
	public final ESFunctions.VarianceFactorFn varianceFactorFunction;
	public final ESFunctions.UpdateFn updateFunction;
	protected final double[] loBounds;
	protected final double[] hiBounds;
	private static final String ILLEGAL_METHOD_MSG = "Illegal method: ";


	/**
	 * Returns the field itself, so any change to the array is seen by every user of this shared
	 * instance.
	 */
	public double[] getLoBounds() {
		return loBounds;
	}

	public double[] getHiBounds() {
		return hiBounds;
	}
}
