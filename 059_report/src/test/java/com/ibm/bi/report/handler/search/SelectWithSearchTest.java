/*
 * Builds search reports from the shared sample spec of ReportSpecProcessorTest and parses report
 * output back into label and value pairs. The builder takes the spec, the query name, the searched
 * data item, rows per page and a caption flag; build then takes the search text, the match option
 * and a flag that is true in every call here. The first two tests read the generated spec as text,
 * and the last test feeds SearchResultParser small hand-made output documents.
 */
package com.ibm.bi.report.handler.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.utilities.ReportSpecProcessorTest;

import org.junit.jupiter.api.Test;

/** The search report built from a prompt's report, and the values read back from its output. */
class SelectWithSearchTest {

	/**
	 * Passes a null from build through as null instead of failing on toString, so a search text
	 * with no terms can be asserted.
	 */
	private static String build(String searchFor, String option, boolean caption) throws Exception {
		StringBuilder sb = new SelectWithSearchSpecBuilder(ReportSpecProcessorTest.SPEC, "Query1", "Product line", 50, caption)
				.build(searchFor, option, true);
		return sb == null ? null : sb.toString();
	}

	@Test
	void theSearchReplacesFiltersAndLayoutWithOneFilteredList() throws Exception {
		// containAny splits on the comma and trims each term, giving one contains compare per term
		// joined by filterOr. The source query's ?Line? prompt filter is gone, and the list gets
		// rowsPerPage 50 from the constructor.
		String any = build("camp, golf", "containAny", false);
		assertFalse(any.contains("?Line?"), any);
		assertTrue(any.contains("<list refQuery=\"Query1\" rowsPerPage=\"50\">"), any);
		assertTrue(any.contains("<filterOr><filterStringCompare caseInsensitive=\"yes\" operator=\"contains\" parameterized=\"false\" "
				+ "refDataItem=\"Product line\"><filterValue>camp</filterValue>"), any);
		assertTrue(any.contains("<filterValue>golf</filterValue>"), any);

		// beginAndContain splits "Camp Equip" on the space into a beginsWith compare and a
		// contains compare on "Equip", joined by filterAnd. With caption true, a new item named
		// after the searched item plus _MUN wraps it in caption(), and the filters refer to that
		// item.
		String both = build("Camp Equip", "beginAndContain", true);
		assertTrue(both.contains("<dataItem aggregate=\"none\" name=\"Product line_MUN\"><expression>caption([Product line])</expression>"), both);
		assertTrue(both.contains("<filterAnd><filterStringCompare caseInsensitive=\"yes\" operator=\"beginsWith\""), both);
		assertTrue(both.contains("operator=\"contains\" parameterized=\"false\" refDataItem=\"Product line_MUN\"><filterValue>Equip<"), both);

		// Text made only of a comma and spaces leaves no term, and build then returns null instead
		// of a report.
		assertNull(build(" , ", "containAny", false));
	}

	@Test
	void theFilterNamesTheDataItemAsItIsAndTheCaptionItemGetsAFreeName() throws Exception {
		// Adds an item that already takes the name Product line_MUN and one whose name contains a
		// ] character.
		String spec = ReportSpecProcessorTest.SPEC.replaceFirst("</selection>", "<dataItem name=\"Product line_MUN\"><expression>1</expression>"
				+ "</dataItem><dataItem name=\"a]b\"><expression>[Sales].[ab]</expression></dataItem></selection>");
		String plain = new SelectWithSearchSpecBuilder(spec, "Query1", "a]b", 50, false).build("golf", "containAny", true).toString();
		// The filter refers to the item by its name exactly as written, a]b, with nothing added
		// around it.
		assertTrue(plain.contains("refDataItem=\"a]b\"><filterValue>golf</filterValue>"), plain);

		String caption = new SelectWithSearchSpecBuilder(spec, "Query1", "Product line", 50, true).build("golf", "containAny", true).toString();
		// Product line_MUN is taken, so the caption item gets the suffix 1, and the filter follows
		// the new name.
		assertTrue(caption.contains("<dataItem aggregate=\"none\" name=\"Product line_MUN1\"><expression>caption([Product line])</expression>"), caption);
		assertTrue(caption.contains("refDataItem=\"Product line_MUN1\"><filterValue>golf</filterValue>"), caption);
	}

	@Test
	void theOutputGivesLabelsWithTheirUseValuesOrThePromptedParameters() throws Exception {
		// Two list rows: the first text item's ctx 1 has a CD entry with useValue 991, while the
		// second item's ctx 2 has no entry.
		String list = "<Document><DATA><PAGE name=\"p1\"><L><R layoutClass=\"listColumns\"><C layoutClass=\"listColumnBody\">"
				+ "<T layoutClass=\"textItem\" ctx=\"1\">Camping</T></C></R><R layoutClass=\"listColumns\"><C layoutClass=\"listColumnBody\">"
				+ "<T layoutClass=\"textItem\" ctx=\"2\">Golf</T></C></R></L></PAGE></DATA>"
				+ "<CONTEXT-DATA><CD ctxId=\"1\" useValue=\"991\"/></CONTEXT-DATA></Document>";
		JsonArray values = new SearchResultParser(list, false).parse();
		// A row whose context has a useValue returns that as its value; a row without one falls
		// back to its label, so Golf maps to Golf.
		assertEquals(new JsonObject().set("label", "Camping").set("value", "991"), values.get(0));
		assertEquals(new JsonObject().set("label", "Golf").set("value", "Golf"), values.get(1));

		// A generatedDefaultPromptPage yields instead one object whose generatedPromptParameters
		// lists each P element's parameter, indented by three spaces and ended by CRLF.
		String prompt = "<Document><DATA><PAGE name=\"generatedDefaultPromptPage\"><P parameter=\"Line\"/><P parameter=\"Year\"/></PAGE></DATA></Document>";
		assertEquals("   Line\r\n   Year\r\n", ((JsonObject) new SearchResultParser(prompt, false).parse().get(0)).getString("generatedPromptParameters"));
	}
}
