package com.ibm.bi.predict.algorithms.forecasting.models;

import com.ibm.bi.predict.algorithms.forecasting.ForecastingAlgorithmContext;
import com.ibm.bi.predict.algorithms.forecasting.es.ESFit;
import com.ibm.bi.predict.algorithms.forecasting.es.ESMethod;
import com.ibm.bi.predict.algorithms.forecasting.es.ExponentialSmoothing;
import com.ibm.bi.predict.algorithms.forecasting.es.PeriodSelection;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingNoModelException;
import com.ibm.bi.predict.algorithms.forecasting.labels.TimeSeriesLabelGenerator;
import com.ibm.bi.predict.algorithms.forecasting.result.ForecastingStatisticalDetails;
import com.ibm.bi.predict.algorithms.forecasting.result.ModelValue;
import com.ibm.bi.predict.algorithms.forecasting.result.Outlier;
import com.ibm.bi.predict.algorithms.forecasting.result.OutlierType;
import com.ibm.bi.predict.algorithms.forecasting.result.SeriesResult;
import com.ibm.bi.predict.algorithms.forecasting.result.TimeValue;
import com.ibm.bi.predict.algorithms.forecasting.timedimension.TimeDimension;
import com.ibm.bi.predict.data.Range;
import com.ibm.bi.predict.graph.Tree;
import com.ibm.bi.predict.graph.TreeNode;
import com.ibm.bi.predict.result.Message;
import com.ibm.bi.predict.result.MessageCode;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Fits an exponential smoothing model to each series, forecasts it with confidence intervals and
 * outliers, and sums the results up each hierarchy.
 */
@SuppressWarnings("checkstyle:DesignForExtension")
public class ModelBuilder {
    private static final String LOCALE = "locale";

    private static final Logger LOGGER = PredictLoggerFactory.getLogger(ModelBuilder.class);

    private final ForecastingAlgorithmContext context;

    private static final double DEFAULT_FORECAST_PERCENTAGE = 0.2;

    private boolean includeOutliers;

    /**
     * Initialize the context.
     *
     * @param context Component context.
     */
    public ModelBuilder(final ForecastingAlgorithmContext context) {
        this.context = context;
        // Off by default, in which case findOutliers always returns an empty array.
        this.includeOutliers = context.getBoolean("forecast.config.includeOutliers", false);
    }

    /**
     * Forecasts n steps starting at "start".
     *
     * @param n             length of the forecast, the resulting array length.
     * @param start         offset index.
     * @param forecastModel model used perform forecast.
     * @return set of forecasted values at each step.
     */
    public static double[] forecastNSteps(final int start, final int n, final ESFit forecastModel) {
        // Steps are numbered from start + 1 to start + n, so start 0 and n 3 ask for steps 1, 2
        // and 3. The result has length n, or is empty when n is 0. The stream is parallel, so
        // forecast may be called concurrently. toArray keeps encounter order, so slot i holds step
        // start + 1 + i.
        return IntStream.rangeClosed(1 + start, n + start)
                        .parallel()
                        .mapToDouble(forecastModel::forecast)
                        .toArray();
    }

    /**
     * Returns the given {@code seriesResult} with forecast and statistical details included.
     *
     * @param seriesResult The input result
     * @param forecastPeriods forecast periods
     * @return {@link SeriesResult} with the additional forecasting information included.
     */
    public SeriesResult fit(final SeriesResult seriesResult, final Optional<Integer> forecastPeriods) {

        // the forecast is calculated on the normalized data, that is forecastSteps only is indexed toward the
        // historical values (and ignores the trimmedValues offset).  The offset is added in by consumers
        // when ModelValues are strung together into a list and labels are applied

        final double[] historicalValues = seriesResult.getHistoricalValues();
        // An explicit period count wins. Otherwise the default counts trimmed values as history:
        // 40 kept plus 10 trimmed gives 50, and 50 * 0.2 gives 10 periods.
        final int n = forecastPeriods.orElseGet(() -> {
            // Ensure forecastPeriods is calculated using the length of the historical
            // values and not the length of the forecastValues. Stated another way, the
            // caller of this method must ensure that the length of the history that is passed
            // in is representative of the length of the series whose values are available and
            // properly sorted.
            final int historicalLength = historicalValues.length + seriesResult.getTrimmedValuesCount();
            return calculateForecastPeriods(historicalLength);
        });

        // The model sees only the kept historical values, never the trimmed ones.
        final ESFit forecastModel = fitModel(historicalValues);

        // Runs the forecast offset's extra steps past n, so n 10 with offset 2 yields 12 values.
        // Step 1 is the first step after the last historical value.
        final double[] forecastValues = forecastNSteps(0,
                                                       n + seriesResult.getForecastOffset(),
                                                       forecastModel);

        // Must use the same start and length as forecastValues. getModelValues pairs them by
        // index.
        final Range[] confidenceIntervals = getConfidenceIntervals(0,
                                                              n + seriesResult.getForecastOffset(),
                                                              seriesResult.getConfidenceLevel(),
                                                              forecastModel);

        final ModelValue[] modelValues = getModelValues(seriesResult.getForecastOffset(),
                                                        historicalValues,
                                                        forecastValues,
                                                        confidenceIntervals);

        // generateStatisticalDetails is what marks this result as successful on this path.
        return seriesResult.setForecastValues(modelValues)
                           .setStatisticalDetails(generateStatisticalDetails(forecastModel,
                                                                             seriesResult))
                           .setESFit(forecastModel)
                           .setOutliers(findOutliers(historicalValues,
                                                     getHistoryConfidenceLevel(),
                                                     forecastModel))
                           .setTimeDimension(context.getTimeDimension());
    }

