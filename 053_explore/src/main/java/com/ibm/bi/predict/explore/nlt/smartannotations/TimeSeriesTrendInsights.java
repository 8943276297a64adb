/*
 * Builds at most one natural-language trend insight for a fitted series. getTrendInsights reads
 * the fit's trend direction and strength, and returns an empty list as soon as either is NONE.
 * Otherwise it looks up a localized message keyed by strength and direction, and fills in the
 * label of the first numerical field. The locale comes from the request and falls back to the JVM
 * default.
 */
package com.ibm.bi.predict.explore.nlt.smartannotations;

import com.ibm.bi.predict.algorithms.forecasting.es.ESFit;
import com.ibm.bi.predict.algorithms.forecasting.result.SeriesResult;
import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.explore.Tag;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.messages.Messages;
import com.ibm.bi.predict.sa.execution.annotation.response.Message;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.json.JSONObject;

public final class TimeSeriesTrendInsights {

	@SuppressWarnings("unused")
	private static final Logger LOG = PredictLoggerFactory.getLogger(TimeSeriesTrendInsights.class);  
	
    private final static String TREND_MSG_PREFIX = "TIME_SERIES_TREND_";
    
    private TimeSeriesTrendInsights() {
        // util class
    }
    
    /**
     * Factory method to get trend insights (if any)
     * @param sr fit result
     * @param params request
     * @param semantics semantics that defined / were used by the chart
     * @param message annotation request message
     * @return trend insights for given series result or an empty list if the result has no trend
     */
    public static List<ChartInsight> getTrendInsights(SeriesResult sr, 
    		Request params, InsightSemantics semantics, Message message) {
    	
        List<ChartInsight> insights = new ArrayList<ChartInsight>();
        
        // direction trend
        ESFit.TrendDirection trendDir = sr.getESFit().getTrendDirection();
        // With no direction there is no insight, so the strength lookup is skipped and the empty
        // list is returned.
        if (trendDir == ESFit.TrendDirection.NONE) {
        	return insights;
        }

        // trend strength
        ESFit.TrendStrength trendStr = getContributionStrength(sr);
        if (trendStr == ESFit.TrendStrength.NONE) {
        	return insights;
        }
        
        // The key is the prefix followed by the strength and direction enum names joined by an
        // underscore, so each non-NONE pair needs its own bundle entry.
        String msg = Messages.getMessagesFor("Predict_Insights", extractLocale(params)).
        		get(TREND_MSG_PREFIX + trendStr.toString() + "_" + trendDir.toString(), 
        			new Object[] { getColumnLabel(params) });
        
        insights.add(new ChartInsight(params, msg, new JSONObject(), Tag.getTags(message.type), message.type, semantics));
        
        return insights;
    }
    
    /**
     * Returns the display label of the first NUMERICAL field in the metadata, or an empty string
     * when no field is numerical; the message uses it as its only argument.
     */
    static String getColumnLabel(Request params) {
        MetaData md = params.get(DataAccessProvider.class).getMetaData();
        for (int i = 0; i < md.fieldCount(); ++i) {
            if (md.getFieldType(i) == FieldType.NUMERICAL) {
                return md.getFieldDisplayLabel(i);
            }
        }
        return "";
    }
    
    /**
     * Delegates to the fit; a NONE result here stops getTrendInsights from producing an insight.
     */
    static ESFit.TrendStrength getContributionStrength(SeriesResult sr) {
    	return sr.getESFit().getTrendStrength();
    }
    
    private static Locale extractLocale(Request params) {
        return params.getOpt(Locale.class).orElse(Locale.getDefault());
    }
}
