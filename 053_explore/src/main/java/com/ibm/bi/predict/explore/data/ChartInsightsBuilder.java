/*
 * Collects field definitions and their roles, then turns them into a chart-insights service
 * request. Each addField call registers a field in the shared DataAccessProviderBuilder and
 * records its role under the field ID. getServiceParams then builds a fresh provider and context
 * from that accumulated state. If a previous request was set through setDerivedData, the new
 * request is derived from it rather than created, and the locale is not passed on. All fields need
 * data of one common length before a request is asked for, because building the provider checks
 * lengths.
 */
package com.ibm.bi.predict.explore.data;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.explore.ChartInsightsContext;
import com.ibm.bi.predict.explore.ChartInsightsContextFactory;
import com.ibm.bi.predict.explore.RequestCreator;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.types.RoleType;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChartInsightsBuilder {
    final DataAccessProviderBuilder builder;
    final Map<String, RoleType> roleMap;
    boolean skipSAinsights;
    Request originalRequest;

    public ChartInsightsBuilder() {
        builder = new DataAccessProviderBuilder();
        roleMap = new HashMap<>();
        skipSAinsights = false;
        originalRequest = null;
    }

    public DataAccessProviderBuilder getDataBuilder() {
        return builder;
    }

    public void addField(String role, String fieldId, String fieldLabel, String type, double[] data) {
        addField(role, fieldId, fieldLabel, type, null, 0, data);
    }

    public void addField(String role, String fieldId, String fieldLabel, String type, String agg, double[] data) {
        addField(role, fieldId, fieldLabel, type, agg, 0, data);
    }

    public void addField(String role, String fieldId, String fieldLabel, String type, int ncats, double[] data) {
        addField(role, fieldId, fieldLabel, type, null, ncats, data);
    }

    /**
     * The role is recorded only after the builder calls succeed, so a null or duplicate ID throws
     * before roleMap changes. A data length that differs from earlier fields throws inside data(),
     * after the field is already registered in the builder but before its role is stored.
     */
    public void addField(String role, String fieldId, String fieldLabel, String type, String agg, int ncats, double[] data) {
        builder.addField(fieldId)
                .label(fieldLabel)
                .type(FieldType.fromString(type))
                .aggregation(AggregationType.fromString(agg))
                .categories(ncats)
                .data(data);
        roleMap.put(fieldId, RoleType.fromString(role));
    }

    public void addField(String role, String fieldId, String fieldLabel, String type, List<String> data) {
        String[] labels = data.toArray(new String[]{});
        // Each value becomes the index of its first occurrence, so repeated labels share one code;
        // for example ["x","y","x"] gives data [0,1,0] while the category labels keep all three
        // entries.
        double[] doubles = data.stream().mapToDouble(data::indexOf).toArray();
        builder.addField(fieldId)
                .label(fieldLabel)
                .type(FieldType.fromString(type))
                .aggregation(null)
                .categories(labels)
                .data(doubles);
        roleMap.put(fieldId, RoleType.fromString(role));
    }

    /**
     * The field must already exist, since getField throws for an unknown ID, and the statistic
     * array must match the shared data length.
     */
    public void addStat(String statName, String fieldId, double[] data) {
        builder.getField(fieldId).statistic(statName, data);
    }

    public void setDerivedData(Request original) {
        originalRequest = original;
    }

    public void setSkipSAinsights(boolean skipSAinsights) {
        this.skipSAinsights = skipSAinsights;
    }

    public Request getServiceParams() {
        return getServiceParams(Locale.ENGLISH);
    }

    /**
     * getProvider and getParams run anew on every call, so each request reflects the fields added
     * so far.
     */
    public Request getServiceParams(Locale locale) {
        return (originalRequest == null)
                ? RequestCreator.create(getProvider(), getParams(), locale)
                : RequestCreator.derive(originalRequest, getProvider(), getParams());
    }

    /**
     * The flag is inverted here: skipSAinsights set to true passes false to the factory.
     */
    public ChartInsightsContext getParams() {
        return ChartInsightsContextFactory.create(roleMap, !skipSAinsights);
    }

    public DataAccessProvider getProvider() {
        return builder.makeProvider();
    }
}
