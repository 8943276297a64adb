/*
 * Holds the options for a list query: paging, sorting, type, parent id, search filter, the fields
 * to return and whether to include built-in objects. parseFrom reads each of these from HTTP query
 * parameters and keeps the defaults for any parameter that is absent.
 */
package com.ibm.bi.admin.commons.model;

import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.model.search.ConditionalExpression;
import com.ibm.bi.admin.commons.model.search.FunctionCall;
import com.ibm.bi.admin.commons.model.search.PredicateExpression;
import com.ibm.bi.admin.commons.model.search.SearchFilter;
import com.ibm.bi.admin.commons.model.search.SearchFilterParser;
import com.ibm.bi.admin.commons.utilities.AdminCommonMessageKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class CMQueryOption {
	/**
	 * Paging defaults are offset 0 and up to 100 objects, kept unless a page parameter is parsed.
	 */
	private int objectsFrom = 0;
	private int objectsNumber = 100;
	/**
	 * Stays null until a sorting parameter is parsed, then holds one map with keys propName and
	 * order.
	 */
	private List<Map<String, String>> orderBy = null;
	private String type = null;
	private String pid = null;
	/**
	 * parseFrom never sets this, so it stays 50 unless a caller changes it.
	 */
	private int maxHitsResults = 50;
	private String ordering = null;
	private SearchFilter filter;
	private List<String> fields = null;
	private Boolean addBuiltInObjects = false;

	public int getObjectsFrom() {
		return objectsFrom;
	}

	public void setObjectsFrom(int objectsFrom) {
		this.objectsFrom = objectsFrom;
	}

	public int getObjectsNumber() {
		return objectsNumber;
	}

	public void setObjectsNumber(int objectsNumber) {
		this.objectsNumber = objectsNumber;
	}

	public List<Map<String, String>> getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(List<Map<String, String>> orderBy) {
		this.orderBy = orderBy;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setFilter(SearchFilter filter) {
		this.filter = filter;
	}

	public SearchFilter getFilter() {
		return filter;
	}

	public Boolean getAddBuiltInObjects() {
		return addBuiltInObjects;
	}

	public void setAddBuiltInObjects(Boolean addBuiltInObjects) {
		this.addBuiltInObjects = addBuiltInObjects;
	}

	public static CMQueryOption parseFrom(HttpServletRequest request) {
		String pageInfo = request.getParameter("page");
		String sorting = request.getParameter("sorting");
		String type = request.getParameter("types");
		String pid = request.getParameter("pid");
		String search = request.getParameter("search");
		String filter = request.getParameter("searchFilter");
		String fields = request.getParameter("fields");
		// parseBoolean returns true only for "true" in any letter case, so a missing parameter or
		// any other text gives false.
		Boolean addBuiltinObjects = Boolean.parseBoolean(request.getParameter("addBuiltinObjects"));

		CMQueryOption option = new CMQueryOption();
		option.setType(type);
		option.setPid(pid);
		option.setAddBuiltInObjects(addBuiltinObjects);

		// page is "from|count". For example, "20|10" gives objectsFrom 20 and objectsNumber 10. A
		// missing or non-numeric token makes nextToken or parseInt throw.
		if (pageInfo != null) {
			StringTokenizer tokenizer = new StringTokenizer(pageInfo, "|");
			option.setObjectsFrom(Integer.parseInt(tokenizer.nextToken()));
			option.setObjectsNumber(Integer.parseInt(tokenizer.nextToken()));
		}
		// sorting is "property|direction". For example, "name|ASC" gives orderBy [{propName=name,
		// order=ascending}]. Any direction other than asc, in any letter case, becomes descending.
		if (sorting != null) {
			StringTokenizer tokenizer = new StringTokenizer(sorting, "|");
			List<Map<String, String>> orderBy = new ArrayList<>();
			Map<String, String> orderByItem = new HashMap<>();

			orderByItem.put("propName", tokenizer.nextToken());
			String order = tokenizer.nextToken();
			orderByItem.put("order", (order.equalsIgnoreCase("asc") ? "ascending" : "descending"));
			orderBy.add(orderByItem);
			option.setOrderBy(orderBy);
			option.setOrdering(order.equalsIgnoreCase("asc") ? "ascending" : "descending");
		}
		// Only a null check is made here, so sending both parameters is rejected even when both
		// values are empty.
		if (null != search && null != filter) {
			throw new AdminException(AdminCommonMessageKeys.PARAMETER_ERROR);
		} else if (null != search && !search.isEmpty()) {
			// search is "field|value". The field token is read and dropped, and a search with no
			// second token makes nextToken throw.
			StringTokenizer tokenizer = new StringTokenizer(search, "|");
			@SuppressWarnings("unused")
			String field = tokenizer.nextToken();
			String paramater = tokenizer.nextToken();

			// The value may contain only letters, digits, spaces and the listed symbols. Anything
			// else, such as a quote or a parenthesis, is rejected.
			if (!paramater.matches("[a-zA-Z0-9!#$%+\\-=_.@{} ]+")) {
				throw new AdminException(AdminCommonMessageKeys.INVALID_CHARACTERS_ERROR);
			} else {

				// For example, "x|jo" gives contains(defaultName, jo) or contains(email, jo).
				SearchFilter filter1 = new FunctionCall("contains", new String[] { "defaultName", paramater });
				SearchFilter filter2 = new FunctionCall("contains", new String[] { "email", paramater });
				option.setFilter(new PredicateExpression(new ConditionalExpression("or", filter1, filter2)));
			}
		}

		// Both parameters together throw above, so at most one of search and searchFilter sets the
		// filter.
		if (null != filter && !filter.isEmpty()) {
			option.setFilter(SearchFilterParser.parse(filter));
		}

		if (null != fields && !fields.isEmpty()) {
			// StringTokenizer treats a run of commas as one separator, so "id,,name" gives [id,
			// name].
			StringTokenizer tokenizer = new StringTokenizer(fields, ",");
			List<String> filedsList = new ArrayList<>();
			while (tokenizer.hasMoreTokens()) {
				filedsList.add(tokenizer.nextToken());
			}
			option.setFields(filedsList);
		}

		return option;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public int getMaxHitsResults() {
		return maxHitsResults;
	}

	public void setMaxHitsResults(int maxHitsResults) {
		this.maxHitsResults = maxHitsResults;
	}

	public String getOrdering() {
		return ordering;
	}

	public void setOrdering(String ordering) {
		this.ordering = ordering;
	}

	public List<String> getFields() {
		return fields;
	}

	public void setFields(List<String> fields) {
		this.fields = fields;
	}
}
