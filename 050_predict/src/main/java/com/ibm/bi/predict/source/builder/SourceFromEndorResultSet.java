package com.ibm.bi.predict.source.builder;

import com.ibm.bi.predict.source.DataSource;
import com.ibm.bi.predict.source.builder.endorresultset.EndorResultSetParser;
import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;
import com.ibm.bi.predict.utils.Tuple;

import java.util.List;
import java.util.Map;

import org.apache.commons.json.JSONObject;

/**
 * Makes a DataSource instance from an Endor result set JSON object.
 */
public class SourceFromEndorResultSet {

    private static final Logger LOG = PredictLoggerFactory.getLogger(SourceFromEndorResultSet.class);

    /**
     * Create a {@link DataSource} instance from a JSON object describing the results
     * of a call to Predict.
     * @param dataset analytics result to process
     * @param rolesMap roles map produced in the parsing
     * @param conceptsMap concepts map produced during the parsing
     * @return data source describing the analytics result passed in
     */
    public static DataSource parse(JSONObject dataset,
            Map<String, RoleType> rolesMap,
            Map<String, List<Tuple<String, Double>>> conceptsMap) {
        // Checked and unchecked failures alike are logged once here. They are then rethrown
        // unchecked, with the original exception kept as the cause.
        try {
            return EndorResultSetParser.parse(dataset, rolesMap, conceptsMap);
        } catch (Exception e) {
            LOG.error("Error parsing Endor result set JSON to a DataSource", e);
            throw new RuntimeException("Error parsing Endor result set JSON to a DataSource", e);
        }
    }

}
