/*
 * Checks the event management XML on two paths. The first is an EmfSpecification built from
 * UpcomingActivitiesQueryParams, which are parsed from filter and sort JSON strings. The second is
 * an EventMgmtQuery read by the default JSON engine and written out by Utils.convertToXml. Each
 * assertion passes the XML as its message, so a failure prints the whole document.
 */
package com.ibm.bi.manage.services;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.json.JsonEngineFactory;
import com.ibm.bi.admin.core.utils.Utils;
import com.ibm.bi.admin.resources.status.model.EventMgmtQuery;
import com.ibm.bi.manage.apimodel.UpcomingActivitiesQueryParams;

import org.junit.jupiter.api.Test;

/** The event management specification that the upcoming-activity queries of both stacks send. */
class UpcomingSpecificationTest {

    /**
     * The filters are parsed before the sort; the tests pass a null sort when only the filters
     * matter.
     */
    private static UpcomingActivitiesQueryParams params(String filters, String sortBy) {
        UpcomingActivitiesQueryParams p = new UpcomingActivitiesQueryParams();
        p.parseFiltersString(filters);
        p.parseSortByString(sortBy);
        return p;
    }

    @Test
    void manageQueriesCarryTheirWindowScopeAndGroupingAndRejectUnknownValues() {
        String xml = new EmfSpecification(params(
                "{\"startTime\":\"2030-01-01T00:00:00Z\",\"endTime\":\"2030-01-02T00:00:00Z\",\"status\":\"scheduled\","
                        + "\"scope\":{\"searchPath\":\"/content/folder[@name='F']\"}}",
                "{\"groupBy\":\"hour\",\"order\":\"descending\"}")).getXml();
        // The single quotes in the search path come out escaped as &apos; in the XML.
        assertTrue(xml.contains("<scope><searchPaths><searchPath>/content/folder[@name=&apos;F&apos;]</searchPath></searchPaths></scope>"), xml);
        assertTrue(xml.contains("<status>scheduled</status>"), xml);
        // Start and end times from the filters and groupBy from the sort string all end up
        // together in one summary element.
        assertTrue(xml.contains("<summary><startTime>2030-01-01T00:00:00Z</startTime><endTime>2030-01-02T00:00:00Z</endTime><groupBy>hour</groupBy></summary>"), xml);

        assertThrows(AdminException.class, () -> new EmfSpecification(params("{\"status\":\"sleeping\"}", null)));
        // Malformed filter JSON already fails while the params are parsed.
        assertThrows(AdminException.class, () -> params("{not json", null));
        // A scope member other than searchPath is rejected during parsing.
        assertThrows(AdminException.class, () -> params("{\"scope\":{\"folder\":\"x\"}}", null));
    }

    @Test
    void statusQueriesAreReadFromTheirJsonAndWrittenWithScopeAndSummary() {
        EventMgmtQuery query = JsonEngineFactory.getDefaultEngine().fromJson(
                "{\"type\":\"upcoming\",\"pageSize\":40,\"filters\":{\"startTime\":\"s\",\"endTime\":\"e\",\"status\":\"all\"},"
                        + "\"scope\":{\"searchPath\":[\"/content/a\",\"/content/b\"]},\"summary\":{\"startTime\":\"s\",\"endTime\":\"e\"}}",
                EventMgmtQuery.class);
        String xml = Utils.convertToXml(query);
        assertTrue(xml.startsWith("<eventManagementServiceSpecification"), xml);
        // A searchPath array gives one searchPath element per entry, in the array's order.
        assertTrue(xml.contains("<scope><searchPaths><searchPath>/content/a</searchPath><searchPath>/content/b</searchPath></searchPaths></scope>"), xml);
        assertTrue(xml.contains("<summary><startTime>s</startTime><endTime>e</endTime></summary>"), xml);
        // pageSize is read from the JSON (40) but is not written into the XML.
        assertTrue(!xml.contains("pageSize") && query.getPageSize() == 40, xml);
    }
}