    /**
     * Updates the given {@code hierarchy} of forecasting results by adding forecasts at each leaf in the hierarchy and
     * updating all the parent nodes to match.
     *
     * @param forecastPeriods number of steps to forecast
     * @param hierarchy       hierarchy of forecasting results to update
     * @return hierarchy of results with forecast values added.
     */
    public Tree<SeriesResult> fit(final Tree<SeriesResult> hierarchy, final Optional<Integer> forecastPeriods) {

        // Leaves are fitted one by one. A series with no usable model is marked unsuccessful and
        // carries a note, and the other leaves still run. Any other exception aborts the whole
        // hierarchy.
        for (final TreeNode<SeriesResult> leaf : hierarchy.root().leaves()) {
            SeriesResult modelResult;
            try {
                modelResult = fit(leaf.content(), forecastPeriods);
            } catch (ForecastingNoModelException e) {
                LOGGER.warn("Failed to fit a model for a series", e);
                modelResult = leaf.content().setIsForecastSuccessful(false)
                                  .setStatisticalDetails(new ForecastingStatisticalDetails(leaf.content(),
                                                                                           context))
                                  .setErrorMessage(new Message(MessageCode.FORECASTING_NOTES_NO_MODEL,
                                                               context.getLocale(LOCALE)));
            }
            // Stores the returned result in the leaf so that consolidate combines the fitted
            // content.
            leaf.content(modelResult);
        }

        // Runs only after every leaf is fitted, so parents never combine a half-finished child.
        consolidate(hierarchy);

        return hierarchy;
    }

    /**
     * Updates all {@code List} of {@link Tree} to populate the leaf and the parent nodes with values
     * for forecasting information.
     *
     * @param forecastPeriods number of steps to forecast
     * @param hierarchies     list of hierarchies of forecasting results to update
     * @return map of {@code SeriesResult.id} to updated {@link SeriesResult}.
     */
    public Map<String, SeriesResult> fit(final List<Tree<SeriesResult>> hierarchies, final Optional<Integer> forecastPeriods) {
        // we 'fit' each hierarchy individually, and then make a flat map of them
        // here. The forecasting result expects a map, rather than a tree.
        return hierarchies.stream()
                          .map(v -> fit(v, forecastPeriods))
                          .flatMap(tree -> tree.nodes().stream())
                          .map(TreeNode::content)
                          .collect(Collectors.toMap(SeriesResult::id, sr -> sr));
    }

    /**
     * Update the content of each {@link TreeNode} in the shared {@code hierarchy} with the results of its children at
     * each time step.
     *
     * Each {@link ModelValue} is synchronized across the hierarchy at the content level.
     *
     * @param hierarchy hierarchy of results to update
     */
    void consolidate(final Tree<SeriesResult> hierarchy) {
        // updateContent pushes a node into its parent. Totals are complete only if each node is
        // visited after all of its own children.
        hierarchy.walk(this::updateContent, true);
    }

    /**
     * Update the content for a {@code parent} {@link TreeNode} such that each {@link ModelValue} is the sum of the
     * {@link ModelValue} generated by the children with the same location in the hierarchy and time.
     *
     * @param node {@link TreeNode} with children to aggregate.
     */
    void updateContent(final TreeNode<SeriesResult> node) {
        // The root has no parent and contributes nothing. Each other node is combined into its
        // parent once per consolidate call, so calling it again combines the same children a
        // second time.
        if (node.parent() != null) {
            node.parent().content().combine(node.content());
        }
    }

