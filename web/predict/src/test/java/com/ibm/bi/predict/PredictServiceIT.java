/*
 * Drives the prediction endpoints over HTTP against one program started for the class, covering
 * key drivers, relationships, forecasts, chart insights, recommendations, annotations and health.
 * Before any test it loads the 40-record data set ds1, which the requests naming datasetId ds1
 * read by id. Every request goes through call, which sends JSON, asserts the status and parses a
 * JSON object reply. Builder methods make the request shapes: flat records and their result-set
 * form, aggregated result sets with rowCount and sumSqr columns, a two-edge version 2 result set,
 * a JSON-stat forecast input, and dictionaries of explanatory and response items. Some tests first
 * PUT the smarts module or influencer answer that the following request reads, so that PUT has to
 * come first.
 */
package com.ibm.bi.predict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import biservices.host.RunningProgram;

/**
 * The prediction service's jobs called over HTTP in the running program, with the BI data, smarts and
 * influencer answers it reads given to the stand-in through the gateway.
 */
class PredictServiceIT {

    /**
     * Concept id given to the Month column by concepts(), both in the smarts module and in the
     * version 2 execution concepts.
     */
    private static final String DATE_CONCEPT = "http://www.ibm.com/ontologies/waca/domain/common#Date";
    /**
     * A label's position here is its category index in pt arrays; records() picks REGIONS[i % 4],
     * so East is index 0 and South is index 3.
     */
    private static final String[] REGIONS = {"East", "West", "North", "South"};
    private static RunningProgram program;

    @BeforeAll
    static void start() throws Exception {
        program = RunningProgram.start("predict biservices-standin gateway", "/predict/v1/health");
        // 40 records in which Sales follows Region and not Channel, uploaded as data set ds1
        JSONArray columns = new JSONArray().put(field("Region", "categorical")).put(field("Channel", "categorical")).put(field("Sales", "continuous"));
        // Done here, before any test, because the fastpattern and relationships calls that name
        // datasetId ds1 read this upload; the PUT must answer 204.
        call("PUT", "/bi/v1/datasets/ds1", new JSONObject().put("columns", columns).put("rows", records()), 204);
    }

    @AfterAll
    static void stop() throws Exception {
        program.close();
    }

    @Test
    void keyDriversOfInlineDataAndOfTheDataSet() throws Exception {
        // Sends the ds1 records inline. Sales is built from the region index and ignores channel,
        // so exactly one result comes back, and it ties Region to Sales.
        JSONObject inline = call("POST", "/predict/v1/fastpattern",
                new JSONObject().put("data", recordsAsResultSet()).put("params", keyDriverParams("Sales", "Region", "Channel")), 200);
        assertEquals("Region_Sales_CATEGORICAL", inline.getJSONArray("results").getJSONObject(0).getString("id"));
        assertEquals(1, inline.getJSONArray("results").size());

        // Same parameters with no data but datasetId ds1, so the service reads the rows uploaded
        // in start.
        JSONObject fetched = call("POST", "/predict/v1/fastpattern",
                new JSONObject().put("params", keyDriverParams("Sales", "Region", "Channel").put("datasetId", "ds1")), 200);
        assertEquals("Region_Sales_CATEGORICAL", fetched.getJSONArray("results").getJSONObject(0).getString("id"));

        // With Region as the target, keyDriverParams types it categorical; the reply is still 200
        // but its predictStatus carries a CATEGORICAL_TARGET error.
        JSONObject categorical = call("POST", "/predict/v1/fastpattern",
                new JSONObject().put("params", keyDriverParams("Region", "Channel", "Sales").put("datasetId", "ds1")), 200);
        assertEquals("CATEGORICAL_TARGET", categorical.getJSONObject("predictStatus").getJSONArray("errors").getJSONObject(0).getString("id"));

        // A string in place of the data object, with empty params, is rejected with 400.
        JSONObject bad = call("POST", "/predict/v1/fastpattern", new JSONObject().put("data", "x").put("params", new JSONObject()), 400);
        assertEquals("BadRequest", bad.getString("developer"));
    }

