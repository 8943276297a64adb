/*
 * Extends DataContext with forecasting settings: configuration keys under "forecast.config.", the
 * series and time hierarchies, the time dimension, an optional fixed model type and a cycle
 * length. getColumnGroups turns the hierarchies and the "target" setting into the "other", "time"
 * and "value" column groups. The model type is parsed from a code that joins a trend short name
 * and a seasonality short name. equals and hashCode compare field by field through reflection.
 */
package com.ibm.bi.predict.algorithms.forecasting;

import com.ibm.bi.predict.algorithms.forecasting.es.ESMethod;
import com.ibm.bi.predict.algorithms.forecasting.eval.EvaluationStatistic;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersException;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingParametersExceptionKey;
import com.ibm.bi.predict.algorithms.forecasting.hierarchy.Hierarchy;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeDelta;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.data.DataContext;
import com.ibm.bi.predict.source.ColumnGroup;
import com.ibm.bi.predict.source.ColumnIdentifier;
import com.ibm.bi.predict.source.jsonstat.ColumnGroupType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ForecastingAlgorithmContext extends DataContext {

	/**
	 * Every key below is the full prefixed name, and getEvaluationMetric uses these full keys for
	 * lookups.
	 */
	public static final String CONFIG_PREFIX                   = "forecast.config.";
	public static final String FORECAST_PERIODS                = "forecast.config.forecastPeriods";
	public static final String MISSING_VALUE_THRESHOLD         = "forecast.config.missingValueThreshold";
	public static final String FORECAST_PERCENTAGE             = "forecast.config.forecastPercentage";
	public static final String CONFIDENCE_LEVEL                = "forecast.config.confidenceLevel";
	public static final String SEASONALITY_TYPE                = "forecast.config.seasonalityType";
	public static final String TREND_TYPE                      = "forecast.config.trendType";
	public static final String SEASONALITY_PERIOD              = "forecast.config.seasonalityPeriod";
    public static final String LAST_N_PERIODS                  = "forecast.config.ignoreLastNPeriods";
    public static final String EVALUATION_METRIC               = "forecast.config.evaluationMetric";
	public static final String MINIMUM_SERIES_LENGTH           = "forecast.config.minimumSeriesLength";
	public static final String MAXIMUM_FORECAST_PERIODS        = "forecast.config.maximumForecastPeriods";
	public static final String INCLUDE_STAT_DETAILS            = "forecast.config.includeStatisticalDetails";
	public static final String MODEL_NAME                      = "forecast.config.modelName";
	public static final String OUTPUT_FORMAT                   = "forecast.config.outputFormat";
	public static final String INCLUDE_CONFIDENCE_INTERVALS    = "forecast.config.includeConfidenceIntervals";
	public static final String INCLUDE_OUTLIERS                = "forecast.config.includeOutliers";
	public static final String HISTORY_CONFIDENCE_LEVEL        = "forecast.config.historyConfidenceLevel";

	private Hierarchy[] seriesHierarchies;
	private Hierarchy timeHierarchy;
	private TimeDimension timeDimension;
	/**
	 * Null means no fixed model was requested; hasModelType reports exactly this.
	 */
	private ESMethod modelType = null;
	/**
	 * Stays 0 until setCycleLength is called.
	 */
	private int cycleLength;

    public ESMethod modelType() {
        return this.modelType;
    }

    public boolean hasModelType() {
		return !(null == modelType);
	}

    /**
     * Tries every trend and seasonality pair and keeps the first whose joined short names equal
     * the argument exactly, with case counted. A null or unknown code throws with the MODEL_NAME
     * key and leaves any earlier model type in place.
     */
    public ForecastingAlgorithmContext setModelType(String modelType) {
		for(ESMethod.Trend t : ESMethod.Trend.values()) {
			for(ESMethod.Seasonality s : ESMethod.Seasonality.values()) {
				String combined = t.shortName() + s.shortName();
				if(combined.equals(modelType)) {
					this.modelType = ESMethod.make(t, s);
					return this;
				}
			}
		}
		throw new ForecastingParametersException("Unknown model type of " + modelType, ForecastingParametersExceptionKey.MODEL_NAME);
	}

	/**
	 * Without a configured metric this falls back to AIC; a configured string is parsed by the
	 * forecasting EvaluationStatistic, not the one in the algorithms package.
	 */
	public EvaluationStatistic getEvaluationMetric() {
		Optional<String> evalMetric = getStringOpt(ForecastingAlgorithmContext.EVALUATION_METRIC);
		
		if (evalMetric.isPresent()) {
			return EvaluationStatistic.fromString(evalMetric.get());
		} else {
			return EvaluationStatistic.AIC;
		}
			
	}

	public void setSeriesHierarchies(Hierarchy[] seriesHierarchies) {
		this.seriesHierarchies = seriesHierarchies;
	}

	public void setTimeHierarchy(Hierarchy timeHierarchy) {
		this.timeHierarchy = timeHierarchy;
	}

    /**
     * Groups come out in the order other, time, value.
     */
    public List<ColumnGroup> getColumnGroups() {
        List<ColumnGroup> groups = new ArrayList<>();

		// The "other" group is added only when series hierarchies are set. The time hierarchy must
		// be set, or the lookup below throws NullPointerException.
		if(null != seriesHierarchies) {
			List<ColumnIdentifier> columns = colummnIdentifiersForSeriesHierarchy();
			groups.add(new ColumnGroup("other", "other", Collections.singleton(ColumnGroupType.OTHER), columns));
		}

        List<ColumnIdentifier> columns = columnsIdentifiersFromHierarchy(timeHierarchy);
        groups.add(new ColumnGroup("time", "time", Collections.singleton(ColumnGroupType.TIME), columns));

		// Only the first "target" entry is used; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		int valueColumn = getIntList("target", new ArrayList<>()).get(0);
        columns = Arrays.asList(new ColumnIdentifier("value", "value", valueColumn));
        groups.add(new ColumnGroup("value", "value", Collections.singleton(ColumnGroupType.VALUE), columns));

        return groups;
    }

	/**
	 * Reflection covers every field, so changing any setter-backed field changes equality and the
	 * hash; don't mutate an instance while it is held in a hash-based collection.
	 */
	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	public void setTimeDimension(TimeDimension timeDimension) {
		this.timeDimension = timeDimension;
	}

	public TimeDimension getTimeDimension() {
		return this.timeDimension;
	}

	public void setCycleLength(int cycleLength) {
		this.cycleLength = cycleLength;
	}

    public int getCycleLength() {
        return this.cycleLength;
    }

    /**
     * Returns null when no time dimension has been set.
     */
    public TimeDelta getTimeDelta() {
        return (null == timeDimension) ? null : timeDimension.getTimeDelta();
    }

    /**
     * Joins each hierarchy's columns in array order.
     */
    private List<ColumnIdentifier> colummnIdentifiersForSeriesHierarchy() {
		List<ColumnIdentifier> columns = new ArrayList<>();

		for(Hierarchy h : seriesHierarchies) {
			columns.addAll(columnsIdentifiersFromHierarchy(h));
		}

		return columns;
	}

	/**
	 * Passes the hierarchy name as both name arguments, so all columns from one hierarchy share it
	 * and differ only by column index.
	 */
	private static List<ColumnIdentifier> columnsIdentifiersFromHierarchy(Hierarchy h) {
        List<ColumnIdentifier> columns = new ArrayList<>();

        for (int col : h.getColumns()) {
            columns.add(new ColumnIdentifier(h.getName(), h.getName(), col));
        }

        return columns;
    }

}
