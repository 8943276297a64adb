/*
 * Tests the notification list built from the human task service's query rows without any network
 * call. The nested Answered command feeds a canned SOAP response straight into parseResponse. It
 * also overrides the links and delete commands it creates: links come from a map keyed by task id,
 * and deletes are only recorded. The test then checks that read tasks are left out when
 * unread-only is asked for, that the operation decides MESSAGE or PUSH, and that a later task
 * about an already listed report is deleted.
 */
package com.ibm.bi.notification.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.models.Notification;

import java.io.StringReader;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The list of a user's notifications as made from the human task service's rows: read ones left out on request, the
 * type told by the task's operation, and a later notification about a report already listed deleted.
 */
class NotificationListTest {

	/**
	 * Only used to build the commands; the overridden commands never send a request to it.
	 */
	private static final URI DISP = URI.create("http://localhost:9300/bi/v1/disp");

	@BeforeAll
	static void install(@TempDir Path dir) throws Exception {
		// Copies the install and creates its keystores once, skipped when install.dir is already
		// set, because the commands' HTTP client reads those keystores.
		TestInstall.prepare(dir);
	}

	private static String envelope(String body) {
		return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>" + body
				+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	private static String row(String id, String operation, String readLevel) {
		// The day of createdOn is taken from the id's second character, so t1 to t4 get rising
		// days.
		return "<row><id>" + id + "</id><presentationSubject>about " + id + "</presentationSubject><createdOn>2024-01-0" + id.charAt(1)
				+ "T00:00:00Z</createdOn><formattedCreatedBy>admin</formattedCreatedBy><taskOperation>" + operation
				+ "</taskOperation><taskReadLevelForCurrentUser>" + readLevel + "</taskReadLevelForCurrentUser></row>";
	}

	/** A query answered with the given rows; the links of each task from the map; deletions recorded. */
	private static final class Answered extends HTSQueryCommand {
		/**
		 * Task id to the XML data of that task's getInput answer; an id not in the map answers
		 * with empty data.
		 */
		final Map<String, String> inputs;
		final List<String> deleted = new ArrayList<>();

		Answered(String rows, Map<String, String> inputs) throws Exception {
			// A MESSAGE query for up to 100 tasks from offset 0; the rows are then parsed at once
			// instead of being fetched.
			super(DISP, "passport1", "CAMID(\"BI:u:admin\")", 100, 0, Notification.Type.MESSAGE);
			this.inputs = inputs;
			parseResponse(DocumentHelper.parseText(envelope("<queryResponse><taskQueryResultSet>" + rows + "</taskQueryResultSet></queryResponse>"))
					.getRootElement());
		}

		@Override
		public HTSLinksCommand createLinksCommand(String passport, String identifier) {
			// The links command answers with the canned data for its id; executeCommand returns
			// true when parsing reports more than zero items.
			return new HTSLinksCommand(uri, passport, identifier) {
				@Override
				public boolean executeCommand() throws NotificationException {
					try {
						return parseResponse(DocumentHelper.parseText(envelope("<getInputResponse><taskData><input><data>"
								+ inputs.getOrDefault(identifier, "") + "</data></input></taskData></getInputResponse>")).getRootElement()) > 0;
					} catch (Exception e) {
						// executeCommand declares only NotificationException, so parse failures
						// are rethrown unchecked.
						throw new IllegalStateException(e);
					}
				}
			};
		}

		@Override
		public HTSDeleteCommand createDeleteCommand(String passport, String identifier) {
			return new HTSDeleteCommand(uri, passport, identifier) {
				@Override
				public boolean executeCommand() {
					// Records the id and reports success, so the test can see which tasks the list
					// deleted.
					deleted.add(identifier);
					return true;
				}
			};
		}
	}

	private static String output(String report) {
		// One output link whose parentId is the report, followed by JSON additional data; t1 and
		// t3 share report r1.
		return "<linksList><link><id>o" + report + "</id><parentId>" + report + "</parentId><objectClass>output</objectClass><display>d</display>"
				+ "<format>PDF</format></link></linksList><additionalData contentType=\"application/json\">{}</additionalData>";
	}

	@Test
	void listLeavesOutReadOnesOnRequestTellsPushFromMessageAndDeletesLaterNotificationsOfAListedReport() throws Exception {
		// t2 is a push task already looked at; t1, t3 and t4 are new messages, and t3 repeats t1's
		// report r1.
		String rows = row("t1", "createNotificationManualTask", "NEW") + row("t2", "createPushNotificationTask", "LOOKED_AT")
				+ row("t3", "createNotificationManualTask", "NEW") + row("t4", "createNotificationManualTask", "NEW");
		Map<String, String> inputs = Map.of("t1", output("r1"), "t3", output("r1"), "t4", output("r2"));

		Answered all = new Answered(rows, inputs);
		Notification[] list = Notification.getNotifications(null, "passport1", false, all);
		assertEquals(Arrays.asList("t1", "t2", "t4"), Arrays.stream(list).map(Notification::getId).toList());
		// t3 is the second task about r1, so it is deleted and left out of the list.
		assertEquals(Arrays.asList("t3"), all.deleted);
		assertTrue(list[0].getUnread());
		assertEquals("MESSAGE", list[0].getType());
		assertEquals("r1", list[0].getParentId());
		assertEquals("application/json", list[0].getDataType());
		assertFalse(list[1].getUnread());
		assertEquals("PUSH", list[1].getType());
		assertEquals("admin", list[1].getSender());

		Answered unread = new Answered(rows, inputs);
		// With unread only, t2 (LOOKED_AT) drops out as well, and t3 is still deleted, so the
		// duplicate check does not depend on the read filter.
		assertEquals(Arrays.asList("t1", "t4"), Arrays.stream(Notification.getNotifications(null, "passport1", true, unread)).map(Notification::getId).toList());
		assertEquals(Arrays.asList("t3"), unread.deleted);
	}

	@Test
	void aNotificationNamedByItsIdIsWrittenWithItsMeta() throws Exception {
		// A notification created from only its id still writes a _meta object whose text contains
		// its own path.
		assertTrue(new Notification("passport1", "t9", null).toJSON().getObject("_meta").toString().contains("/notifications/t9"));
	}
}
