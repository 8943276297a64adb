package com.ibm.bi.predict.explore.nlt.smartannotations;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.explore.data.CoefficientsFinder;
import com.ibm.bi.predict.explore.data.RecordingDecorator;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.explore.nlt.insights.OperationType;
import com.ibm.bi.predict.explore.nlt.math.CriticalPoint;
import com.ibm.bi.predict.explore.nlt.math.CriticalPointsFinder;
import com.ibm.bi.predict.explore.nlt.math.Range;
import com.ibm.bi.predict.explore.nlt.math.RangeFinder;
import com.ibm.bi.predict.explore.nlt.provider.TextProvider;
import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.json.JSON;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Process the extrema with the decorations processor. Then return a list of chart insights.
 *
 */
public class DecorationProcessor {

    private final Request params;

    private DataAccessProvider provider;

    private final Range range;

    private static final String EXTREMA_IN_RANGE_MIN = "EXTREMA_IN_RANGE_MIN";

    private static final String EXTREMA_IN_RANGE_MAX = "EXTREMA_IN_RANGE_MAX";

    private static final String EXTREMA_OUT_RANGE_MIN = "EXTREMA_OUT_RANGE_MIN";

    private static final String EXTREMA_OUT_RANGE_MAX = "EXTREMA_OUT_RANGE_MAX";

    private static final Logger LOGGER =  PredictLoggerFactory.getLogger(DecorationProcessor.class);

    /**
     * Constructor
     * @param params request object
     * @param provider data analysis provider
     * @param valIndex index of the response value for range finding
     * @param explanatoryIndexes list of explanatory indexes for range finding
     * @param md metadata
     */
    public DecorationProcessor(Request params, DataAccessProvider provider, int valIndex, List<Integer> explanatoryIndexes, MetaData md) {
        this.params = params;
        this.provider = provider;
        // The range is computed once per processor. Every extremum found later is measured against
        // it.
        this.range = RangeFinder.findRange(provider, valIndex, explanatoryIndexes, md);
    }

    /**
     * This method creates humanized feedback insights for chart insights.
     *
     * @return List of chart insights
     * @throws IllegalArgumentException when no explanatoryName is available within a decoration
     */
    public List<ChartInsight> createChartInsights() throws JSONException {
        // This cast requires the provider's decorator to be a RecordingDecorator; any other
        // decorator throws ClassCastException.
        RecordingDecorator decorator = (RecordingDecorator)  provider.getDecorator();
        return decorator.getCalls().stream()
            .filter(call -> "fitLine".equals(call.key)) //findExtrema only appropriate for fitLine
            .flatMap(this::findExtrema) //take the stream of calls for fitLine and convert to the stream of critical points
            .map(this::toChartInsight) //then ChartInsight
            .filter(Optional::isPresent) //discard empty insights
            .map(Optional::get)
            .collect(Collectors.toList());
    }

    /**
     * Given a recorded decoration to the regression tab, find
     * the extrema, both minima and maxima.
     * @param deco the recorded decoration to the regression tab
     * @return the stream of extrema. Will be empty if no coefficients can be found
     */
    private Stream<CriticalPoint> findExtrema(RecordingDecorator.Deco deco) {
        // If CoefficientsFinder throws, betas stays null. hasSufficientBetas then rejects it, so
        // that decoration yields no points instead of failing the whole run.
        double[] betas = null;
        try {
            betas = CoefficientsFinder.find(deco);
        } catch (IllegalArgumentException e) {
            LOGGER.debug("Finding coefficients as a decoration failed", e);
        }

        if (hasSufficientBetas(betas)) {
            // A missing explanatoryName throws IllegalArgumentException, and nothing here catches
            // it, so it ends createChartInsights.
            String explanatoryName = findExplanatoryName(deco);
            return new CriticalPointsFinder().findExtrema(betas, deco.columnIdx, explanatoryName).stream();
        } else {
            return new ArrayList<CriticalPoint>().stream();
        }
    }

    /**
     * Given a decoration, find the explanatoryName associated with it
     * @param deco decoration to search in
     * @return string explanatoryName in regression json
     * @throws IllegalArgumentException where no explanatoryName is present
     */
    private String findExplanatoryName(RecordingDecorator.Deco deco) {
        try {
            // The value must parse to a JSON array. Only its first object is read, and any other
            // type fails the cast.
            JSONArray fitArray = (JSONArray) JSON.parse(deco.value.toString());
            JSONObject fit = fitArray.getJSONObject(0);
            return fit.getString("explanatoryName");
        } catch (JSONException e) {
            throw new IllegalArgumentException("No explanatoryName found", e);
        }
    }