    /**
     * Creates the label generator for the forecast values.
     *
     * @param forecastOffset number of entries that have been trimmed from the input series results
     * @return label generator for the forecast values
     */
    protected TimeSeriesLabelGenerator getTimeSeriesLabelGenerator(final int forecastOffset) {
        return new TimeSeriesLabelGenerator(forecastOffset,
                                            context);
    }

    /**
     * Finds Outliers. Compares model history to actual values, looking for those beyond the history confidence
     * interval.
     *
     * @param historyValues independent variable (x)
     * @param level         confidence Level used to determine Confidence interval in analyzing outliers
     * @param model         ES model structure
     * @return list of outliers
     */
    private Outlier[] findOutliers(final double[] historyValues, final double level, final ESFit model) {
        final TimeDimension time = context.getTimeDimension();
        final List<Outlier> outlierList = new ArrayList<>();
        if (includeOutliers) {
            // The bands are indexed like historyValues, from 0 to length - 1.
            final Range[] historyRange = getHistoricalConfidenceIntervals(historyValues.length, level, model);
            for (int i = 0; i < historyValues.length; i++) {
                // A value below minInclusive is low, and a value above maxExclusive is high. A
                // value exactly equal to maxExclusive is not reported. The reported limit is the
                // bound that was crossed.
                if (historyValues[i] < historyRange[i].minInclusive() || historyValues[i] > historyRange[i].maxExclusive()) {
                    // With a time dimension, the history position is reduced by the missing count
                    // up to it before its time label is looked up.
                    outlierList.add(new Outlier(
                                    timeValueAt(time == null ? i : i - (int) time.getTimeIndexMapper().missingCountTo(i)),
                                    historyValues[i] < historyRange[i].minInclusive() ? OutlierType.low : OutlierType.hi,
                                    i,
                                    historyValues.length,
                                    historyValues[i],
                                    model.historical(i, 1),
                                    historyValues[i] < historyRange[i].minInclusive() ? historyRange[i].minInclusive() : historyRange[i]
                                                                                                                                                    .maxExclusive()
                    ));
                }
            }
        }
        return outlierList.toArray(new Outlier[0]);
    }

    /**
     * Gets the historyConfidenceLevel parameter.
     *
     * @return level of confidence to be applied to historical data
     */
    private double getHistoryConfidenceLevel() {
        return context.getDouble("forecast.config.historyConfidenceLevel", 0.9974);
    }

    /**
     * Helper method to retrieve the time values at a specified index depending on whether or not the result
     * includes time columns.
     *
     * @param index point in time series
     * @return TIme Value for point in series
     */
    private TimeValue timeValueAt(final int index) {
        final TimeDimension time = context.getTimeDimension();

        final String[] labels;
        if (time != null) {
            // Labels come from the row at this position in the row order. Without a time
            // dimension, every point gets the single label "Indexed".
            labels = time.getDateLabels(time.getRowOrder()[index]);
        } else {
            labels = new String[] { "Indexed" };
        }

        return new TimeValue(index, labels);
    }

    /**
     * Performs exponential smoothing forecast.
     *
     * @param historicalValues independant variable (x)
     * @return {@link ESFit} model containing calculations specific to the best fit model (used to store many of the
     *         computed values for each model)
     */
    private ESFit fitModel(final double[] historicalValues) {
        final int cycle = context.getCycleLength();
        // Precedence: a configured seasonalityPeriod first, then a positive cycle length,
        // otherwise the period is left for the fit to determine.
        final PeriodSelection period = context.getIntOpt("forecast.config.seasonalityPeriod")
                                              .map(PeriodSelection::knownPeriod)
                                              .orElse(cycle > 0 ? PeriodSelection.knownTimeCycle(cycle) : PeriodSelection.unknown());

        // A configured model type limits the fit to that type. Otherwise ExponentialSmoothing
        // chooses the model.
        if (context.hasModelType()) {
            return ExponentialSmoothing.fit(historicalValues, context.modelType(), period);
        } else {
            return ExponentialSmoothing.fit(historicalValues, period);
        }
    }

    /**
     * Determines forecast periods by applying the forecast percentage specified in the analysis context or, if none
     * was specified, the default percentage.
     *
     * @param historicalValuesLength The number of historical values that were used to build the model.
     * @return forecast periods
     */
    @SuppressWarnings("checkstyle:BooleanExpressionComplexity")
    private int calculateForecastPeriods(final int historicalValuesLength) {
        // Rounding up gives any non-empty history at least one period when the percentage is
        // positive. For example, 7 * 0.2 = 1.4 becomes 2. An empty history gives 0.
        return (int) Math.ceil(historicalValuesLength *
                               context.getDouble("forecast.config.forecastPercentage", DEFAULT_FORECAST_PERCENTAGE));
    }

