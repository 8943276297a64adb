/*
 * Calls the time-series and chart-insights endpoints directly with JSON bodies and stub headers,
 * then checks each Response's status and JSON entity. A 24-month series built here is forecast
 * three periods ahead, and each period's bounds must be in order. A malformed data value and a
 * request failing validation must each give 400 with its own error body.
 */
package com.ibm.bi.predict.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.predict.endpoint.timeseries.TimeSeriesEndpoint;
import com.ibm.bi.predict.insights.ChartInsightsEndpoint;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The endpoints called the way the JAX-RS container calls them: a JSON body and the request headers.
 */
class EndpointsTest {

    /** Headers of a request with no cookies and no preferred language. */
    private static final HttpHeaders HEADERS = new HttpHeaders() {
        // Every header, language and cookie lookup returns an empty or null value; only the media
        // type is set, to JSON.
        public List<String> getRequestHeader(String name) { return Collections.emptyList(); }
        public String getHeaderString(String name) { return null; }
        public MultivaluedMap<String, String> getRequestHeaders() { return new MultivaluedHashMap<>(); }
        public List<MediaType> getAcceptableMediaTypes() { return Collections.emptyList(); }
        public List<Locale> getAcceptableLanguages() { return Collections.emptyList(); }
        public MediaType getMediaType() { return MediaType.APPLICATION_JSON_TYPE; }
        public Locale getLanguage() { return null; }
        public Map<String, Cookie> getCookies() { return Collections.emptyMap(); }
        public Date getDate() { return null; }
        // -1 means an unknown content length in JAX-RS.
        public int getLength() { return -1; }
    };

    /** A JSON-stat series of 24 monthly values with a trend and a yearly season. */
    private static JSONObject series() throws Exception {
        JSONObject index = new JSONObject();
        JSONArray values = new JSONArray();
        for (int i = 0; i < 24; i++) {
            // Keys run from "2018-01" to "2019-12": i / 12 picks the year and i % 12 + 1 the
            // month, so i = 13 gives "2019-02" at position 13.
            index.put(String.format("%d-%02d", 2018 + i / 12, i % 12 + 1), i);
            // A rise of 3 per month plus a 12-month sine of amplitude 25 plus a repeating 0, 1, 2
            // offset: i = 3 gives 200 + 9 + 25 + 0 = 234.
            values.add(200 + 3 * i + 25 * Math.sin(2 * Math.PI * i / 12) + (i % 3));
        }
        // Two dimensions, 24 months by one measure, with the role block naming Month as time and
        // Measure as the metric.
        return new JSONObject()
                .put("version", "2.0").put("class", "dataset")
                .put("id", new JSONArray().put("Month").put("Measure"))
                .put("size", new JSONArray().put(24).put(1))
                .put("dimension", new JSONObject()
                        .put("Month", new JSONObject().put("label", "Month").put("category", new JSONObject().put("index", index)))
                        .put("Measure", new JSONObject().put("label", "Measure").put("category", new JSONObject().put("index", new JSONObject().put("Revenue", 0)))))
                .put("role", new JSONObject().put("time", new JSONArray().put("Month")).put("metric", new JSONArray().put("Measure")))
                .put("value", values);
    }

    @Test
    void forecastOfAShortSeries() throws Exception {
        JSONObject request = new JSONObject()
                .put("data", series())
                .put("params", new JSONObject().put("version", "1.0").put("modelOptions", new JSONObject().put("forecastPeriods", 3)));
        Response response = new TimeSeriesEndpoint().postRequest(request, null, HEADERS);
        assertEquals(200, response.getStatus());
        JSONObject forecast = ((JSONObject) response.getEntity()).getJSONObject("predictResults").getJSONObject("forecast");
        // three periods, each with an upper bound, a value and a lower bound
        assertEquals(3, forecast.getJSONArray("size").getInt(0));
        JSONArray values = forecast.getJSONArray("value");
        assertEquals(9, values.size());
        for (int p = 0; p < 3; p++) {
            // Period p uses entries 3p, 3p + 1 and 3p + 2, so period 1 reads entries 3, 4 and 5.
            assertTrue(values.getDouble(3 * p) >= values.getDouble(3 * p + 1));
            assertTrue(values.getDouble(3 * p + 1) >= values.getDouble(3 * p + 2));
        }
    }

    @Test
    void badParametersGive400WithTheErrorBody() throws Exception {
        // A string where the JSON-stat object belongs, with empty params, must be refused with
        // 400.
        Response response = new TimeSeriesEndpoint().postRequest(new JSONObject().put("data", "x").put("params", new JSONObject()), null, HEADERS);
        assertEquals(400, response.getStatus());
        JSONObject body = (JSONObject) response.getEntity();
        // The error body repeats the status as code and names the error kind under developer.
        assertEquals(400, body.getInt("code"));
        assertEquals("BadRequest", body.getString("developer"));
    }

    @Test
    void requestFailingValidationGives400WithTheFailedChecks() throws Exception {
        // A body with only empty params fails validation, and the reply lists each failed check
        // under details.failedValidation, in the shape of ValidationError.
        Response response = new ChartInsightsEndpoint().postRequest(new JSONObject().put("params", new JSONObject()), null, HEADERS);
        assertEquals(400, response.getStatus());
        JSONArray failed = ((JSONObject) response.getEntity()).getJSONObject("details").getJSONArray("failedValidation");
        assertTrue(failed.size() > 0);
    }
}
