/*
 * Builds a 200-row JSON data set in memory and runs FastPatternService on it through a
 * JsonDataAccessProvider to check the key drivers. Region has 4 categories and Channel 2, and
 * Sales is 100 + 50 times the region index plus Gaussian noise, so only Region explains Sales.
 * Each test builds a context from the same kind of parameter object and reads getKeyDrivers from
 * the run. The tests cover four cases: the driving field is found, a categorical target carries
 * its categories, a context setting changed after building is honoured, and a malformed version is
 * rejected.
 */
package com.ibm.bi.predict.fastpattern;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.predict.dataaccess.json.JsonDataAccessProvider;
import com.ibm.bi.predict.fastpattern.exceptions.BadParametersException;
import com.ibm.bi.predict.fastpattern.keydrivers.KeyDriver;
import com.ibm.bi.predict.fastpattern.keydrivers.OneWayKeyDriver;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Key drivers on a small data set where Sales depends on Region and not on Channel.
 */
class KeyDriversTest {

    /**
     * Builds a categorical data item: an itemClass with the id and one header entry whose "u" and
     * "d" are both the id, plus one item per label whose "u" is id.label (for example
     * "Region.East") and whose "d" is the label. The labels keep the order given, and the
     * categorical-target test expects that same order back.
     */
    private static JSONObject category(String id, String... labels) throws Exception {
        JSONArray items = new JSONArray();
        for (String label : labels) {
            items.add(new JSONObject().put("t", new JSONArray().put(new JSONObject().put("u", id + "." + label).put("d", label))));
        }
        return new JSONObject()
                .put("itemClass", new JSONObject().put("id", id).put("h", new JSONArray().put(new JSONObject().put("u", id).put("d", id))))
                .put("items", items);
    }

    private static JSONObject data() throws Exception {
        // The numeric item has an itemClass but no items list, and its row values are carried as
        // {"v": ...} objects.
        JSONObject numeric = new JSONObject().put("itemClass",
                new JSONObject().put("id", "Sales").put("h", new JSONArray().put(new JSONObject().put("u", "Sales").put("d", "Sales"))));
        JSONArray rows = new JSONArray();
        // The fixed seed 3 makes Channel and the noise the same on every run, so the accuracy
        // threshold holds repeatably.
        Random random = new Random(3);
        for (int i = 0; i < 200; i++) {
            // i % 4 gives each region index 0 to 3 exactly 50 rows.
            int region = i % 4;
            int channel = random.nextInt(2);
            // Worked example: region 2 gives a mean of 100 + 100 = 200. Group means are 50 apart
            // and the noise has a standard deviation of 5, so the groups barely overlap.
            double sales = 100 + 50 * region + random.nextGaussian() * 5;
            // Each "pt" holds, in order, the Region index, the Channel index and the Sales value,
            // matching the order of dataItems below.
            rows.add(new JSONObject().put("pt", new JSONArray().put(region).put(channel).put(new JSONObject().put("v", sales))));
        }
        return new JSONObject()
                .put("dataItems", new JSONArray().put(category("Region", "East", "West", "North", "South")).put(category("Channel", "Online", "Store")).put(numeric))
                .put("data", rows);
    }

    private static FastPatternContext context(String version) throws Exception {
        // Sales is the continuous target and both other fields are categorical inputs. The version
        // string is taken from the caller so that a bad one can be tested.
        JSONObject params = new JSONObject()
                .put("version", version)
                .put("target", new JSONObject().put("id", "Sales").put("type", "continuous"))
                .put("inputs", new JSONArray()
                        .put(new JSONObject().put("id", "Region").put("type", "categorical"))
                        .put(new JSONObject().put("id", "Channel").put("type", "categorical")));
        // The same parameter object is given to both loadDataContextProperties and
        // mixinParameters, in that order, as each test here does.
        return new FastPatternContext().loadDataContextProperties(params).mixinParameters(params);
    }

    @Test
    void drivingFieldIsFoundAndNoiseIsNot() throws Exception {
        List<KeyDriver> drivers = FastPatternService.getService()
                .runAlgorithms(new JsonDataAccessProvider(data()), context("1.1")).getKeyDrivers();
        assertFalse(drivers.isEmpty());
        // The strongest driver is expected to be Region alone, not a pair that includes it.
        assertEquals(Arrays.asList("Region"), Arrays.asList(drivers.get(0).getFieldIds()));
        assertTrue(drivers.get(0).getAccuracy() > 0.9);
        // Channel is random and unrelated to Sales, so no driver may name it by itself.
        assertTrue(drivers.stream().noneMatch(d -> Arrays.equals(new String[] {"Channel"}, d.getFieldIds())));
    }

    @Test
    void oneWayDriversOfACategoricalTargetCarryItsCategories() throws Exception {
        // allowKeyDriverCategoricalTarget is set to true so that Region can serve as the target,
        // with Sales now an input.
        JSONObject params = new JSONObject()
                .put("version", "1.1")
                .put("allowKeyDriverCategoricalTarget", true)
                .put("target", new JSONObject().put("id", "Region").put("type", "categorical"))
                .put("inputs", new JSONArray()
                        .put(new JSONObject().put("id", "Sales").put("type", "continuous"))
                        .put(new JSONObject().put("id", "Channel").put("type", "categorical")));
        FastPatternContext context = new FastPatternContext().loadDataContextProperties(params).mixinParameters(params);
        List<KeyDriver> drivers = FastPatternService.getService()
                .runAlgorithms(new JsonDataAccessProvider(data()), context).getKeyDrivers();
        // findFirst().get() throws NoSuchElementException if the run produced no one-way driver,
        // which fails the test.
        KeyDriver oneWay = drivers.stream().filter(d -> d instanceof OneWayKeyDriver).findFirst().get();
        assertArrayEquals(new String[] {"East", "West", "North", "South"}, oneWay.getTargetCategories());
    }

    @Test
    void dataPreparationUsesTheSettingsOfTheContextTheRunIsGiven() throws Exception {
        FastPatternContext context = context("1.1");
        // Region has 4 categories and Channel 2, so both are too few to be useful with 5.
        context.setValue("minCategoriesToBeUseful", 5);
        // The context changed after it was built is the one passed to the run, so the run must use
        // that setting and not a fresh default.
        List<KeyDriver> drivers = FastPatternService.getService()
                .runAlgorithms(new JsonDataAccessProvider(data()), context).getKeyDrivers();
        assertTrue(drivers.isEmpty());
    }

    @Test
    void versionThatIsNotAVersionIsRejected() throws Exception {
        // "abc" passes through context() as the version and is expected to fail before any driver
        // is computed.
        assertThrows(BadParametersException.class, () -> FastPatternService.getService()
                .runAlgorithms(new JsonDataAccessProvider(data()), context("abc")));
    }
}
