/*
 * Rewrites a report specification into a search report, parsing the spec once into a DOM. build
 * first strips presentation parts and filters and installs a one-column list layout bound to the
 * chosen query and data item. It then sets paging and adds a string-compare detail filter built
 * from the search terms. Both steps edit the same document, and build returns null if either
 * reports failure. When caption is set, the filter targets a new caption data item instead of the
 * named one, and the edited document is serialized for the report service.
 */
package com.ibm.bi.report.handler.search;

import com.ibm.bi.report.utilities.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SelectWithSearchSpecBuilder {
	/**
	 * Parsed spec shared by every step; all edits happen on this one document.
	 */
	private Document report = null;
	private String refQuery = null;
	private String dataItemName = null;
	/**
	 * The default is always overwritten by the constructor.
	 */
	private long rowsPerPage = 5000;
	private boolean caption = false;

	public SelectWithSearchSpecBuilder(String reportSpec, String refQuery, String dataItemName, long rowsPerPage, boolean caption) throws Exception {
		this.refQuery = refQuery;
		this.dataItemName = dataItemName;
		this.rowsPerPage = rowsPerPage;
		this.caption = caption;
		
		try{
			DocumentBuilderFactory documentBuilderFactory = XmlUtils.getDocumentBuilderFactory();
			DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
			// The spec string is encoded as UTF-8 bytes before parsing, then the tree is
			// normalized.
			report = builder.parse(new InputSource(new ByteArrayInputStream(reportSpec.getBytes("utf-8"))));
			report.normalizeDocument();
		}catch(SAXException | IOException | ParserConfigurationException e){
			throw new Exception("SelectWithSearchSpecBuilder: Failed to parse input report", e);
		}
	}

	public StringBuilder build(String searchFor, String option, boolean bCaseInsensitive)
			throws Exception {
		// Order matters: convertToSearchSpec looks for the list that createRequestReport installs,
		// and it is skipped if the first step fails.
		if ( createRequestReport() &&
			 convertToSearchSpec(searchFor, option, bCaseInsensitive)) {
			// Whitespace from the indented layout template is stripped before serialization.
			XmlUtils.removeWhiteSpaces(getReportNode());
			return new StringBuilder(getRequestReportXml());
		}
		return null;
	}

	protected String getRequestReportXml() throws Exception {
		return XmlUtils.toString(report);
	}

	protected boolean createRequestReport() throws Exception {
		if ( report == null ) return false;
		Element reportNode = getReportNode();
		if ( reportNode == null ) return false;
		// Empty filter containers are removed here; a later pass drops all remaining filters and
		// slicers.
		XmlUtils.removeXPathNodes(reportNode, "//queries/query/detailFilters[not(*)]");
		XmlUtils.removeXPathNodes(reportNode, "//queries/query/summaryFilters[not(*)]");
		// Every existing layout and the other listed sections go, so the layout added next is the
		// only one.
		XmlUtils.removeXPathNodes(reportNode, "//layouts | //classStyles | //burst | //reportVariables | //drillBehavior | //namedConditionalStyles | //appProperties");
		reportNode.removeAttribute("application");
		// Template: default formats without grouping and with year-month-day dates separated by
		// '-'. It holds one list on placeholder query q1, whose single column and ascending sort
		// both use placeholder data item di1.
		XmlUtils.addChildNode(reportNode, "<layouts>\r\n"
				+ "\t<layout>\r\n"
				+ "\t\t<defaultDataFormats>\r\n"
				+ "\t\t\t<numberFormat useGrouping=\"false\"/>\r\n"
				+ "\t\t\t<currencyFormat useGrouping=\"false\" currencySymbol=\"\"/>\r\n"
				+ "\t\t\t<dateFormat dateSeparator=\"-\" displayOrder=\"YMD\" showEra=\"false\" showYears=\"showCentury\" showMonths=\"2-digits\" showWeekday=\"false\" showDays=\"2-digits\"/>\r\n"
				+ "\t\t\t<timeFormat timeSeparator=\":\" showAmPm=\"false\" showTimeZone=\"false\" showHours=\"2-digits\" showMinutes=\"2-digits\" showSeconds=\"2-digits\" showMilliseconds=\"3-digits\" decimalDelimiter=\".\"/>\r\n"
				+ "\t\t\t<dateTimeFormat dateSeparator=\"-\" displayOrder=\"YMD\" showEra=\"false\" showYears=\"showCentury\" showMonths=\"2-digits\" showWeekday=\"false\" showDays=\"2-digits\" timeSeparator=\":\" showAmPm=\"false\" showTimeZone=\"false\" showHours=\"2-digits\" showMinutes=\"2-digits\" showSeconds=\"2-digits\" showMilliseconds=\"3-digits\" decimalDelimiter=\".\"/>\r\n"
				+ "\t\t\t<intervalFormat dateSeparator=\"-\" showYears=\"false\" showMonths=\"false\" showDays=\"true\" timeSeparator=\":\" showHours=\"2-digits\" showMinutes=\"2-digits\" showSeconds=\"2-digits\" showMilliseconds=\"3-digits\" decimalSize=\"3\" decimalDelimiter=\".\" sign=\"-\" useTrailingSign=\"false\" useGrouping=\"false\" units=\"time\" whenZero=\"000 00:00:00.000\"/>\r\n"
				+ "\t\t</defaultDataFormats>\r\n"
				+ "\t\t<reportPages>\r\n"
				+ "\t\t\t<page name=\"p1\"><style><defaultStyles><defaultStyle refStyle=\"pg\"/></defaultStyles></style>\r\n"
				+ "\t\t\t\t<pageBody><style><defaultStyles><defaultStyle refStyle=\"pb\"/></defaultStyles></style>\r\n"
				+ "\t\t\t\t\t<contents>\r\n"
				+ "\t\t\t\t\t\t<list refQuery=\"q1\">\r\n"
				+ "\t\t\t\t\t\t\t<style><defaultStyles><defaultStyle refStyle=\"ls\"/></defaultStyles></style>\r\n"
				+ "\t\t\t\t\t\t\t<listColumns>\r\n"
				+ "\t\t\t\t\t\t\t\t<listColumn>\r\n"
				+ "\t\t\t\t\t\t\t\t\t<listColumnTitle><style><defaultStyles><defaultStyle refStyle=\"lt\"/></defaultStyles></style>\r\n"
				+ "\t\t\t\t\t\t\t\t\t\t<contents/>\r\n"
				+ "\t\t\t\t\t\t\t\t\t</listColumnTitle>\r\n"
				+ "\t\t\t\t\t\t\t\t\t<listColumnBody><style><defaultStyles><defaultStyle refStyle=\"lc\"/></defaultStyles></style>\r\n"
				+ "\t\t\t\t\t\t\t\t\t\t<contents>\r\n"
				+ "\t\t\t\t\t\t\t\t\t\t\t<textItem>\r\n"
				+ "\t\t\t\t\t\t\t\t\t\t\t\t<dataSource>\r\n"
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\t<dataItemValue refDataItem=\"di1\"/>\r\n"
				+ "\t\t\t\t\t\t\t\t\t\t\t\t</dataSource>\r\n"
				+ "\t\t\t\t\t\t\t\t\t\t\t</textItem>\r\n"
				+ "\t\t\t\t\t\t\t\t\t\t</contents>\r\n"
				+ "\t\t\t\t\t\t\t\t\t</listColumnBody>\r\n"
				+ "\t\t\t\t\t\t\t\t</listColumn>\r\n"
				+ "\t\t\t\t\t\t\t</listColumns>\r\n"
				+ "\t\t\t\t\t\t\t<sortList>\r\n"
				+ "\t\t\t\t\t\t\t\t<sortItem refDataItem=\"di1\" sortOrder=\"ascending\"/>\r\n"
				+ "\t\t\t\t\t\t\t</sortList>\r\n"
				+ "\t\t\t\t\t\t</list>\r\n"
				+ "\t\t\t\t\t</contents>\r\n"
				+ "\t\t\t\t</pageBody>\r\n"
				+ "\t\t\t</page>\r\n"
				+ "\t\t</reportPages>\r\n"
				+ "\t</layout>\r\n"
				+ "</layouts>\r\n");
		// Old layouts are gone, so this finds the template list. refQuery replaces q1, and both
		// refDataItem attributes, on dataItemValue and sortItem, become dataItemName.
		Element listNode = XmlUtils.selectSingleNode(reportNode, "//layouts//list");
		if ( listNode != null ) {
			listNode.setAttribute("refQuery", refQuery);
			NodeList refDataItemNodes = XmlUtils.selectNodes(listNode, ".//@refDataItem");
			if( refDataItemNodes != null ) {
				for ( int j = 0; j < refDataItemNodes.getLength(); j++ ) {
					Node node = refDataItemNodes.item(j); 
					node.setNodeValue(dataItemName);
				}
			}
		}
		// All filters and slicers are dropped, so the search filter added later is the only detail
		// filter on its query.
		XmlUtils.removeXPathNodes(reportNode, "//queries/query/detailFilters | //queries/query/summaryFilters | //queries/query/slicer");
		// Reuses or creates the report's XMLAttributes element and asks for XML-formatted context
		// items.
		Element xmlAttributes = XmlUtils.getCreateChildNode(reportNode, "XMLAttributes");
		XmlUtils.addChildNode(xmlAttributes, "<XMLAttribute name=\"contextItemFormat\" value=\"XMLFormat\"/>");
		// Flag every selected data item of every query as a select-values data item.
		NodeList nl = XmlUtils.selectNodes(reportNode, "//queries/query/selection/*");
		for ( int i = 0; i < nl.getLength(); i++ ) {
			Element selection = (Element)nl.item(i);
			xmlAttributes = XmlUtils.getCreateChildNode(selection, "XMLAttributes");
			XmlUtils.addChildNode(xmlAttributes, "<XMLAttribute output=\"no\" name=\"RS_selectValuesDataItem\" value=\"true\"/>");
		}

		return true;
	}
	
	protected boolean convertToSearchSpec(String searchFor, String option, boolean bCaseInsensitive) throws Exception {
		if ( report == null ) return false;
		Element reportNode = getReportNode();
		if ( reportNode == null ) return false;
		// The template list is the only list in the document at this point.
		Element listNode = XmlUtils.selectSingleNode(reportNode, ".//list");
		if ( listNode == null ) return false;
		listNode.setAttribute("rowsPerPage", Long.toString(rowsPerPage));
		// The query name goes through xpathLiteral, so names containing quotes still form a valid
		// literal; String.valueOf turns a null refQuery into the text null.
		Element query = XmlUtils.selectSingleNode(reportNode, "//queries/query[@name=" + xpathLiteral(String.valueOf(refQuery)) + "]");
		Element selection = XmlUtils.selectSingleNode(query, ".//selection");
		selection.setAttribute("autoSummary", "true");
		// Terms split on each comma or space, and empty pieces are dropped: "red, blue" gives red,
		// "", blue and then red, blue. No terms means no filter, and build returns null.
		List<String> searchItems = new LinkedList<String>(Arrays.asList(searchFor.split(",| ")));
		for (Iterator<String> iterator = searchItems.iterator(); iterator.hasNext(); ) {
		    String searchItem = iterator.next();
		    if (searchItem.length() == 0) {
		        iterator.remove();
		    }
		}
		if ( searchItems.size() <= 0 ) return false;
		// refDataItem takes the plain name. Only inside the bracketed caption identifier is a ']'
		// doubled: a]b becomes a]]b.
		String v_sDataItem=dataItemName;
		// With caption on, the filter compares against a new data item added to the selection
		// instead of the named one.
		if ( caption ) {
			v_sDataItem = f_insertNewDataItem(selection, v_sDataItem + "_MUN", "caption([" + dataItemName.replaceAll("]", "]]")  + "])");
		}
		return f_createFilterStringCompare(query, option, bCaseInsensitive, v_sDataItem, searchItems);
	}

	/**
	 * The query parameter receives the selection element, and the name check only looks at its
	 * direct dataItem children.
	 */
	private String f_insertNewDataItem(Element query, String name, String expression) throws SAXException, IOException{
		int iIdx = 1;
		Node di = XmlUtils.selectSingleNode(query, "dataItem[@name=" + xpathLiteral(name) + "]");
		// Suffixes accumulate: if X_MUN is taken, X_MUN1 is tried, then X_MUN12, then X_MUN123,
		// and so on.
		while( di != null ){
			name += Integer.toString(iIdx);
			iIdx++;
			di = XmlUtils.selectSingleNode(query, "dataItem[@name=" + xpathLiteral(name) + "]");
		}
		// The new item has aggregate none and is appended last; its final name is returned for the
		// filter to reference.
		Element aDataItem = report.createElement("dataItem");
		aDataItem.setAttribute("aggregate", "none");
		aDataItem.setAttribute("name", name);
		Element expressionNode = report.createElement("expression");
		expressionNode.setTextContent(expression);
		aDataItem.appendChild(expressionNode);
		query.appendChild(aDataItem);
		return name;
	}

	/**
	 * Builds an XPath string literal: single quotes when the value has none, double quotes when it
	 * has no double quote. Otherwise it builds a concat of single-quoted pieces joined by a
	 * double-quoted apostrophe.
	 */
	private static String xpathLiteral(String value) {
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		StringBuilder sb = new StringBuilder("concat(");
		// Limit -1 keeps trailing empty pieces: x"' gives concat('x"', "'", '').
		String[] parts = value.split("'", -1);
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(", \"'\", ");
			}
			sb.append('\'').append(parts[i]).append('\'');
		}
		sb.append(')');
		return sb.toString();
	}
	
	private boolean f_createFilterStringCompare(Element query, String option, 
												boolean bCaseInsensitive, 
												String dataItem, List<String> searchItems) throws SAXException, IOException{
		Element filterDefinition = report.createElement("filterDefinition");
		Element logicalFilter = null;
		// Options map as follows: beginWithAny is beginsWith joined by OR, and containAny is
		// contains joined by OR. beginAndContain is AND with beginsWith on the first term only,
		// and any other value is contains joined by AND.
		String sOperator = (option.equals("beginWithAny") || option.equals("beginAndContain") ) ? "beginsWith" : "contains";
		String sLogicalOperator = (option.equals("beginWithAny") || option.equals("containAny") ) ? "filterOr" : "filterAnd";

	    // A single term needs no logical wrapper, so its compare sits directly under
	    // filterDefinition.
	    logicalFilter = (searchItems.size() == 1)? filterDefinition
				: XmlUtils.addChildNode(filterDefinition, "<" + sLogicalOperator + "/>", true);
		
		if ( logicalFilter != null ) {
			for ( int iIdx = 0; iIdx < searchItems.size(); iIdx++ ) {
				String searchKeyword = searchItems.get(iIdx);
				Element filterStringCompare = XmlUtils.addChildNode(logicalFilter, "<filterStringCompare/>", true);
				if ( filterStringCompare != null ) {
					// Example, beginAndContain with red blue: red uses beginsWith and blue uses
					// contains, both under filterAnd.
					if ( option.equals("beginAndContain") )
						filterStringCompare.setAttribute("operator", (iIdx == 0)? sOperator : "contains");
					else
						filterStringCompare.setAttribute("operator", sOperator);

					filterStringCompare.setAttribute("parameterized", "false");
					// caseInsensitive is written only when requested; otherwise the attribute is
					// absent.
					if ( bCaseInsensitive ) filterStringCompare.setAttribute("caseInsensitive", "yes");
					filterStringCompare.setAttribute("refDataItem", dataItem);
					Element filterValue = XmlUtils.addChildNode(filterStringCompare, "<filterValue/>", true);
					if ( filterValue != null ) filterValue.setTextContent(searchKeyword);
				}
			}
			// Added to the query matched by refQuery; the earlier removal of all detailFilters
			// makes this its only one.
			Element detailFilters = XmlUtils.addChildNode(query, "<detailFilters/>", true);
			Element detailFilter = XmlUtils.addChildNode(detailFilters, "<detailFilter/>", true);
			detailFilter.appendChild(filterDefinition);
			return true;
		}
		return false;
	}

	private Element getReportNode() {
		// Selects the root only when it is a report element; callers return false on null.
		return XmlUtils.selectSingleNode(report.getDocumentElement(), "/report");
	}


}