    @Test
    void relationshipStrengthsOfTheDataSetAndOfInlineData() throws Exception {
        // No data is sent; relationshipParams adds datasetId ds1, so the uploaded rows are used.
        JSONObject fetched = call("POST", "/predict/v1/relationships", new JSONObject().put("params", relationshipParams("Sales", "Region", "Channel")), 200);
        JSONObject strengths = fetched.getJSONObject("relationshipStrength");
        JSONObject link = strengths.getJSONArray("results").getJSONObject(0).getJSONArray("relationships").getJSONObject(0);
        assertEquals("Region", link.getString("fieldA"));
        assertEquals("Sales", link.getString("fieldB"));
        assertTrue(link.getDouble("strength") > 0.5);
        // The reply text says 2 of the 3 fields got relationships.
        assertTrue(strengths.toString().contains("Relationships were computed for 2 of 3 fields."), strengths.toString());

        // Region as the target over the inline records; the reply's nodesDataset names Region as
        // targetId and holds one relationship.
        JSONObject inline = call("POST", "/predict/v1/relationships",
                new JSONObject().put("data", recordsAsResultSet()).put("params", relationshipParams("Region", "Sales", "Channel")), 200);
        assertEquals("Region", inline.getJSONObject("nodesDataset").getString("targetId"));
        assertEquals(1, inline.getJSONObject("relationshipStrength").getJSONArray("results").getJSONObject(0).getJSONArray("relationships").size());

        JSONObject params = relationshipParams("Sales", "Region", "Channel");
        // Without any groupings the request is rejected with 400 and a message asking for at least
        // one.
        params.remove("groupings");
        JSONObject bad = call("POST", "/predict/v1/relationships", new JSONObject().put("params", params), 400);
        assertTrue(bad.getString("message").contains("At least one grouping must be defined"));
    }

    @Test
    void forecastOfOneAndOfTwoSeries() throws Exception {
        // One measure forecast three periods ahead; the forecast size is [3].
        JSONObject one = call("POST", "/predict/v1/timeseries", forecastRequest(1, 3), 200).getJSONObject("predictResults");
        assertEquals(3, one.getJSONObject("forecast").getJSONArray("size").getInt(0));
        JSONArray values = one.getJSONObject("forecast").getJSONArray("value");
        // The three forecast values must fall strictly from period to period.
        assertTrue(values.getDouble(0) > values.getDouble(1) && values.getDouble(1) > values.getDouble(2));
        assertEquals("Success", one.getJSONArray("statisticalDetails").getJSONObject(0).getString("status"));

        JSONObject two = call("POST", "/predict/v1/timeseries", forecastRequest(2, 2), 200).getJSONObject("predictResults");
        // Two measures forecast two periods give forecast size [2,2,3], and there is one
        // statisticalDetails entry for each measure.
        assertEquals("[2,2,3]", two.getJSONObject("forecast").getJSONArray("size").toString());
        assertEquals(2, two.getJSONArray("statisticalDetails").size());

        // A negative period count is rejected with 400.
        JSONObject bad = call("POST", "/predict/v1/timeseries", forecastRequest(1, -1), 400);
        assertTrue(bad.getString("message").contains("Forecasting periods"));
    }

