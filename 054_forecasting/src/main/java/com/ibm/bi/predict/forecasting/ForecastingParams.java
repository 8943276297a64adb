/*
 * Carries the number of forecast periods on top of the inherited version, target index, driver
 * indexes and locale parameters.
 */
package com.ibm.bi.predict.forecasting;

import com.ibm.bi.predict.data.ParamsInfo;

import java.util.Locale;
import java.util.Optional;

public class ForecastingParams extends ParamsInfo {

	private int forecastPeriods;

	public ForecastingParams(String version, int forecastPeriods, Optional<Integer> targetIndex, int[] driverIndexes,
			String locale) {
		super(version, targetIndex, driverIndexes, locale);
		this.forecastPeriods = forecastPeriods;
	}

	public ForecastingParams(int forecastPeriods) {
		// Fills defaults: version "1.0", no target index, an empty driver index array and the
		// English locale's string form.
		this("1.0", forecastPeriods, Optional.<Integer> empty(), new int[0], Locale.ENGLISH.toString());
	}

	public int getForecastPeriods() {
		return forecastPeriods;
	}
}
