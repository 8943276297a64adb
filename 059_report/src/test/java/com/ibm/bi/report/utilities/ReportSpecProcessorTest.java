/*
 * Exercises ReportSpecProcessor's stub and full-spec conversions and SOAPRequestProcessor's
 * rewriting of runSpecification requests, all built on SPEC. createStubReportSpec removes
 * expressions, filter expressions and the unused query. createFullReportSpec takes the original
 * and an edited stub, and it rejects a stub that adds definitions. The SOAP tests install SPEC
 * through ReportSpecManager.setReportSpecForTesting, and the AfterEach hook clears it.
 */
package com.ibm.bi.report.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.report.exceptions.InternalErrorException;

import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/** The consumer-mode rules: a stub hides the queries' definitions, the full spec merges the consumer's edits back. */
public class ReportSpecProcessorTest {

	/**
	 * Shared with SelectWithSearchTest: query Query1 with a ?Line? prompt filter on Product line,
	 * a query Unused that no layout refers to, and one list over Query1.
	 */
	public static final String SPEC = "<report><modelPath>/content/package[@name='Sales']/model[@name='model']</modelPath><queries>"
			+ "<query name=\"Query1\"><source><model/></source><selection>"
			+ "<dataItem name=\"Product line\"><expression>[Sales].[Products].[Product line]</expression></dataItem></selection>"
			+ "<detailFilters><detailFilter><filterExpression>[Product line] = ?Line?</filterExpression></detailFilter></detailFilters></query>"
			+ "<query name=\"Unused\"><source><model/></source><selection><dataItem name=\"x\"><expression>[Sales].[x]</expression></dataItem>"
			+ "</selection></query></queries><layouts><layout><reportPages><page name=\"Page1\"><pageBody><contents><list refQuery=\"Query1\">"
			+ "<listColumns><listColumn><listColumnBody><contents><textItem><dataSource><dataItemValue refDataItem=\"Product line\"/></dataSource>"
			+ "</textItem></contents></listColumnBody></listColumn></listColumns></list></contents></pageBody></page></reportPages></layout></layouts>"
			+ "</report>";

	/**
	 * A filter in the form a consumer adds it: a filterDefinition over an existing data item
	 * instead of a filterExpression.
	 */
	private static final String CONSUMER_FILTER = "<detailFilter><filterDefinition><filterStringCompare operator=\"contains\" refDataItem=\"Product line\">"
			+ "<filterValue>Golf</filterValue></filterStringCompare></filterDefinition></detailFilter>";

	/**
	 * The test spec is static state in ReportSpecManager, and clearing it after each test keeps
	 * one test's spec from reaching the next.
	 */
	@AfterEach
	void noTestSpec() {
		ReportSpecManager.setReportSpecForTesting(null);
	}

	@Test
	void theStubHidesDefinitionsAndTheFullSpecTakesTheConsumersFilters() throws Exception {
		String stub = ReportSpecProcessor.createStubReportSpec(SPEC);
		// The stub drops the item's expression, the prompt filter and the query that no layout
		// uses.
		assertFalse(stub.contains("[Sales].[Products]"), stub);
		assertFalse(stub.contains("?Line?"), stub);
		assertFalse(stub.contains("Unused"), stub);

		// Simulates a consumer edit by inserting a detailFilters block after the selection of the
		// stub's query.
		String edited = stub.replace("</selection>", "</selection><detailFilters>" + CONSUMER_FILTER + "</detailFilters>");
		String full = ReportSpecProcessor.createFullReportSpec(SPEC, edited);
		// Parsing proves that the merged output is well-formed XML; a parse exception fails the
		// test.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(full)));
		assertTrue(full.contains("[Sales].[Products].[Product line]"), full);
		assertTrue(full.contains("?Line?"), full);
		// The original expression and prompt come back from the source spec, and the consumer's
		// filter is merged in, marked canBeChangedInAdvancedViewer="true".
		assertTrue(full.contains("<detailFilter canBeChangedInAdvancedViewer=\"true\"><filterDefinition>"), full);
		assertTrue(full.contains("<filterValue>Golf</filterValue>"), full);
	}

	@Test
	void theFullSpecKeepsTheReportsAttributesAndItsModFilters() throws Exception {
		// Both the original and the stub come from withAttributes, and the merge must still carry
		// the RS_CreateExtendedDataItems attribute through.
		String withAttributes = SPEC.replace("</layouts>", "</layouts><XMLAttributes><XMLAttribute name=\"RS_CreateExtendedDataItems\" value=\"true\"/></XMLAttributes>");
		String full = ReportSpecProcessor.createFullReportSpec(withAttributes, ReportSpecProcessor.createStubReportSpec(withAttributes));
		assertTrue(full.contains("RS_CreateExtendedDataItems"), full);

		// Here only the original has modFilters, since the stub is made from plain SPEC, and they
		// must be copied back to the end of Query1.
		String original = SPEC.replace("</detailFilters></query>", "</detailFilters><modFilters><modFilter><filterExpression>[M] = 1</filterExpression></modFilter></modFilters></query>");
		full = ReportSpecProcessor.createFullReportSpec(original, ReportSpecProcessor.createStubReportSpec(SPEC));
		assertTrue(full.contains("<modFilters><modFilter><filterExpression>[M] = 1</filterExpression></modFilter></modFilters></query>"), full);
	}