    /**
     * This checks if the last non-zero beta has an index of at least 2.
     *
     * @param betas beta values
     * @return true if a non-zero beta exists at index 2 or higher, false otherwise
     */
    private boolean hasSufficientBetas(double[] betas) {
        if(betas != null) {
            // lastBeta starts at 0, so empty or all-zero arrays fail. For example, {1, 0.5, 0}
            // gives 1 (false) and {1, 0, 0.2} gives 2 (true). Zero is tested with
            // NumericUtils.equals, not ==.
            int lastBeta = 0;
            for (int i = 0; i < betas.length; i++) {
                if (!NumericUtils.equals(betas[i], 0)) {
                    lastBeta = i;
                }
            }
            return lastBeta >= 2;
        }
        return false;
    }


    /**
     * This method converts a critical point to an "if" feedback message. Whether the
     * feedback would contain a sense out of range of the data or within the data range.
     * @param extrema critical point
     * @return the "if" insight, or empty if none applies
     */
    private Optional<ChartInsight> toChartInsight(CriticalPoint extrema) {

        String responseName = this.provider.getMetaData().getFieldDisplayLabel(extrema.getFieldIndex());
        String explanatoryName = extrema.getExplanatoryName();

        String msgKey = null;

        // There are three outcomes. A point inside the range gets an IN_RANGE key. A point outside
        // but within two range widths gets an OUT_RANGE key. A point farther away gets no insight.
        if(isOutsideRange(extrema) && isWithinTwoRanges(extrema)) {
            msgKey = extrema.geteType() == CriticalPoint.CriticalPointType.MIN ? EXTREMA_OUT_RANGE_MIN : EXTREMA_OUT_RANGE_MAX;
        } else {
            //within the range --> only extra feedback if in the specific msg
            if(!isOutsideRange(extrema)) {
                msgKey = extrema.geteType() == CriticalPoint.CriticalPointType.MIN ? EXTREMA_IN_RANGE_MIN : EXTREMA_IN_RANGE_MAX;
            }
        }

        if(msgKey != null) {
            AggregationType aggr = extrema.geteType() == CriticalPoint.CriticalPointType.MIN ? AggregationType.MINIMUM : AggregationType.MAXIMUM;
            OperationType type = new OperationType(OperationType.Base.aggregation, aggr);
            InsightSemantics semantics = InsightSemantics.makeFor(type, responseName, new String[]{explanatoryName});
            // The argument order must match the message placeholders: {0} response, {1} y, {2}
            // explanatory, {3} x.
            return Optional.of(this.params.get(TextProvider.class).humanize(this.params, "INSIGHT_EXTREMA", msgKey, new Object[]{responseName, extrema.getY(), explanatoryName, extrema.getX()}, semantics));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Determines whether a critical point is outside of range.
     *
     * @param extrema critical point
     * @return true if outside, false otherwise
     */
    private Boolean isOutsideRange(CriticalPoint extrema) {
        // A missing bound is not checked. With neither bound present, no point counts as outside,
        // so every point gets an in-range message.
        return range.getMinValue().isPresent() && extrema.getX() < range.getMinValue().get()
                || (range.getMaxValue().isPresent() && extrema.getX() > range.getMaxValue().get());
    }

    /**
     * Determine if a critical point is within 2x of the (min, max) given data.
     *
     * @param extrema critical point
     * @return true if within 2x, false otherwise
     */
    private Boolean isWithinTwoRanges(CriticalPoint extrema) {
        // Example: for the range [10, 20], diff is 10. x = 35 is 15 from the max, so it is kept; x
        // = 45 is 25 from the max, so it is dropped. With only one bound present this returns
        // false, so those out-of-range points get no insight.
        if(range.getMinValue().isPresent() && range.getMaxValue().isPresent()) {
            double diff = range.getMaxValue().get() - range.getMinValue().get();
            return (Math.abs(extrema.getX() - range.getMinValue().get()) <= (2 * diff))
                    || (Math.abs(extrema.getX() - range.getMaxValue().get()) <= (2 * diff));
        }
        return false;
    }

}
