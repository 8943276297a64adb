/*
 * Converts report specifications between a full form and a reduced stub, and back, by streaming
 * StAX events over UTF-8 strings. To build a stub, the code first scans the full spec to find
 * which queries the layouts and data stores reference and what kind of source each one has. It
 * then streams the spec again, keeping only those queries, the advanced-viewer filters, the
 * changeable report-level elements and emptied model references. To rebuild, it runs the same scan
 * on the original, collects the stub's edited report elements, filters and selections, and streams
 * the original again, splicing the stub's raw XML in at the matching points.
 */
package com.ibm.bi.report.utilities;

import com.ibm.bi.report.exceptions.InternalErrorException;
import com.ibm.bi.soap.xml.XmlStreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

public class ReportSpecProcessor {
	private static final XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
	private static final XMLInputFactory xmlInputFactory = XmlStreamUtils.getInputFactory();
	private static final XMLEventFactory eventFactory = XMLEventFactory.newInstance();
	/**
	 * Local names of report children that the stub keeps and that the rebuild takes from the stub
	 * instead of the original; XMLAttributes is handled the same way beside them in every check.
	 */
	private static final List<String> reportElementsChangeableInConsumerMode = Arrays.asList("modelPath", "layouts",
	    "classStyles", "namedConditionalStyles", "reportName", "reportStylesRef", "reportVariables",
	    "reportDataStores");

	/**
	 * Keyed by query name; each value maps the raw XML of the stub's selection children to the set
	 * of their name attributes.
	 */
	public static class QueryDataItems
	    extends HashMap<String, HashMap<String, Set<String>>> {
	}

	/**
	 * Stops at the first report start tag and returns whether its stubbed attribute is exactly
	 * "true"; a spec with no report element yields false.
	 */
	public static boolean isSpecStubbed(String reportSpec) throws Exception {
		XMLEventReader reader = xmlInputFactory.createXMLEventReader(new ByteArrayInputStream(reportSpec.getBytes("UTF-8")), "UTF-8");

		while (reader.hasNext()) {
			XMLEvent event = (XMLEvent) reader.next();

			switch (event.getEventType()) {
			case XMLEvent.START_ELEMENT:
				String elementName = event.asStartElement().getName().getLocalPart();

				if (elementName.equals("report")) {
					return "true".equals(XMLEventUtils.getAttributeValue(event, "stubbed"));
				}
			}
		}
		return false;
	}

