/*
 * Holds a fixed report layout as one XML string. The layout has one page with one list bound to
 * query q1. The list has one column whose body shows data item di1, and it is sorted by di1 in
 * ascending order. The default formats turn off digit grouping and set an empty currency symbol.
 * Dates print year, month and day with "-", for example 2024-03-07 style, and times print
 * two-digit hours, minutes and seconds with three-digit milliseconds. Since only di1 and q1 are
 * referenced, a caller must provide a query named q1 that defines di1.
 */
package com.ibm.bi.report.handler.search;

/**
 * The list, listColumns, listColumnBody and textItem nesting matches the layoutClass path that
 * SearchResultParser.parseSingleList selects from rendered output, and only the first
 * listColumnBody is read there.
 */
public class SelectValuesTemplate
{
	// layout listing the values of data item di1 in ascending order
	public static final String template_selectValues =
			  "<layouts>\r\n"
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
			+ "</layouts>\r\n";
}
