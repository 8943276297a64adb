/*
 * Filters are built with SearchFilterParser and compared as SearchFilterSerializer's predicate
 * text. CMQueryOption.parseFrom is fed a proxy request that answers getParameter from a map and
 * returns null for every other method.
 */
package com.ibm.bi.admin.commons.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.model.search.SearchFilterParser;
import com.ibm.bi.admin.commons.model.search.SearchFilterSerializer;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * The query options of the account service's lists and searches: the search-filter grammar (name="value" terms
 * joined by & and |, left to right), its serialization into a Content Manager search path predicate, and the
 * request parameters page, sorting, search and searchFilter.
 */
class CMQueryOptionTest {

	@Test
	void filterGrammarJoinsTermsLeftToRight() {
		assertEquals("[@type=\"folder\"]", SearchFilterSerializer.serialize(SearchFilterParser.parse("type=\"folder\"")));
		// A "|" inside quotes stays part of the value, and an empty quoted value is allowed; a and
		// b are joined first, then or c, which needs no brackets.
		assertEquals("[@a=\"1\" and @b=\"x|y\" or @c=\"\"]",
				SearchFilterSerializer.serialize(SearchFilterParser.parse("a=\"1\"&b=\"x|y\"|c=\"\"")));
		// Here the or comes first, so the serializer brackets it to keep the left-to-right
		// grouping under and-before-or precedence.
		assertEquals("[(@a=\"1\" or @b=\"2\") and @c=\"3\"]",
				SearchFilterSerializer.serialize(SearchFilterParser.parse("a=\"1\"|b=\"2\"&c=\"3\"")));
	}

	@Test
	void malformedFiltersAreRejected() {
		// An empty filter, an unquoted value, an unclosed quote and a name starting with @ are all
		// refused.
		assertThrows(IllegalArgumentException.class, () -> SearchFilterParser.parse(""));
		assertThrows(IllegalArgumentException.class, () -> SearchFilterParser.parse("defaultName=Everyone"));
		assertThrows(IllegalArgumentException.class, () -> SearchFilterParser.parse("defaultName=\"Every"));
		assertThrows(IllegalArgumentException.class, () -> SearchFilterParser.parse("@defaultName=\"x\""));
	}

	@Test
	void pagingSortingAndSearch() {
		// page "20|10" gives start 20 and count 10; "ASC" becomes ascending; search "name|ann"
		// searches both defaultName and email; "id,,defaultName" keeps 2 fields, dropping the
		// empty one; "TRUE" reads as true.
		CMQueryOption option = CMQueryOption.parseFrom(request("page", "20|10", "sorting", "defaultName|ASC", "search", "name|ann",
				"fields", "id,,defaultName", "addBuiltinObjects", "TRUE"));
		assertEquals(20, option.getObjectsFrom());
		assertEquals(10, option.getObjectsNumber());
		assertEquals("ascending", option.getOrdering());
		assertEquals("ascending", option.getOrderBy().get(0).get("order"));
		assertEquals("[contains(@defaultName,\"ann\") or contains(@email,\"ann\")]", SearchFilterSerializer.serialize(option.getFilter()));
		assertEquals(2, option.getFields().size());
		assertEquals(true, option.getAddBuiltInObjects());

		CMQueryOption defaults = CMQueryOption.parseFrom(request("sorting", "defaultName|desc", "searchFilter", "type=\"group\""));
		// Without a page parameter the defaults are start 0 and count 100.
		assertEquals(0, defaults.getObjectsFrom());
		assertEquals(100, defaults.getObjectsNumber());
		assertEquals("descending", defaults.getOrdering());
		assertEquals("[@type=\"group\"]", SearchFilterSerializer.serialize(defaults.getFilter()));
	}

	@Test
	void searchMistakesAreRejected() {
		// Empty search and searchFilter together, or a "^" in the search text, raise
		// AdminException, while a non-numeric page start surfaces as a bare NumberFormatException.
		assertThrows(AdminException.class, () -> CMQueryOption.parseFrom(request("search", "", "searchFilter", "")));
		assertThrows(AdminException.class, () -> CMQueryOption.parseFrom(request("search", "name|a^b")));
		assertThrows(NumberFormatException.class, () -> CMQueryOption.parseFrom(request("page", "x|10")));
	}

	private static HttpServletRequest request(String... nameValues) {
		Map<String, String> parameters = new HashMap<>();
		// Names and values alternate; an odd count fails on the last name.
		for (int i = 0; i < nameValues.length; i += 2) {
			parameters.put(nameValues[i], nameValues[i + 1]);
		}
		return (HttpServletRequest) Proxy.newProxyInstance(CMQueryOptionTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? parameters.get(args[0]) : null);
	}
}