    /**
     * Generates forecasted values and confidence intervals at each projected time step.
     *
     * @param forecastOffset        number of entries that have been trimmed from the input series results
     * @param historicalValues      independent variable (x)
     * @param forecastValues        forecasted points
     * @param confidenceIntervals   confidence intervals for forecast values
     * @return array of model values
     */
    private ModelValue[] getModelValues(final int forecastOffset,
                                        final double[] historicalValues,
                                        final double[] forecastValues,
                                        final Range[] confidenceIntervals) {

        // May be null. makeForecastTime then falls back to default labels.
        final List<String[]> labels = generateForecastingLabels(forecastOffset,
                                                                forecastValues.length);

        // Index i selects the forecast, its interval and its label together, so the three must
        // have equal length.
        return IntStream.range(0, forecastValues.length)
                        .mapToObj(i -> makeModelValue(historicalValues.length,
                                                 forecastValues[i],
                                                 confidenceIntervals[i],
                                                 labels,
                                                 i))
                        .collect(Collectors.toList())
                        .toArray(new ModelValue[forecastValues.length]);
    }

    /**
     * Generate labels for the forecasting model. If for some reason the label generation code fails we still want to
     * continue to present the model results
     * (just with a warning that the labels could not be generated).
     *
     * @param forecastOffset number of entries that have been trimmed from the input series results, so the label
     *                       generation code knows where to slice and dice
     * @param size           the length of the forecast values array
     * @return List of time component data, or null if the labels could not be generated
     */
    private List<String[]> generateForecastingLabels(final int forecastOffset, final int size) {
        final TimeSeriesLabelGenerator labelGenerator = getTimeSeriesLabelGenerator(forecastOffset);

        List<String[]> labels;
        try {
            // Only IllegalArgumentException is turned into missing labels. Other failures
            // propagate out of fit.
            labels = labelGenerator.generate(size);
        } catch (final IllegalArgumentException e) {
            labels = null;
            LOGGER.warn("Label generation code failed to create labels", e);
        }
        return labels;
    }

    /**
     * Generates single model value for given level in list. Utilizes the labels generated by the
     * generateForecastingLabels and falls back to default labels if those labels could not be built.
     *
     * @param historicalValueLength length of the historical values array
     * @param forecastValue         forecasted value for given time step
     * @param confidenceInterval    confidence interval for given time step
     * @param labels                generated labels for the forecast values
     * @param timeIndex             point in time series
     * @return single model value for given level in list
     */
    private ModelValue makeModelValue(final int historicalValueLength,
                                      final double forecastValue,
                                      final Range confidenceInterval,
                                      final List<String[]> labels,
                                      final int timeIndex) {
        return new ModelValue(makeForecastTime(historicalValueLength, timeIndex, labels),
                              forecastValue,
                              confidenceInterval.minInclusive(),
                              confidenceInterval.maxExclusive());
    }

    /**
     * Generate a missing time value and default to the place holder values if the labels generated
     * could not be retrieved.
     *
     * @param historicalValueLength length of the historical values array
     * @param timeIndex             point in time series
     * @param labels                generated labels for the forecast values (should only be null if it failed
     *                              to generate the labels)
     * @return a standard graphic component label such as a date stamp, or a special Time Value label (e.g.:
     *         t55), depending on the availability
     *         of the labels themselves (label generation may fail).
     */
    private TimeValue makeForecastTime(final int historicalValueLength, final int timeIndex, final List<String[]> labels) {
        // The TimeValue index continues after the history, so 50 historical values and timeIndex 0
        // give index 50. The label list itself is indexed by timeIndex.
        final int forecastIndex = historicalValueLength + timeIndex;

        if (labels != null) {
            return new TimeValue(forecastIndex, labels.get(timeIndex));
        } else {
            // Logged once for each forecast value while labels are missing.
            LOGGER.warn("Label generation code failed to create labels");
            return makeDefaultForecastTime(forecastIndex);
        }
    }