    @Test
    void chartInsightsOfBarsAndOfATimeSeries() throws Exception {
        // Averages by region, with South at 410 the highest, which the "high for Region South"
        // label names.
        JSONObject bars = new JSONObject().put("data", aggregated("Region", REGIONS, "Sales", "avg", new double[] {120, 340.5, 95.2, 410}))
                .put("params", dictionary("Region", "categorical", "Sales"));
        List<String> v2 = labels(call("POST", "/predict/v2/chart-insights", bars, 200));
        assertTrue(v2.contains("Region strongly predicts Sales, with a predictive strength of 96%."), v2.toString());
        assertTrue(v2.contains("Sales is high for Region South."), v2.toString());
        // totals are told apart by the chi-square test of sums
        JSONObject totals = new JSONObject().put("data", aggregated("Region", REGIONS, "Sales", "sum", new double[] {10, 10, 10, 1000}))
                .put("params", dictionary("Region", "categorical", "Sales"));
        // Sums with South at 1000 against 10 for each other region still yield the South label.
        assertTrue(labels(call("POST", "/predict/v2/chart-insights", totals, 200)).contains("Sales is high for Region South."));
        // two categories (value i of Region i / 2 and Channel i % 2) whose interaction drives Sales: the two-way ANOVA
        JSONObject cells = aggregated("Region", REGIONS, "Sales", "avg", new double[] {160, 100, 105, 165, 170, 110, 115, 175});
        // Channel goes in as the second data item so that it lines up with the pt position the
        // loop inserts.
        cells.getJSONArray("dataItems").add(1, categories("Channel", new String[] {"Online", "Store"}));
        for (Object point : cells.getJSONArray("data")) {
            JSONArray pt = ((JSONObject) point).getJSONArray("pt");
            // The add has to come before the set: add still reads the original i to get the
            // channel, and set then replaces position 0 with the region i / 2. In the reverse
            // order the channel would be computed from the region.
            pt.add(1, pt.getInt(0) % 2);
            pt.set(0, pt.getInt(0) / 2);
        }
        // Written out by hand because dictionary() takes only one explanatory item.
        JSONObject factors = new JSONObject().put("dataItems", new JSONArray().put("Region").put("Channel").put("Sales"))
                .put("roles", new JSONArray().put("explanatory").put("explanatory").put("response"))
                .put("dataItemsTypes", new JSONArray().put("categorical").put("categorical").put("continuous"));
        List<String> interaction = labels(call("POST", "/predict/v2/chart-insights",
                new JSONObject().put("data", cells).put("params", new JSONObject().put("dictionary", factors)), 200));
        assertTrue(interaction.contains("Region and Channel together strongly predict Sales, with a predictive strength of 81%."), interaction.toString());

        // /v1 reads the time field's concepts from the smarts module named in the dictionary
        JSONObject month = new JSONObject().put("idForExpression", "Month").put("semanticInfo", new JSONObject().put("concepts", concepts()));
        JSONArray items = new JSONArray().put(new JSONObject().put("column", month));
        // Module m1 must exist before the version 1 request that names it through moduleAssetId.
        call("PUT", "/bi/v1/smarts/module/m1", new JSONObject().put("id", "m1").put("datasets", new JSONArray().put(new JSONObject().put("item", items))), 204);
        JSONObject params = dictionary("Month", "datetime", "Revenue");
        params.getJSONObject("dictionary").put("moduleAssetId", "m1");
        List<String> series = labels(call("POST", "/predict/v1/chart-insights", new JSONObject().put("data", monthly()).put("params", params), 200));
        assertTrue(series.contains("Revenue has a strong upward trend."), series.toString());
        // This is index 20 of monthly(), the point lifted by 150.
        assertTrue(series.contains("Revenue is unusually high at 2019-09-01."), series.toString());
        assertTrue(series.stream().anyMatch(l -> l.startsWith("Revenue has a strong yearly pattern. Values are typically highest in ")), series.toString());

        // A version 2 edge result set sent to the version 1 endpoint, with dataItemLabels added to
        // the dictionary.
        JSONObject v2Data = new JSONObject().put("data", edges()).put("params", dictionary("Region", "categorical", "Sales"));
        v2Data.getJSONObject("params").getJSONObject("dictionary").put("dataItemLabels", new JSONArray().put("Region").put("Sales"));
        List<String> v1 = labels(call("POST", "/predict/v1/chart-insights", v2Data, 200));
        // The range runs from the lowest value, North at 95.2, to the highest, South at 410.
        assertTrue(v1.contains("The total of Sales by Region ranges from 95.2 for North to 410 for South."), v1.toString());

        for (String version : new String[] {"v1", "v2"}) {
            // With no data and empty params, each version answers 400 with a single failed check.
            JSONObject bad = call("POST", "/predict/" + version + "/chart-insights", new JSONObject().put("params", new JSONObject()), 400);
            assertEquals("[JSON did not match any of tree, dataset, or data inputs]", failed(bad).toString());
        }
    }

