/*
 * Builds a SmartsModule from inline JSON and checks the Feature list that FeatureExtractor
 * produces. It checks which parts become features and in what order, and the lexical, concept and
 * column data the first column feature carries.
 */
package com.ibm.bi.search.indexing.solr.feature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.smarts.schema.SmartsModule;
import com.ibm.smarts.schema.util.JAXBHelper;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FeatureExtractorTest {

    /**
     * Two datasets: ds1 is DONE and has a City column with a nested District column; ds2 is
     * RUNNING and its column must not appear. City has a sample value, a tokenized label and three
     * concepts.
     */
    private static final String MODULE = "{\"name\":\"Sales\",\"description\":\"Sales by region\",\"datasets\":["
            + "{\"id\":\"ds1\",\"name\":\"Orders\",\"analysisPhases\":[{\"analysisState\":\"DONE\"}],\"columns\":["
            + "  {\"id\":\"c1\",\"idForExpression\":\"Orders.City\",\"name\":\"City\",\"samples\":[\"Paris\"],"
            + "   \"label\":{\"text\":\"City name\",\"phrases\":[{\"tokens\":[{\"text\":\"City\",\"lemma\":\"city\"},{\"text\":\"names\",\"lemma\":\"name\"}]}]},"
            + "   \"semanticInfo\":{\"concepts\":[{\"conceptID\":\"http://ontology.example/common#City\"},"
            + "     {\"conceptID\":\"http://ontology.example/common#Thing\"},{\"conceptID\":\"http://ontology.example/retail#Store\"}]},"
            + "   \"columns\":[{\"id\":\"c2\",\"name\":\"District\"}]}]},"
            + "{\"id\":\"ds2\",\"name\":\"Pending\",\"analysisPhases\":[{\"analysisState\":\"RUNNING\"}],\"columns\":[{\"id\":\"c3\",\"name\":\"Ignored\"}]}]}";

    private static List<Feature> extract() throws Exception {
        SmartsModule module = (SmartsModule) JAXBHelper.unmarshalFromJSON(SmartsModule.class, MODULE);
        // The last argument, module1, is later read back as smartsModulePartRef.
        return new FeatureExtractor(module, "publictenant", "user1", "folder1", "asset1", "module1").extractFeatures();
    }

    @Test
    void extractsModuleDatasetAndColumnFeaturesOfAnalysedDatasetsOnly() throws Exception {
        List<String> features = extract().stream().map(f -> f.getFeatureType() + ":" + f.getFeatureKey()).collect(Collectors.toList());
        // The order is the module name, its description, the dataset name, then the columns with
        // the nested District after its parent. Nothing from the RUNNING dataset appears.
        assertEquals(List.of("SMARTSMODULE_NAME:Sales", "SMARTSMODULE_DESC:Sales by region", "DATASET_NAME:Orders",
                "COLUMN_NAME:City", "COLUMN_NAME:District"), features);
    }

    @Test
    void columnFeaturesCarryLexicalInfoCommonConceptsAndColumnInfoWithoutSamples() throws Exception {
        // Index 3 is City, following the order checked in the test above.
        Feature city = extract().get(3);
        // The lemma joins the token lemmas "city" and "name", and the tokenized key joins the
        // token texts. Both differ from the label text "City name".
        assertEquals("city name", city.getFeatureKeyLemma());
        assertEquals("City names", city.getFeatureKeyTokenized());
        // Of the three concepts, only the City concept is kept, and it is kept by the part after
        // '#'.
        assertEquals(List.of("City"), city.getSearchableConcepts());
        assertEquals("ds1", city.getDatasetRef());
        assertEquals("Orders.City", city.getIdForExpression());
        // The column info is JSON that keeps the column id but leaves out the sample "Paris".
        assertTrue(city.getColumnInfo().contains("\"id\":\"c1\""), city.getColumnInfo());
        assertFalse(city.getColumnInfo().contains("Paris"), city.getColumnInfo());
        assertEquals("module1", city.toJsonObject().getString("smartsModulePartRef"));
    }
}