	/**
	 * Only queries found by the scan survive, and the scan's type per query decides whether
	 * dataItem expressions are emptied. The result is meant for scanStubbedReportSpec, which later
	 * rejects any non-empty dataItem expression.
	 */
	public static String createStubReportSpec(String reportSpec) throws Exception {
		HashMap<String, String> layoutQueryTypeLookup = new HashMap<String, String>();

		//Scan full report spec to pick up query names referenced from the layouts
		scanFullReportSpec(reportSpec, layoutQueryTypeLookup);
		XMLEventReader reader = xmlInputFactory.createXMLEventReader(new ByteArrayInputStream(reportSpec.getBytes("UTF-8")), "UTF-8");

		ByteArrayOutputStream osStubReportSpec = new java.io.ByteArrayOutputStream();
		XMLEventWriter writer = xmlOutputFactory.createXMLEventWriter(osStubReportSpec, "UTF-8");
		Stack<String> elementPathStack = new Stack<String>();
		// The empty seed lets peek work at the root; the root element then goes through the
		// default branch and is pushed, so its children see "report" on top.
		elementPathStack.push("");
		String queryName = null;
		XMLEvent event = null;

		while (reader.hasNext()) {
			event = (XMLEvent) reader.next();

			switch (event.getEventType()) {
			case XMLEvent.START_ELEMENT:
				String elementName = event.asStartElement().getName().getLocalPart();

				switch (elementName) {
				case "queries":
					writer.add(event);
					elementPathStack.push(elementName);
					break;

				case "query":
					queryName = XMLEventUtils.getAttributeValue(event, "name");

					// An unreferenced query is consumed whole, so none of its children reach this
					// loop even though queryName now holds its name.
					if (layoutQueryTypeLookup.keySet().contains(queryName)) {
						writer.add(event);
						elementPathStack.push(elementName);
					} else
						XMLEventUtils.skipToElementEnd(reader);
					break;

				case "summaryFilters":
					XMLEventUtils.skipToElementEnd(reader);
					break;

				// The detailFilters start tag is held back and written only when the first child
				// marked canBeChangedInAdvancedViewer="true" appears; other children and text are
				// dropped, so a block with no such filter vanishes entirely.
				case "detailFilters":
					XMLEvent startFiltersEvent = event;
					Boolean inFiltersElement = true;

					while (inFiltersElement && reader.hasNext()) {
						event = (XMLEvent) reader.next();

						switch (event.getEventType()) {
						case XMLEvent.START_ELEMENT:
							if ("true".equals(XMLEventUtils.getAttributeValue(event, "canBeChangedInAdvancedViewer"))) {
								if (startFiltersEvent != null) {
									writer.add(startFiltersEvent);
									startFiltersEvent = null;
								}
								XMLEventUtils.copyElement(reader, writer, event);
							} else
								XMLEventUtils.skipToElementEnd(reader);
							break;

						// Children are always consumed whole, so the first end tag seen here is
						// the detailFilters' own; it is written only if the start tag was, and
						// nothing was pushed, so nothing is popped.
						case XMLEvent.END_ELEMENT:
							if (startFiltersEvent == null)
								writer.add(event);
							inFiltersElement = false;
							break;
						}
					}
					break;

				case "metadataPath":
					XMLEventUtils.copyElement(reader, writer, event);
					break;

				case "expression":
					// For an FM query, a dataItem's expression keeps its start and end tags but
					// loses its content; for module and other types it is copied unchanged.
					if (elementPathStack.peek().equals("dataItem") && layoutQueryTypeLookup.get(queryName).equals("FM")) {
						writer.add(event);
						writer.add(XMLEventUtils.skipToElementEnd(reader));
					} else
						XMLEventUtils.copyElement(reader, writer, event);
					break;

				default:
					switch (elementPathStack.peek()) {
					case "report":
						if (reportElementsChangeableInConsumerMode.contains(elementName) || elementName.equals("XMLAttributes"))
							XMLEventUtils.copyElement(reader, writer, event);
						else
							XMLEventUtils.skipToElementEnd(reader);
						break;

					// Each child of a source element is replaced by an empty model element, so a
					// source with two children yields two model elements.
					case "source":
						writer.add(eventFactory.createStartElement("", "", "model"));
						writer.add(eventFactory.createEndElement("", "", "model"));
						XMLEventUtils.skipToElementEnd(reader);
						break;

					default:
						writer.add(event);
						elementPathStack.push(elementName);
						break;
					}
				}
				break;

			case XMLEvent.END_ELEMENT:
				writer.add(event);
				elementPathStack.pop();
				break;

			// The start-document event is not passed to the writer, so it does not reach the
			// output.
			case XMLEvent.START_DOCUMENT:
				break;

			default:
				writer.add(event);
			}
		}

		writer.flush();
		writer.close();
		reader.close();
		return osStubReportSpec.toString("UTF-8");
	}

