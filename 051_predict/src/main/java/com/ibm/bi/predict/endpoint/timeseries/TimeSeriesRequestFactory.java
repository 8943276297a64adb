/*
 * Builds forecasting service requests from a body that carries both data and params. The
 * superclass first splits the body into requests using a context factory that returns null. Each
 * resulting request is then rebuilt with a ForecastingContext, because that context can only be
 * derived once the request's DataSource is known. Column roles come from the DataSource's column
 * groups: time columns form the time hierarchy, OTHER and METRIC columns form the optional series
 * hierarchy, and VALUE columns become the target.
 */
package com.ibm.bi.predict.endpoint.timeseries;

import com.ibm.bi.predict.algorithms.forecasting.hierarchy.Hierarchy;
import com.ibm.bi.predict.data.Context;
import com.ibm.bi.predict.dataaccess.json.JsonHelpers;
import com.ibm.bi.predict.endpoint.DataAndParamsRequestFactory;
import com.ibm.bi.predict.exceptions.PredictException;
import com.ibm.bi.predict.forecasting.ForecastingContext;
import com.ibm.bi.predict.service.DataProvider;
import com.ibm.bi.predict.service.PredictContextFactory;
import com.ibm.bi.predict.service.PredictServiceRequest;
import com.ibm.bi.predict.source.ColumnGroup;
import com.ibm.bi.predict.source.ColumnMetaData;
import com.ibm.bi.predict.source.DataSource;
import com.ibm.bi.predict.source.jsonstat.ColumnGroupType;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class TimeSeriesRequestFactory extends DataAndParamsRequestFactory {

    private static final Logger logger = PredictLoggerFactory.getLogger(TimeSeriesRequestFactory.class);

    /**
     * Returns null for any parameters; the context it yields in the superclass is replaced in
     * requestWithContext.
     */
    private static final PredictContextFactory noopContextFactory = params -> null;

    public TimeSeriesRequestFactory() {
        this(noopContextFactory);
    }

    public TimeSeriesRequestFactory(PredictContextFactory contextFactory) {
        super(contextFactory);
    }

    @Override
    public List<PredictServiceRequest> getRequests(JSONObject request, Locale locale, Map<String, Object> extraInfo) {
        // Every request from the superclass is rebuilt with a real context. A body missing either
        // field is rejected, so there is no path that fetches data lazily.
        if (request.has("data") && request.has("params")) {
            return super.getRequests(request, locale, extraInfo).stream()
                    .map(req -> requestWithContext(req, request, locale))
                    .collect(Collectors.toList());
        } else {
            throw new PredictException("Unknown request structure. Request body must contain 'data' and 'params' properties.");
        }
    }

    /**
     * Keeps the original data, locale and extra info, and swaps in only the context. That context
     * is built with the method's locale argument rather than the request's stored locale.
     */
    private PredictServiceRequest requestWithContext(PredictServiceRequest serviceRequest, JSONObject request, Locale locale) {
        // add context (deferred until DataSource property available)
        return new PredictServiceRequest(
                serviceRequest.getData(),
                getContext(serviceRequest.getData(), request, locale),
                serviceRequest.getLocale(),
                serviceRequest.getExtraInfo());
    }

    /**
     * The context factory is bound to this request's DataSource, so the column indices it reads
     * match this request's data. A JSONException becomes PredictException.
     */
    private Context getContext(DataProvider dataProvider, JSONObject request, Locale locale) {
        try {
            return new TimeSeriesContextFactory(dataProvider.asDataSource(), locale)
                    .make(JsonHelpers.getObject(request, "params"));
        } catch (JSONException e) {
            throw new PredictException("Unexpected error while building context", e);
        }
    }

    /**
     * Builds a ForecastingContext from the parameters and from the column groups of the single
     * DataSource it holds.
     */
    static class TimeSeriesContextFactory implements PredictContextFactory {

        private final DataSource dataSource;
        private final Locale locale;

        public TimeSeriesContextFactory(DataSource dataSource, Locale locale) {
            // A null DataSource fails here with NullPointerException, not later inside make.
            this.dataSource = Objects.requireNonNull(dataSource);
            this.locale = locale;
        }

        /**
         * Options are mixed in first, and the hierarchies, target and locale are set on top of
         * them. The locale must be non-null, because its string form is stored below.
         */
        @Override
        public Context make(JSONObject parameters) throws JSONException {
            final ForecastingContext context =
                    new ForecastingContext().mixinParameters(getOptions(parameters));
            final Hierarchy timeHierarchy = new Hierarchy(getTimeId(),
                            getTimeIndices(), Collections.emptyMap());
            context.setTimeHierarchy(timeHierarchy);
            // The series hierarchy is set only when at least one OTHER or METRIC column exists.
            // Otherwise the context keeps whatever series hierarchies it had by default.
            final int[] seriesIndices = getSeriesIndices();
            if (seriesIndices.length > 0) {
                final Hierarchy seriesHierarchy = new Hierarchy(getSeriesId(),
                        seriesIndices,
                        Collections.emptyMap());
                context.setSeriesHierarchies(new Hierarchy[] { seriesHierarchy });
            }
            // For example, VALUE columns at indices 2 and 3 give a target of [2, 3].
            final List<Integer> valueColumns =
                    Arrays.stream(getValueIndices()).boxed().collect(Collectors.toList());
            context.setValue("target", valueColumns);
            context.setValue("locale", locale.toString());
            return context;
        }

        /**
         * Names the time hierarchy after the first TIME column. The data needs at least one TIME
         * column, or indexing element 0 fails.
         */
        private String getTimeId() {
            final ColumnMetaData timeField =
                    dataSource.meta().columnMetaData().get(getTimeIndices()[0]);
            return timeField.identifier().id().toString();
        }

        private String getSeriesId() {
            final int[] seriesIndices = getSeriesIndices();
            // Guards against an empty series list, although make calls this only when series
            // columns exist.
            if (seriesIndices.length == 0) {
                return "";
            }
            final ColumnMetaData seriesField =
                    dataSource.meta().columnMetaData().get(seriesIndices[0]);
            return seriesField.identifier().id().toString();
        }

        private int[] getSeriesIndices() {
            // Both OTHER and METRIC columns count as series columns.
            return fieldIndicesByType(ColumnGroupType.OTHER, ColumnGroupType.METRIC);
        }

        private int[] getValueIndices() {
            return fieldIndicesByType(ColumnGroupType.VALUE);
        }

        private int[] getTimeIndices() {
            return fieldIndicesByType(ColumnGroupType.TIME);
        }

        private int[] fieldIndicesByType(ColumnGroupType... types) {
            return ColumnGroup.columnsIndices(dataSource.groups(), types);
        }

        /**
         * Flattens modelOptions and outputOptions into one object and adds version. On duplicate
         * keys the outputOptions value wins, because it is copied second; for example, a=1 and a=2
         * give a=2. A missing version throws JSONException, and then all options are dropped in
         * favour of an empty object.
         */
        private JSONObject getOptions(JSONObject params) {
            try {
                final JSONObject modelOptions = params.optJSONObject("modelOptions", new JSONObject());
                final JSONObject outputOptions = params.optJSONObject("outputOptions", new JSONObject());
                final String version = params.getString("version");
                final JSONObject options = new JSONObject();
                options.putAll(modelOptions);
                options.putAll(outputOptions);
                options.put("version", version);
                return options;
            } catch (JSONException e) {
                // The error is only logged, so the context is still built, just without any of the
                // caller's options.
                logger.warn("Error while getting options from params - reason={}", e.getMessage(), e);
                return new JSONObject();
            }
        }

    }

}
