/*
 * Checks how a run request body is read: a DataSetExecution keeps only its execution time and gets
 * a fixed output format and save setting, while a plain Execution keeps the report id and drops
 * name, schedule and time.
 */
package com.ibm.bi.platform.scheduling.models;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.scheduling.application.ScheduleException;

import org.junit.jupiter.api.Test;

class DataSetExecutionTest {

	@Test
	void aDatasetRunKeepsOnlyItsTimeAndSavesADataSetWithoutNotice() throws ScheduleException {
		// The body offers a name, a report id and a PDF format so the test can show they are
		// dropped or overridden.
		JsonObject body = new JsonObject().set("executionTime", "2030-06-20T12:35:00Z").set("name", "n").set("reportId", "i1234")
				.set("options", new JsonObject().set("outputFormat", new JsonArray("PDF")));
		DataSetExecution execution = new DataSetExecution(body);
		assertEquals("2030-06-20T12:35:00Z", execution.getExecutionTime());
		assertNull(execution.getReportId());
		// The requested PDF is replaced by the single format dataSet.
		assertArrayEquals(new String[] { "dataSet" }, execution.getOptions().getOutputFormat());
		assertFalse(execution.getOptions().getDelivery().getSave().getNotify());

		// A null body gives an execution with no time rather than an exception.
		assertNull(new DataSetExecution(null).getExecutionTime());
	}

	@Test
	void aReportRunDropsNameAndScheduleAndRunsNowWithoutATime() throws ScheduleException {
		Execution execution = new Execution(new JsonObject().set("name", "n").set("scheduleInfo", new JsonObject()).set("reportId", "i1234"));
		assertNull(execution.getExecutionTime());
		assertNull(execution.getName());
		assertNull(execution.getScheduleInfo());
		assertEquals("i1234", execution.getReportId());
		// i1234 becomes the search path storeID('i1234').
		assertEquals("storeID('i1234')", Execution.buildObjectPath("i1234"));
	}
}