	/**
	 * Fills layoutQueries with query name to source kind: "module" or "FM" from modelPath, a
	 * metadataPath type (default "FM"), or the name of a queryRef, sqlQuery, mdxQuery,
	 * queryOperation or joinOperation element inside source. Afterwards, only queries named by a
	 * refQuery attribute under layouts or reportDataStores remain.
	 */
	private static void scanFullReportSpec(String reportSpec, HashMap<String, String> layoutQueries) throws Exception {

		XMLEventReader reader = xmlInputFactory.createXMLEventReader(new ByteArrayInputStream(reportSpec.getBytes("UTF-8")), "UTF-8");
		String defaultQueryType = null;
		String currentQueryName = null;
		List<String> refQueriesInLayout = new ArrayList<String>();
		Stack<String> elementPathStack = new Stack<String>();

		while (reader.hasNext()) {
			XMLEvent event = (XMLEvent) reader.next();

			switch (event.getEventType()) {
			case XMLEvent.START_ELEMENT:

				String elementName = event.asStartElement().getName().getLocalPart();
				// Only the elements listed here are descended into; any other element is skipped
				// with all its content, which keeps the scan away from selections and layouts'
				// inner structure.
				switch (elementName) {
				case "modelPath":
					String modelPathType = XMLEventUtils.getAttributeValue(event, "type");
					// A missing type attribute, or any value other than "module", makes the
					// default type "FM".
					if (modelPathType != null && modelPathType.equals("module"))
						defaultQueryType = "module";
					else
						defaultQueryType = "FM";
					break;
				case "layouts":
				case "reportDataStores":
					XMLEventUtils.scanContentsForAttributeValues(reader, "refQuery", refQueriesInLayout);
					break;
				case "source":
					elementPathStack.push(elementName);
					break;
				case "query":
					currentQueryName = XMLEventUtils.getAttributeValue(event, "name");
					// If the query appears before modelPath, defaultQueryType is still null here;
					// the clean-up after the loop fills such entries.
					layoutQueries.put(currentQueryName, defaultQueryType);
					break;
				case "queries":
				case "report":
					break;
				case "metadataPath":
					String pathType = XMLEventUtils.getAttributeValue(event, "type");
					if (null == pathType)
						pathType = "FM";
					layoutQueries.put(currentQueryName, pathType);
					break;

				case "model":
					layoutQueries.put(currentQueryName, defaultQueryType);
					break;

				case "queryRef":
				case "sqlQuery":
				case "mdxQuery":
				case "queryOperation":
				case "joinOperation":
					// Only source entries are ever pushed, so a non-empty stack means the element
					// sits somewhere inside a source.
					if (!elementPathStack.isEmpty() && elementPathStack.peek().equals("source"))
						layoutQueries.put(currentQueryName, elementName);
					break;
				default:
					XMLEventUtils.skipToElementEnd(reader);
				}
				break;

			case XMLEvent.END_ELEMENT:
				String stopElementName = event.asEndElement().getName().getLocalPart();
				switch (stopElementName) {
				case "source":
					elementPathStack.pop();
					break;
				}
				break;
			}
		}
		reader.close();

		// A separate variable is needed because the lambda can only capture an effectively final
		// local, and defaultQueryType is reassigned in the loop.
		String modelPathType = defaultQueryType;
		// Example: modelPath type="module", query Q1 with source/model and Q2 with source/sqlQuery
		// gives Q1=module and Q2=sqlQuery; if the layouts only carry refQuery="Q1", Q2 is removed
		// here.
		layoutQueries.keySet().removeIf(queryName -> !refQueriesInLayout.contains(queryName));
		layoutQueries.entrySet().stream().filter(e -> e.getValue() == null).forEach(e -> e.setValue(modelPathType));
	}