    @Test
    void relevantFieldsFromTheSmartsInfluencers() throws Exception {
        JSONArray fields = new JSONArray();
        // Confidences of 0.9, 0.4 and 1; Sales.Revenue, with the highest, is also the target in
        // the request.
        for (String[] field : new String[][] {{"Sales.Region", "0.9"}, {"Sales.Channel", "0.4"}, {"Sales.Revenue", "1"}}) {
            fields.add(new JSONObject().put("fieldIDForExpression", field[0]).put("confidence", Double.parseDouble(field[1])));
        }
        // Stores an influencer answer for m1 whose status and recommendation both have code OK.
        call("PUT", "/bi/v1/smarts/insights/influencers/m1", new JSONObject().put("status", new JSONObject().put("code", "OK"))
                .put("recommendation", new JSONObject().put("status", new JSONObject().put("code", "OK")).put("recommendedFields", fields)), 204);

        // Later put calls change this same object, so every key added stays on it for the calls
        // that follow.
        JSONObject request = new JSONObject().put("moduleId", "m1").put("tempModule", "{}").put("targets", new JSONArray().put("Sales.Revenue"));
        // The target Sales.Revenue is missing from the reply despite its confidence of 1, and the
        // others come in falling confidence order: 0.9, then 0.4.
        assertEquals("[Sales.Region, Sales.Channel]", recommended(call("POST", "/predict/v1/recommendations", request, 200)).toString());
        assertEquals("[Sales.Region]", recommended(call("POST", "/predict/v1/recommendations", request.put("numResults", 1), 200)).toString());

        // The request still has numResults 1 and now names m2, for which no answer was stored; the
        // reply is 200 and carries FRF_42_NO_DRIVERS.
        JSONObject unknown = call("POST", "/predict/v1/recommendations", request.put("moduleId", "m2"), 200);
        assertEquals("FRF_42_NO_DRIVERS", unknown.getJSONObject("predictStatus").getJSONArray("errors").getJSONObject(0).getString("id"));

        // Leaving out both moduleId and tempModule lists both as failed checks.
        JSONObject bad = call("POST", "/predict/v1/recommendations", new JSONObject().put("targets", new JSONArray().put("Sales.Revenue")), 400);
        assertEquals("[moduleId, tempModule]", failed(bad).toString());
    }