    /**
     * Since we could not retrieve the forecasting labels, lets do our best to make at least some values for them
     * so that they can be used by downstream consumers. Note that these labels
     * can never be directly tracked back to the input source, but at least they are unique and in a somewhat
     * understandable format for the user.
     *
     * @param forecastIndex unique index for this label
     * @return a time value based on the forecast index
     */
    private TimeValue makeDefaultForecastTime(final int forecastIndex) {
        final TimeDimension time = context.getTimeDimension();

        if (time == null) {
            // With no time dimension, the label is "t" followed by the index, for example "t55".
            return new TimeValue(forecastIndex, new String[] { "t" + forecastIndex });
        }

        final int timeComponents = time.getNumberOfComponents();
        final String[] names = new String[timeComponents];
        for (int i = 0; i < timeComponents; i++) {
            // One label per time component: the column id with the forecast index appended.
            names[i] = time.getDataColumn(i).getId() + forecastIndex;
        }

        return new TimeValue(forecastIndex, names);
    }

    /**
     * Provides confidence interval for the predicted values.
     *
     * @param start         offset index
     * @param n             number of predicted values
     * @param level         confidence level
     * @param forecastModel model used perform forecast
     * @return array of Range likelihoods
     */
    static Range[] getConfidenceIntervals(final int start, final int n, final double level, final ESFit forecastModel) {
        // Uses the same 1-based step numbering as forecastNSteps, so slot i is step start + 1 + i.
        return IntStream.rangeClosed(1 + start, n + start)
                        .mapToObj(i -> forecastModel.forecastConfidence(i, level))
                        .toArray(Range[]::new);
    }

    /**
     * Provides confidence interval for historical data.
     *
     * @param n             number of historical values
     * @param level         confidence level
     * @param forecastModel model used perform forecast
     * @return array of Range likelihoods
     */
    static Range[] getHistoricalConfidenceIntervals(final int n, final double level, final ESFit forecastModel) {
        // History positions are 0-based, from 0 to n - 1. An n of 0 gives an empty array.
        return IntStream.rangeClosed(0, n - 1)
                        .mapToObj(i -> forecastModel.historyConfidence(i, level))
                        .toArray(Range[]::new);
    }

    /**
     * Generates the statistical details of a forecasting result.
     *
     * @param forecastModel fitted model
     * @param seriesResult  result to format
     * @return a forecasting statistical details object
     */
    private ForecastingStatisticalDetails generateStatisticalDetails(final ESFit forecastModel,
                                                                      final SeriesResult seriesResult) {
        final ForecastingStatisticalDetails statDetails = new ForecastingStatisticalDetails(forecastModel,
                                                                                             seriesResult.setIsForecastSuccessful(true),
                                                                                             context);

        addNotes(statDetails, forecastModel);
        // Runs after all notes are added so that every note is included.
        statDetails.concatNotes();

        return statDetails;
    }

    /**
     * Adds Notes to the statistical details.
     *
     * @param statDetails   model details
     * @param forecastModel ESS model
     */
    private void addNotes(final ForecastingStatisticalDetails statDetails, final ESFit forecastModel) {
        // Notes a non-seasonal result only when a period above 1 was configured and the model type
        // was not explicitly non-seasonal.
        if (seasonalPeriodSpecified() && nonSeasonalModel(statDetails)) {
            // get() cannot fail here, because seasonalPeriodSpecified already checked that the
            // period is present.
            statDetails.addNote(MessageCode.FORECASTING_NON_SEASONAL_MODEL_USED, context.getLocale(LOCALE),
                                context.getIntOpt("forecast.config.seasonalityPeriod").get());
        }

        if (forecastModel.getOptimizeError()) {
            statDetails.addNote(MessageCode.FORECASTING_MISSING_MODEL, context.getLocale(LOCALE));
        }
        if (forecastModel.hasRestrictedModels()) {
            statDetails.addNote(MessageCode.FORECASTING_RESTRICTED_MODEL, context.getLocale(LOCALE));
        }
    }

    /**
     * Checks if seasonal period was specified.
     *
     * @return True if seasonal period was specified, false otherwise
     */
    private boolean seasonalPeriodSpecified() {
        // A period of 1 or less counts as not specified.
        return context.getIntOpt("forecast.config.seasonalityPeriod")
                      .filter(period -> period > 1)
                      .isPresent();
    }

    /**
     * Determines if current model is non-seasonal.
     *
     * @param statDetails model details
     * @return True if model is non-seasonal, false otherwise
     */
    private boolean nonSeasonalModel(final ForecastingStatisticalDetails statDetails) {
        final boolean specifiedNonSeasonal = context.hasModelType() &&
                                             context.modelType()
                                                    .seasonality() == ESMethod.Seasonality.NONE;
        // Compares the chosen model's season type with any requested type, so a user who asked for
        // a non-seasonal model gets no note.
        return statDetails.getSeasonType() == ESMethod.Seasonality.NONE && !specifiedNonSeasonal;
    }
}