	/**
	 * Streams the original and, for queries referenced by layouts, swaps in the stub's selection
	 * children, advanced-viewer filters and changeable report-level elements. Unreferenced queries
	 * and unchanged parts are copied as they are.
	 */
	public static String createFullReportSpec(String originalReportSpec, String stubbedReportSpec) throws Exception {
		HashMap<String, String> layoutQueries = new HashMap<String, String>();

		// Scan original to pick up query names referenced from the layouts
		scanFullReportSpec(originalReportSpec, layoutQueries);

		// Scan stubbed report spec
		HashMap<String, String> changedReportElementDefinitions = new HashMap<String, String>();
		HashMap<String, ByteArrayOutputStream> changedQueryFilters = new HashMap<String, ByteArrayOutputStream>();
		QueryDataItems changedQueryDataItemsDefintions = new QueryDataItems();
		HashMap<String, String> changedModDataItems = new HashMap<String, String>();

		scanStubbedReportSpec(stubbedReportSpec, layoutQueries, changedReportElementDefinitions, changedQueryFilters, changedQueryDataItemsDefintions, changedModDataItems);

		// Process the original model splicing in required bits from the stub model
		XMLEventReader reader = xmlInputFactory.createXMLEventReader(new ByteArrayInputStream(originalReportSpec.getBytes("UTF-8")), "UTF-8");

		ByteArrayOutputStream osFullReportSpec = new java.io.ByteArrayOutputStream();
		XMLEventWriter writer = xmlOutputFactory.createXMLEventWriter(osFullReportSpec, "UTF-8");
		String queryName = null;
		XMLEvent event = null;
		Boolean startFiltersWritten = false;
		Stack<String> elementPathStack = new Stack<String>();
		elementPathStack.push("");

		while (reader.hasNext()) {
			event = (XMLEvent) reader.next();

			switch (event.getEventType()) {
			case XMLEvent.START_ELEMENT:
				String elementName = event.asStartElement().getName().getLocalPart();

				switch (elementName) {
				case "queries":
					writer.add(event);
					elementPathStack.push(elementName);
					break;

				case "query":
					queryName = XMLEventUtils.getAttributeValue(event, "name");
					// Unreferenced queries were never in the stub, so they are copied verbatim and
					// their children bypass the splicing below.
					if (!layoutQueries.keySet().contains(queryName))
						XMLEventUtils.copyElement(reader, writer, event);
					else {
						writer.add(event);
						elementPathStack.push(elementName);
					}
					break;

				case "selection":
					writer.add(event);
					elementPathStack.push(elementName);
					HashMap<String, Set<String>> queryDataItemsDefinition = changedQueryDataItemsDefintions.get(queryName);
					// The stub's selection XML is written right after the selection start tag. The
					// original's children then follow only where the stub did not define the same
					// name.
					if (queryDataItemsDefinition != null && queryDataItemsDefinition.entrySet().iterator().hasNext()) {
						Map.Entry<String, Set<String>> entry = queryDataItemsDefinition.entrySet().iterator().next();

						// The empty text closes the open start tag and the flush brings every event
						// added so far to the byte stream before the stub's raw selection XML is
						// written after it; a flush alone leaves the start tag open.
						writer.add(eventFactory.createCharacters(""));
						writer.flush();
						osFullReportSpec.write(entry.getKey().getBytes("UTF-8"));
					}
					break;
				// A dataItem from the original is copied only when the stub has a selection for
				// this query whose name set lacks it. Example: for a module query whose stub
				// selection holds A and B, an original A is skipped and an original C is copied;
				// for an FM query the stub set is empty, so every original dataItem is copied.
				case "dataItem": {
					queryDataItemsDefinition = changedQueryDataItemsDefintions.get(queryName);
					String dataItemName = XMLEventUtils.getAttributeValue(event, "name");
					if (queryDataItemsDefinition == null
							|| !queryDataItemsDefinition.entrySet().iterator().hasNext()
							|| queryDataItemsDefinition.entrySet().iterator().next().getValue().contains(dataItemName))
						XMLEventUtils.skipToElementEnd(reader);
					else
						XMLEventUtils.copyElement(reader, writer, event); // Select data items specific to advanced viewer
					break;
				}

				case "summaryFilters":
					XMLEventUtils.copyElement(reader, writer, event); // copy entire element
					break;

				case "modFilters":
				case "detailFilters":
					// The wrapper tag is not written yet; a kept filter or pending stub filters
					// write it later.
					startFiltersWritten = false;
					elementPathStack.push(elementName);
					break;

				case "detailFilter":
				case "modFilter":
					// Filters marked as changeable are dropped here because the stub's versions of
					// them are appended when the wrapper or the query closes.
					if ("true".equals(XMLEventUtils.getAttributeValue(event, "canBeChangedInAdvancedViewer")))
						XMLEventUtils.skipToElementEnd(reader);
					else {
						if (!startFiltersWritten) {
							startFiltersWritten = true;
							// Appending "s" turns detailFilter into detailFilters and modFilter
							// into modFilters, reopening the wrapper that was held back.
							writer.add(eventFactory.createStartElement("", "", elementName + "s"));
						}
						XMLEventUtils.copyElement(reader, writer, event);
					}
					break;

				default:
					// A changeable report element with no counterpart in the stub is dropped, not
					// kept from the original.
					if (elementPathStack.peek().equals("report")) {
						if (reportElementsChangeableInConsumerMode.contains(elementName) || elementName.equals("XMLAttributes")) {
							String elementDefinition = changedReportElementDefinitions.get(elementName);
							XMLEventUtils.skipToElementEnd(reader);
							if (elementDefinition != null) {
								writer.add(eventFactory.createCharacters(""));
								writer.flush();
								osFullReportSpec.write(elementDefinition.getBytes("UTF-8"));
							}
						} else
							XMLEventUtils.copyElement(reader, writer, event); // report element unchanged when building consumer spec
					} else if (elementPathStack.peek().equals("selection")) {
						HashMap<String, Set<String>> existingDataItems = changedQueryDataItemsDefintions.get(queryName);
						if (existingDataItems != null && existingDataItems.entrySet().iterator().hasNext()) {
							Map.Entry<String, Set<String>> entry = existingDataItems.entrySet().iterator().next();
							String dataItemName = XMLEventUtils.getAttributeValue(event, "name");
							if (!entry.getValue().contains(dataItemName)) {
								StringBuilder sb = new StringBuilder();
								XMLEventUtils.scanElementToString(reader, event, sb);
								writer.add(eventFactory.createCharacters(""));
								writer.flush();
								osFullReportSpec.write(sb.toString().getBytes("UTF-8"));
								// This break leaves the element switch; the element was already
								// consumed by scanElementToString, so it must not be skipped
								// again.
								break;
							}
						}
						XMLEventUtils.skipToElementEnd(reader);
					} else {
						writer.add(event);
						elementPathStack.push(elementName);
					}
					break;
				}
				break;

			case XMLEvent.END_ELEMENT:
				String stopElementName = event.asEndElement().getName().getLocalPart();
				switch (stopElementName) {
				// Filter handling
				case "modQuery":
				// Stub filters still pending here mean the original query had no filters wrapper
				// to receive them, so a new wrapper is built: detailFilters for query, modFilters
				// for modQuery.
				case "query": {
					ByteArrayOutputStream osFilters = changedQueryFilters.get(queryName);
					if (osFilters != null) {
						String filtersName = (stopElementName.equals("query")) ? "detailFilters" : "modFilters";

						// Create filter element if reqd
						writer.add(eventFactory.createStartElement("", "", filtersName));

						// Copy the filter.
						writer.add(eventFactory.createCharacters(""));
						writer.flush();
						osFullReportSpec.write(osFilters.toByteArray());
						// Removing the entry ensures the same filters are never written a second
						// time for this query.
						changedQueryFilters.remove(queryName);

						// CLose off
						writer.add(eventFactory.createEndElement("", "", filtersName));
					}
					writer.add(event);
					elementPathStack.pop();
					break;
				}

				case "modFilters":
				case "detailFilters": {
					// Pending stub filters go at the end of the existing wrapper, after any
					// original filters that were kept.
					ByteArrayOutputStream osFilters = changedQueryFilters.get(queryName);
					if (osFilters != null) {
						if (!startFiltersWritten) {
							startFiltersWritten = true;
							writer.add(eventFactory.createStartElement("", "", stopElementName));
						}
						// Copy the filter.
						writer.add(eventFactory.createCharacters(""));
						writer.flush();
						osFullReportSpec.write(osFilters.toByteArray());
						changedQueryFilters.remove(queryName);
					}
					// The closing tag is written only if a start tag was written, so a wrapper
					// left with no filters is omitted.
					if (startFiltersWritten) {
						writer.add(event);
						startFiltersWritten = false;
					}
					elementPathStack.pop();
					break;
				}
				default:
					writer.add(event);
					elementPathStack.pop();
					break;
				}
				break;

			case XMLEvent.START_DOCUMENT:
				break;

			default:
				writer.add(event);
			}
		}

		writer.flush();
		writer.close();
		reader.close();
		return osFullReportSpec.toString("UTF-8");
	}