    @Test
    void suggestedAnnotationsAreExecuted() throws Exception {
        // Only the 200 status of these GETs is checked.
        call("GET", "/predict/v1/annotations", null, 200);
        call("GET", "/predict/v1/executions", null, 200);

        // For a categorical Region against an averaged Sales, exactly these three annotation types
        // are suggested.
        JSONObject barSuggestions = call("POST", "/predict/v1/annotations", suggestionRequest("Region", "categorical", "Sales", "avg"), 200);
        assertEquals("[AVERAGE, MEANINGFUL_DIFFERENCES, PREDICTIVE_STRENGTH]", types(barSuggestions).toString());
        JSONObject bars = aggregated("Region", REGIONS, "Sales", "avg", new double[] {120, 340.5, 95.2, 410});
        // The suggested annotations are sent back unchanged to be run on the averaged bars.
        JSONObject barMessages = call("POST", "/predict/v1/executions", new JSONObject().put("data", bars)
                .put("params", new JSONObject().put("annotations", barSuggestions.getJSONArray("annotations"))), 200)
                .getJSONObject("predictStatus").getJSONObject("messages");
        // (120 + 340.5 + 95.2 + 410) / 4 = 965.7 / 4 = 241.425, which appears as 241.4.
        assertEquals("The average of Sales is 241.4.", barMessages.getJSONArray("AVERAGE").getJSONObject(0).getString("long"));
        assertEquals("Sales is high for Region South.", barMessages.getJSONArray("MEANINGFUL_DIFFERENCES").getJSONObject(0).getString("long"));

        // For a datetime explanatory item, the first suggested annotation is TIME_SERIES.
        JSONObject seriesSuggestions = call("POST", "/predict/v2/annotations", suggestionRequest("Month", "datetime", "Revenue", "sum"), 200);
        assertEquals("TIME_SERIES", types(seriesSuggestions).get(0));
        // Tagged ds2 to match the datasetId in suggestionRequest and in the concepts entry below.
        JSONObject dataset = monthly().put("datasetId", "ds2");
        JSONObject concepts = new JSONObject().put("datasetId", "ds2").put("columns", new JSONArray().put(new JSONObject().put("Month", concepts())));
        // Only the first suggested annotation is run, on the monthly data, with the Month concepts
        // given inline.
        JSONObject forecast = call("POST", "/predict/v2/executions", new JSONObject().put("dataset", new JSONArray().put(dataset))
                .put("params", new JSONObject().put("annotations", new JSONArray().put(seriesSuggestions.getJSONArray("annotations").get(0))))
                .put("concepts", new JSONArray().put(concepts)), 200);
        JSONObject details = forecast.getJSONObject("predictResults").getJSONArray("statisticalDetails").getJSONObject(0);
        // The monthly labels lead to a month time unit and a yearly season of 12 periods.
        assertEquals("month", details.getJSONObject("data").getString("timeDeltaUnit"));
        assertEquals(12, details.getJSONObject("model").getJSONObject("season").getInt("period"));

        // Version 1 with empty data and use arrays fails both checks.
        assertEquals("[data, use]", failed(call("POST", "/predict/v1/annotations", new JSONObject().put("version", "1")
                .put("data", new JSONArray()).put("use", new JSONArray()), 400)).toString());
        for (String version : new String[] {"v1", "v2"}) {
            // Bars sent with no params fail both the params check and the params.annotations
            // check.
            JSONObject bad = call("POST", "/predict/" + version + "/executions", new JSONObject().put("data", bars), 400);
            assertEquals("[params, params.annotations]", failed(bad).toString());
        }
    }

    @Test
    void healthIsReported() throws Exception {
        // Opened directly rather than through call, which returns null for any reply that is not a
        // JSON object; the health reply is XML text.
        HttpURLConnection c = (HttpURLConnection) new URL(RunningProgram.BASE + "/predict/v1/health").openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<overall-status>healthy</overall-status>"));
    }

    /** Calls the program and checks the status; returns the JSON body, or null when there is none. */
    private static JSONObject call(String method, String path, JSONObject body, int expectedStatus) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(RunningProgram.BASE + path).openConnection();
        c.setRequestMethod(method);
        // The asserted labels and messages are English strings.
        c.setRequestProperty("Accept-Language", "en");
        if (body != null) {
            // Output must be enabled before the body is written; a null body sends none.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // For statuses of 400 and above getInputStream throws, so the error stream is read
        // instead; that keeps the error JSON available for the checks.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        // A missing stream is read as an empty body.
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // Passing the body text as the message shows the reply whenever the status is unexpected.
        assertEquals(expectedStatus, status, text);
        // Only a body starting with "{" is parsed. An empty 204 reply, or any other body, gives
        // null.
        return text.startsWith("{") ? new JSONObject(text) : null;
    }

    private static JSONObject field(String id, String type) throws Exception {
        return new JSONObject().put("id", id).put("type", type);
    }

