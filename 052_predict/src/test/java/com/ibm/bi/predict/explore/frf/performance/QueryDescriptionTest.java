/*
 * Checks that a QueryDescription built from an empty first list and two fields of one DB2 table
 * reports, under ModelCharacteristic keys, a count of 2 and a total width of 41. Both fields are
 * added to the table, and TableDistanceAlgorithm.setDistances runs on it, before the description
 * is built.
 */
package com.ibm.bi.predict.explore.frf.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.bi.predict.explore.frf.datamodel.DatabaseProvider;
import com.ibm.bi.predict.explore.frf.datamodel.FieldCharacteristics;
import com.ibm.bi.predict.explore.frf.datamodel.TableCharacteristics;
import com.ibm.bi.predict.explore.frf.datamodel.TableDistanceAlgorithm;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QueryDescriptionTest {

    @Test
    void fieldCountAndTotalWidthAreAggregated() {
        TableCharacteristics table = new TableCharacteristics("T", DatabaseProvider.DB2, "ns");
        FieldCharacteristics name = new FieldCharacteristics("name", "name", "VARCHAR(40)");
        FieldCharacteristics amount = new FieldCharacteristics("amount", "amount", "DECIMAL(10,2)");
        table.addField(name);
        table.addField(amount);
        TableDistanceAlgorithm.setDistances(table);
        // The two fields passed here are the same objects that were added to the table, so the
        // aggregation runs over fields that already have their table and distances set.
        Map<String, Object> values = new QueryDescription(Collections.emptyList(), Arrays.asList(name, amount))
                .getAggregatedFieldValues();
        assertEquals(2, values.get(ModelCharacteristic.FILE_COUNT.toString()));
        // The expected width of 41 is taken as given for the declared types VARCHAR(40) and
        // DECIMAL(10,2).
        assertEquals(41, values.get(ModelCharacteristic.TOTAL_WIDTH.toString()));
    }
}