	/**
	 * Fills the passed maps from the stub: raw XML of changeable report elements by name, one
	 * filter stream per query, selection XML with its name set per query, and modDataItems XML per
	 * query. It rejects a DTD, queries unknown to layoutQueries, non-empty dataItem expressions
	 * and filters containing filterExpression.
	 */
	private static void scanStubbedReportSpec(String stubbedReportSpec, HashMap<String, String> layoutQueries, HashMap<String, String> changedReportElementDefinitions,
	    HashMap<String, ByteArrayOutputStream> changedQueryFilters, QueryDataItems changedQueryDataItemsDefintions, HashMap<String, String> changedModDataItems) throws Exception {

		XMLEventReader reader = xmlInputFactory.createXMLEventReader(new ByteArrayInputStream(stubbedReportSpec.getBytes("UTF-8")), "UTF-8");
		String queryName = null;
		String dataItemName = null;

		HashMap<String, Set<String>> queryDataItemsDefinitionsEntry = null;
		StringBuilder dataItemdefinitions = null;
		Set<String> definitionNameSet = null;
		ByteArrayOutputStream queryFilterDefinitions = null;
		XMLEvent event = null;
		Stack<String> elementPathStack = new Stack<String>();
		elementPathStack.push("");

		while (reader.hasNext()) {
			event = (XMLEvent) reader.next();

			switch (event.getEventType()) {
			case XMLEvent.DTD:
				throw new Exception("DOCTYPE node not supported");

			case XMLEvent.START_ELEMENT:
				String elementName = event.asStartElement().getName().getLocalPart();
				StringBuilder elementDefinition = null;

				switch (elementName) {
				case "query":
				case "modQuery":
					queryName = XMLEventUtils.getAttributeValue(event, "name");
					if (!layoutQueries.keySet().contains(queryName))
						throw new InternalErrorException("Unexpected definition for query: " + queryName);
					// A fresh map per query means the selection recorded at its end belongs to
					// this query only; the merge reads only the first entry.
					queryDataItemsDefinitionsEntry = new HashMap<String, Set<String>>();
					elementPathStack.push(elementName);
					break;

				case "source":
					XMLEventUtils.skipToElementEnd(reader);
					break;

				case "queries":
					elementPathStack.push(elementName);
					break;

				case "modDataItems":
					StringBuilder modDataItems = new StringBuilder();
					XMLEventUtils.scanElementToString(reader, event, modDataItems);
					changedModDataItems.put(queryName, modDataItems.toString());
					break;

				case "selection":
					dataItemdefinitions = new StringBuilder();
					definitionNameSet = new HashSet<String>();
					elementPathStack.push(elementName);
					break;
				case "dataItem": {
					dataItemName = XMLEventUtils.getAttributeValue(event, "name");

					// Only module queries take their dataItems from the stub as raw XML; for other
					// types the dataItem is pushed, so its children are visited and its expression
					// must be empty.
					if (elementPathStack.peek().equals("selection") && layoutQueries.keySet().contains(queryName) && layoutQueries.get(queryName).equals("module")) {
						StringBuilder aDefinition = new StringBuilder();
						XMLEventUtils.scanElementToString(reader, event, aDefinition);
						if (dataItemdefinitions == null)
							throw new NullPointerException("Unexpected " + aDefinition.toString() + ", dataItemdefinitions is not initialized, please valid the report spec.");

						dataItemdefinitions.append(aDefinition.toString());
						definitionNameSet.add(dataItemName);
					} else
						elementPathStack.push(elementName);
					break;
				}
				case "detailFilters":
				case "modFilters": {
					queryFilterDefinitions = new ByteArrayOutputStream();
					elementPathStack.push(elementName);
					break;
				}
				case "expression":
					// The stub is expected to carry empty expressions inside dataItems, as
					// createStubReportSpec leaves them for FM queries; any content here throws.
					if (elementPathStack.peek().equals("dataItem")) {
						StringBuilder expressionContents = new StringBuilder();
						XMLEventUtils.scanElementContentsToString(reader, expressionContents);
						if (expressionContents.length() > 0)
							throw new InternalErrorException("Unexpected expression defintion for dataItem: " + dataItemName);

					} else
						XMLEventUtils.skipToElementEnd(reader);
					break;

				case "detailFilter":
				case "modFilter": {
					if (queryFilterDefinitions == null)
						throw new NullPointerException("Unexpected " + elementName + ", queryFilterDefinitions has not initialized, please validate the report spec.");

					// Each filter is re-serialized with its attributes, and
					// canBeChangedInAdvancedViewer is forced to "true" whether it was present with
					// another value or absent.
					boolean setAdvancedViewerProp = true;
					// A new writer per filter appends to the same stream, so all filters of one
					// wrapper collect in a single byte buffer for the query.
					XMLStreamWriter filter = xmlOutputFactory.createXMLStreamWriter(queryFilterDefinitions, "UTF-8");
					filter.writeStartElement(elementName);
					// Write out attributes
					for (@SuppressWarnings("unchecked")
					Iterator<Attribute> iterator = event.asStartElement().getAttributes(); iterator.hasNext();) {
						Attribute attribute = iterator.next();
						String attrName = attribute.getName().getLocalPart();
						if (attrName.equals("canBeChangedInAdvancedViewer")) {
							filter.writeAttribute(attrName, "true");
							setAdvancedViewerProp = false;
						} else
							filter.writeAttribute(attrName, attribute.getValue());
					}

					// Add in the canBeChangedInAdvancedViewer attribute
					if (setAdvancedViewerProp)
						filter.writeAttribute("canBeChangedInAdvancedViewer", "true");

					XMLEventUtils.copyElementContents(reader, filter);
					filter.writeEndElement();
					filter.flush();
					filter.close();

					String filterString = queryFilterDefinitions.toString();

					// The check covers the whole buffer, including filters already appended for
					// this query.
					if (filterString.contains("<filterExpression"))
						throw new InternalErrorException("Unexpected filterExpression defintion for " + elementName);

					changedQueryFilters.put(queryName, queryFilterDefinitions);
					break;
				}

				default:
					if (elementPathStack.peek().equals("report")) {
						if (reportElementsChangeableInConsumerMode.contains(elementName) || elementName.equals("XMLAttributes")) {
							elementDefinition = new StringBuilder();
							XMLEventUtils.scanElementToString(reader, event, elementDefinition);

							changedReportElementDefinitions.put(elementName, elementDefinition.toString());
						} else
							XMLEventUtils.skipToElementEnd(reader);
					} else if (elementPathStack.peek().equals("selection")) {
						StringBuilder aDefinition = new StringBuilder();
						XMLEventUtils.scanElementToString(reader, event, aDefinition);

						if (dataItemdefinitions == null)
							throw new NullPointerException("Unexpected " + aDefinition.toString() + ", dataItemdefinitions is not initialized, please valid the report spec.");

						dataItemdefinitions.append(aDefinition.toString());
						definitionNameSet.add(XMLEventUtils.getAttributeValue(event, "name"));
					} else
						elementPathStack.push(elementName);
					break;
				}
				break;

			case XMLEvent.END_ELEMENT:
				String endElementName = event.asEndElement().getName().getLocalPart();
				switch (endElementName) {
				case "selection":
					if (dataItemdefinitions == null)
						throw new NullPointerException("dataItemdefinitions has not been initialized, please valid the report spec.");

					if (queryDataItemsDefinitionsEntry == null)
						throw new NullPointerException("queryDataItemsDefinitionsEntry has not been initialized, please valid the report spec.");
					// The selection's accumulated XML becomes the key and its names the value. For
					// an FM query both are empty, which tells the merge to keep every original
					// dataItem.
					queryDataItemsDefinitionsEntry.put(dataItemdefinitions.toString(), definitionNameSet);
					changedQueryDataItemsDefintions.put(queryName, queryDataItemsDefinitionsEntry);
					break;
				}
				// Every end tag that reaches here is popped, including selection's; elements
				// consumed by the helper calls never produce end events in this loop.
				elementPathStack.pop();
				break;

			case XMLEvent.CHARACTERS:
				break;
			}
		}
		reader.close();
	}

}
