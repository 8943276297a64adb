/*
 * Tests the SOAP requests that the notification and content manager commands build from their
 * templates. Each command's request entity is read back with SAXReader, and the helper body first
 * checks that the caller's passport is present. It then returns the operation element inside the
 * SOAP Body for the test to inspect. The checks cover recipients, text, data and links with
 * characters that need escaping, push tasks without data, query where clauses and paging, removal
 * by id, and typed property arrays.
 */
package com.ibm.bi.notification.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.notification.models.Link;
import com.ibm.bi.notification.models.Notification;

import java.net.URI;
import java.nio.file.Path;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SOAP requests the commands make from their templates: what each carries, escaped, and for whom.
 */
class RequestTemplatesTest {

	/**
	 * Only needed to build the commands; the tests read the request entities and send nothing.
	 */
	private static final URI DISP = URI.create("http://localhost:9300/bi/v1/disp");

	@BeforeAll
	static void install(@TempDir Path dir) throws Exception {
		TestInstall.prepare(dir);
	}

	private static Element body(SOAPCommand command) throws Exception {
		// Parses the request the command would send; the passport id must appear in the
		// CAMPassport header.
		Document doc = new SAXReader().read(command.getRequestEntity().getContent());
		assertEquals("passport1", doc.getRootElement().valueOf("//*[local-name()='CAMPassport']/*[local-name()='id']"));
		// The first child of the SOAP Body is the operation element, such as
		// createNotificationManualTask or query.
		return (Element) doc.getRootElement().selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*");
	}

	@Test
	void createRequestsCarryRecipientsTextDataAndLinksEscapedInTheTaskOfTheirType() throws Exception {
		// The display name holds & and <, so the test proves they are escaped in the request and
		// come back intact. The report id in storeID('r1') must reach the request as the bare
		// parentId r1.
		Link[] links = { new Link(new JsonObject().set("displayName", "Sales & <more>").set("id", "o1").set("reportId", "storeID('r1')")
				.set("objectClass", "output").set("format", "PDF"), null) };
		Element create = body(new HTSCreateNotificationCommand(DISP, "passport1", new String[] { "CAMID(\"BI:u:a&b\")", "CAMID(\"BI:u:c\")" },
				"Re: <x>", "a & b", "{\"k\":1}", "application/json", Notification.Type.MESSAGE, links));
		assertEquals("createNotificationManualTask", create.getName());
		// getStringValue joins the text of all recipient entries, so both CAMIDs appear one after
		// the other, the & intact.
		assertEquals("CAMID(\"BI:u:a&b\")CAMID(\"BI:u:c\")", create.element("recipients").getStringValue());
		assertEquals("Re: <x>", create.elementText("presentationSubject"));
		assertEquals("a & b", create.elementText("presentationDescription"));
		assertEquals("{\"k\":1}", create.elementText("additionalData"));
		assertEquals("application/json", create.element("additionalData").attributeValue("contentType"));
		Element link = create.element("linksList").element("link");
		assertEquals("o1", link.elementText("id"));
		assertEquals("r1", link.elementText("parentId"));
		assertEquals("output", link.elementText("objectClass"));
		assertEquals("Sales & <more>", link.elementText("display"));

		// A push task with null data and null links gets no additionalData element and an empty
		// linksList.
		Element push = body(new HTSCreateNotificationCommand(DISP, "passport1", new String[] { "CAMID(\"BI:u:c\")" }, "s", "b", null, null,
				Notification.Type.PUSH, null));
		assertEquals("createPushNotificationTask", push.getName());
		assertNull(push.element("additionalData"));
		assertEquals(0, push.element("linksList").elements().size());
	}

	@Test
	void queriesSelectTheInboxOfTheUserAndTheTypeAndPage() throws Exception {
		// Five tasks from offset 10, of type PUSH.
		Element query = body(new HTSQueryCommand(DISP, "passport1", "CAMID(\"BI:u:admin\")", 5, 10, Notification.Type.PUSH));
		assertEquals("query", query.getName());
		// The user's CAMID is percent-encoded inside the where clause, so its quotes, parentheses
		// and colon do not break the clause.
		assertEquals("Task.folderName=INBOX AND Task.folderUser=CAMID%28%22BI%3Au%3Aadmin%22%29 AND Task.operation=createPushNotificationTask",
				query.elementText("whereClause"));
		assertEquals("Task.CreateDate desc", query.elementText("orderByClause"));
		assertEquals("5", query.elementText("maxTasks"));
		assertEquals("10", query.elementText("taskIndexOffset"));
		// no type: every task of the inbox
		assertEquals("Task.folderName=INBOX AND Task.folderUser=CAMID%28%22BI%3Au%3Aadmin%22%29",
				body(new HTSQueryCommand(DISP, "passport1", "CAMID(\"BI:u:admin\")", 100, 0, null)).elementText("whereClause"));

		Element remove = body(new HTSDeleteCommand(DISP, "passport1", "t1"));
		assertEquals("remove", remove.getName());
		assertEquals("t1", remove.elementText("identifier"));
	}

	@Test
	void contentManagerQueriesAskForEachPropertyAsATypedArray() throws Exception {
		// Two property names become a typed array: arrayType states its size, propEnum[2], and
		// there is one item per name in the given order.
		Element query = body(new CMSimpleQueryCommand(DISP, "passport1", "storeID('r1')", new String[] { "dataPathInfo", "locale" }));
		assertEquals("query", query.getName());
		assertEquals("http://developer.norbevia.com/schemas/contentManagerService/1", query.getNamespaceURI());
		assertEquals("storeID('r1')", query.elementText("searchPath"));
		Element properties = query.element("properties");
		assertEquals("bus:propEnum[2]", properties.attributeValue("arrayType"));
		assertEquals(2, properties.elements("item").size());
		assertEquals("locale", properties.elements("item").get(1).getText());
	}
}