	@Test
	void aStubMayNotDefineExpressionsFilterExpressionsOrOtherQueries() throws Exception {
		String stub = ReportSpecProcessor.createStubReportSpec(SPEC);
		// The stub's empty expression element marks where a definition was removed, and filling it
		// with a new expression is rejected.
		assertThrows(InternalErrorException.class, () -> ReportSpecProcessor.createFullReportSpec(SPEC,
				stub.replace("<expression></expression>", "<expression>[Sales].[Secret]</expression>")));
		// A detail filter with a raw filterExpression is rejected, unlike the filterDefinition
		// form that a consumer may add.
		assertThrows(InternalErrorException.class, () -> ReportSpecProcessor.createFullReportSpec(SPEC,
				stub.replace("</selection>", "</selection><detailFilters><detailFilter><filterExpression>1=1</filterExpression></detailFilter></detailFilters>")));
		// Renaming the query to Unused targets a query that the stub did not expose, and this is
		// rejected too.
		assertThrows(InternalErrorException.class, () -> ReportSpecProcessor.createFullReportSpec(SPEC,
				stub.replace("name=\"Query1\"", "name=\"Unused\"")));
	}

	@Test
	void aSoapRunOfAStubIsSentWithTheFullSpecOnlyInConsumerMode() throws Exception {
		String stub = ReportSpecProcessor.createStubReportSpec(SPEC);
		ReportSpecManager.setReportSpecForTesting(SPEC);
		// The stub is XML-escaped into value, as a SOAP string carries it; & is replaced first so
		// that the entities added for < and > are not escaped a second time.
		String soap = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header/><SOAP-ENV:Body>"
				+ "<rns1:runSpecification xmlns:rns1=\"http://developer.norbevia.com/schemas/reportService/1\">"
				+ "<specification xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"bus:reportServiceReportSpecification\"><value>"
				+ stub.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</value></specification>"
				+ "</rns1:runSpecification></SOAP-ENV:Body></SOAP-ENV:Envelope>";
		SOAPRequestProcessor processor = new SOAPRequestProcessor();

		// The three-argument call, with a null servlet request and an ID, replaces the stub with
		// the full spec from ReportSpecManager.
		String consumer = processor.processSoapRequest(soap, (HttpServletRequest) null, "i1");
		assertTrue(consumer.contains("[Sales].[Products].[Product line]"), consumer);
		// The one-argument call leaves the stub as it was sent.
		String plain = processor.processSoapRequest(soap);
		assertFalse(plain.contains("[Sales].[Products].[Product line]"), plain);

		// A request that starts with a DOCTYPE is refused with exactly this message.
		Exception doctype = assertThrows(Exception.class, () -> processor.processSoapRequest("<!DOCTYPE x []>" + soap));
		assertEquals("DOCTYPE node not supported", doctype.getMessage());
	}

	@Test
	void onlyPasswordsAreEncryptedAlsoAfterAStubbedSpecification() throws Exception {
		ReportSpecManager.setReportSpecForTesting(SPEC);
		// The password item has its name before its value and the Line item after it, so names are
		// found whatever their order within an item.
		String soap = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "<SOAP-ENV:Header/><SOAP-ENV:Body><rns1:runSpecification xmlns:rns1=\"http://developer.norbevia.com/schemas/reportService/1\">"
				+ "<specification xsi:type=\"bus:reportServiceReportSpecification\"><value>"
				+ ReportSpecProcessor.createStubReportSpec(SPEC).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</value></specification>"
				+ "<parameterValues><item><name>credential:CP_1:password</name>" + value("secret") + "</item>"
				+ "<item>" + value("Golf") + "<name>Line</name></item></parameterValues></rns1:runSpecification></SOAP-ENV:Body></SOAP-ENV:Envelope>";
		// encryptPassword gets a visible prefix, so the test can see which values went through it
		// without real encryption.
		SOAPRequestProcessor processor = new SOAPRequestProcessor() {
			@Override
			protected String encryptPassword(String password) {
				return "encrypted-" + password;
			}
		};

		String sent = processor.processSoapRequest(soap, (HttpServletRequest) null, "i1");
		// The credential's use value must be encrypted, and no element may still hold the plain
		// secret, its display included.
		assertTrue(sent.contains("<use>encrypted-secret</use>") && !sent.contains(">secret<"), sent);
		// Line is not a password parameter, so both its display and its use stay Golf.
		assertTrue(sent.contains("<display>Golf</display><use>Golf</use>"), sent);
	}

	/**
	 * One simpleParmValueItem that uses the same text as its display and its use value.
	 */
	private static String value(String use) {
		return "<value><item xsi:type=\"bus:simpleParmValueItem\"><display>" + use + "</display><use>" + use + "</use></item></value>";
	}
}