    /** Region (every fourth record), Channel (balanced across regions) and Sales = 100 + 50 * region + a little noise. */
    private static JSONArray records() throws Exception {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < 40; i++) {
            // For i = 5: West, (5 / 4) % 2 = 1 so Store, and 100 + 50 + 35 % 5 - 2 = 148. The
            // noise term runs from -2 to 2, and each region gets five Online and five Store
            // records.
            rows.add(new JSONArray().put(REGIONS[i % 4]).put((i / 4) % 2 == 0 ? "Online" : "Store").put(100 + 50 * (i % 4) + (i * 7) % 5 - 2));
        }
        return rows;
    }

    /** The same records as a JSON result set. */
    private static JSONObject recordsAsResultSet() throws Exception {
        JSONArray data = new JSONArray();
        for (Object record : records()) {
            JSONArray row = (JSONArray) record;
            // pt holds the region index, the channel index (Online 0, Store 1) and the Sales
            // value, in the order of the dataItems built below.
            data.add(new JSONObject().put("pt", new JSONArray().put(indexOf(REGIONS, row.getString(0)))
                    .put("Online".equals(row.getString(1)) ? 0 : 1).put(new JSONObject().put("v", row.get(2)))));
        }
        return new JSONObject().put("dataItems", new JSONArray().put(categories("Region", REGIONS))
                .put(categories("Channel", new String[] {"Online", "Store"})).put(measure("Sales", null))).put("data", data);
    }

    private static int indexOf(String[] values, String value) {
        // Returns -1 when the value is absent.
        return Arrays.asList(values).indexOf(value);
    }

    private static JSONObject categories(String id, String[] labels) throws Exception {
        JSONArray items = new JSONArray();
        for (String label : labels) {
            // Each item is one tuple whose u is "id.label" and whose d is the label.
            items.add(new JSONObject().put("t", new JSONArray().put(new JSONObject().put("u", id + "." + label).put("d", label))));
        }
        // The item class header uses the id for both u and d.
        return new JSONObject().put("itemClass", new JSONObject().put("id", id).put("h", new JSONArray().put(new JSONObject().put("u", id).put("d", id))))
                .put("items", items);
    }

    private static JSONObject measure(String id, String aggregate) throws Exception {
        JSONObject header = new JSONObject().put("u", id).put("d", id);
        // The aggregate key is added only when one is given; recordsAsResultSet passes null.
        if (aggregate != null) {
            header.put("aggregate", aggregate);
        }
        return new JSONObject().put("itemClass", new JSONObject().put("id", id).put("h", new JSONArray().put(header)));
    }

    /** A JSON result set of one value per category, with the rowCount and sumSqr statistics smart annotations need. */
    private static JSONObject aggregated(String category, String[] labels, String measure, String aggregate, double[] values) throws Exception {
        JSONArray data = new JSONArray();
        for (int i = 0; i < values.length; i++) {
            // Point i holds i, the value, a rowCount of 10 and a sumSqr of value * value / 10 +
            // 10. For a value of 120 that is 14400 / 10 + 10 = 1450.
            data.add(new JSONObject().put("pt", new JSONArray().put(i).put(new JSONObject().put("v", values[i]))
                    .put(new JSONObject().put("v", 10)).put(new JSONObject().put("v", values[i] * values[i] / 10 + 10))));
        }
        // The data items run category, measure, rowCount and sumSqr, matching positions 0 to 3 of
        // each pt.
        return new JSONObject().put("version", "1").put("dataItems", new JSONArray().put(categories(category, labels))
                .put(measure(measure, aggregate)).put(measure("rowCount:" + measure, aggregate)).put(measure("sumSqr:" + measure, aggregate)))
                .put("data", data);
    }

    /** 36 months of Revenue with a trend, a yearly season and one outlier (September 2019). */
    private static JSONObject monthly() throws Exception {
        String[] months = new String[36];
        double[] values = new double[36];
        for (int i = 0; i < 36; i++) {
            // Labels have the form year-month-01, twelve per year, with month i % 12 + 1.
            months[i] = String.format("%d-%02d-01", 2018 + i / 12, i % 12 + 1);
            // For i = 20: 200 + 60 + 40 * sin(10π/3) ≈ 200 + 60 - 34.64, then 2 * (140 % 5 - 2) =
            // -4, then +150, giving about 371.36.
            values[i] = 200 + 3 * i + 40 * Math.sin(2 * Math.PI * i / 12) + 2 * ((i * 7) % 5 - 2) + (i == 20 ? 150 : 0);
        }
        // Sent as sums of Revenue by Month.
        return aggregated("Month", months, "Revenue", "sum", values);
    }

    /** Sales by Region as a V2 result set: a category edge and a measures edge. */
    private static JSONObject edges() throws Exception {
        JSONObject identifiers = new JSONObject();
        JSONArray items = new JSONArray();
        double[] values = {120, 340.5, 95.2, 410};
        JSONArray data = new JSONArray();
        for (int i = 0; i < REGIONS.length; i++) {
            // Identifiers are keyed by the string index, each with ihId 0 and the region label as
            // its display value.
            identifiers.put(String.valueOf(i), new JSONObject().put("ihId", 0).put("d", REGIONS[i]).put("u", "Region." + REGIONS[i]));
            // Category item i refers to identifier i through rId.
            items.add(new JSONObject().put("icId", 0).put("t", new JSONArray().put(new JSONObject().put("rId", i))));
            // pt holds the category item i, the only measure item 0, and the value.
            data.add(new JSONObject().put("pt", new JSONArray().put(i).put(0).put(new JSONObject().put("v", values[i]))));
        }
        JSONObject categoryEdge = new JSONObject().put("identifiers", identifiers).put("items", items)
                .put("itemClasses", new JSONArray().put(new JSONObject().put("icId", 0).put("h", new JSONArray().put(new JSONObject().put("di", "Region")))));
        // The measure edge has one item with an empty tuple; its header names Sales and the
        // aggregate "total".
        JSONObject measureEdge = new JSONObject().put("identifiers", new JSONObject())
                .put("items", new JSONArray().put(new JSONObject().put("icId", 1).put("t", new JSONArray())))
                .put("itemClasses", new JSONArray().put(new JSONObject().put("icId", 1)
                        .put("h", new JSONArray().put(new JSONObject().put("di", "Sales").put("aggregate", "total")))));
        return new JSONObject().put("version", "2").put("edges", new JSONArray().put(categoryEdge).put(measureEdge)).put("data", data);
    }

    private static JSONObject dictionary(String explanatory, String type, String response) throws Exception {
        // The response item is always typed continuous; only the explanatory type can be chosen.
        return new JSONObject().put("dictionary", new JSONObject().put("dataItems", new JSONArray().put(explanatory).put(response))
                .put("roles", new JSONArray().put("explanatory").put("response")).put("dataItemsTypes", new JSONArray().put(type).put("continuous")));
    }

    private static JSONArray concepts() throws Exception {
        return new JSONArray().put(new JSONObject().put("conceptID", DATE_CONCEPT).put("confidence", 0.9));
    }

    private static JSONObject keyDriverParams(String target, String... inputs) throws Exception {
        JSONArray fields = new JSONArray();
        for (String input : inputs) {
            // Only a field named "Sales" is continuous and every other field is categorical, which
            // is how a Region target becomes categorical.
            fields.add(field(input, "Sales".equals(input) ? "continuous" : "categorical"));
        }
        return new JSONObject().put("version", "1.1").put("target", field(target, "Sales".equals(target) ? "continuous" : "categorical")).put("inputs", fields);
    }

    /** Target and candidates of ds1, each field in its own group. */
    private static JSONObject relationshipParams(String target, String... candidates) throws Exception {
        // One group per field, with id "g" followed by the name and the target first.
        JSONArray groups = new JSONArray().put(new JSONObject().put("id", "g" + target).put("members", new JSONArray().put(target)));
        for (String candidate : candidates) {
            groups.add(new JSONObject().put("id", "g" + candidate).put("members", new JSONArray().put(candidate)));
        }
        JSONObject params = keyDriverParams(target, candidates);
        // remove returns the inputs array, which is put back under candidates; version 1.1 from
        // keyDriverParams is overwritten with 1, and all groups go into the single grouping "all".
        return params.put("candidates", params.remove("inputs")).put("version", "1").put("locale", "en").put("datasetId", "ds1")
                .put("sampledData", false).put("groupings", new JSONArray().put(new JSONObject().put("id", "all").put("groups", groups)));
    }

    /** A JSON-stat of 24 months with one or two measures (Revenue, Cost), forecast for the given number of periods. */
    private static JSONObject forecastRequest(int measures, int periods) throws Exception {
        JSONObject months = new JSONObject();
        JSONArray values = new JSONArray();
        for (int i = 0; i < 24; i++) {
            // Month label in year-month form, mapped to its index i.
            months.put(String.format("%d-%02d", 2018 + i / 12, i % 12 + 1), i);
            // Revenue for i = 0 is 200 + 0 + 0 + 4 * (0 - 2) = 192.
            values.add(200 + 3 * i + 25 * Math.sin(2 * Math.PI * i / 12) + 4 * ((i * 7) % 5 - 2));
            if (measures == 2) {
                // Cost follows the same month's Revenue, so values run month by month, matching id
                // order Month then Measure and size [24, measures].
                values.add(100 + 2 * i + (i * 3) % 4);
            }
        }
        JSONObject measureIndex = new JSONObject().put("Revenue", 0);
        if (measures == 2) {
            measureIndex.put("Cost", 1);
        }
        JSONObject data = new JSONObject().put("version", "2.0").put("class", "dataset")
                .put("id", new JSONArray().put("Month").put("Measure")).put("size", new JSONArray().put(24).put(measures))
                .put("dimension", new JSONObject()
                        .put("Month", new JSONObject().put("label", "Month").put("category", new JSONObject().put("index", months)))
                        .put("Measure", new JSONObject().put("label", "Measure").put("category", new JSONObject().put("index", measureIndex))))
                .put("role", new JSONObject().put("time", new JSONArray().put("Month")).put("metric", new JSONArray().put("Measure")))
                .put("value", values);
        // The period count goes into modelOptions as given, which is how the negative-period case
        // reaches the service.
        return new JSONObject().put("data", data)
                .put("params", new JSONObject().put("version", "1.0").put("modelOptions", new JSONObject().put("forecastPeriods", periods)));
    }

    private static JSONObject suggestionRequest(String explanatory, String type, String response, String aggregate) throws Exception {
        // The response item carries the aggregate; the explanatory item carries the given type.
        JSONArray dataItems = new JSONArray().put(new JSONObject().put("id", explanatory).put("itemId", explanatory).put("type", type))
                .put(new JSONObject().put("id", response).put("itemId", response).put("type", "continuous").put("aggregate", aggregate));
        // The x role is typed categorical even when the explanatory item is datetime.
        JSONArray use = new JSONArray()
                .put(new JSONObject().put("name", "x").put("dataItems", new JSONArray().put(explanatory)).put("type", "categorical").put("role", "explanatory"))
                .put(new JSONObject().put("name", "y").put("dataItems", new JSONArray().put(response)).put("type", "continuous").put("role", "response"));
        // The data set id ds2 matches the data tagged in the time-series execution.
        return new JSONObject().put("version", "1").put("data", new JSONArray().put(new JSONObject().put("id", "ds2").put("dataItems", dataItems)))
                .put("use", use);
    }

    /** The checks a request failed, sorted (they are reported in no fixed order). */
    private static List<String> failed(JSONObject error) throws Exception {
        List<String> failed = new ArrayList<>();
        // Reads the strings in details.failedValidation of an error reply.
        for (Object check : error.getJSONObject("details").getJSONArray("failedValidation")) {
            failed.add((String) check);
        }
        Collections.sort(failed);
        return failed;
    }

    private static List<String> labels(JSONObject insights) throws Exception {
        List<String> labels = new ArrayList<>();
        for (Object insight : insights.getJSONArray("insights")) {
            // Collects each insight's label in reply order.
            labels.add(((JSONObject) insight).getString("label"));
        }
        return labels;
    }

    private static List<String> types(JSONObject suggestions) throws Exception {
        List<String> types = new ArrayList<>();
        for (Object annotation : suggestions.getJSONArray("annotations")) {
            // Collects each suggested annotation's type in reply order.
            types.add(((JSONObject) annotation).getString("type"));
        }
        return types;
    }

    private static List<String> recommended(JSONObject recommendation) throws Exception {
        List<String> ids = new ArrayList<>();
        // Reads results.recommendedFields.fields, keeping reply order.
        for (Object field : recommendation.getJSONObject("results").getJSONObject("recommendedFields").getJSONArray("fields")) {
            ids.add(((JSONObject) field).getString("fieldIDForExpression"));
        }
        return ids;
    }
}
