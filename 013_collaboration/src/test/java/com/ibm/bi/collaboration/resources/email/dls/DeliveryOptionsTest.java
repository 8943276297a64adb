/*
 * Checks how DeliveryOptions turns a parsed e-mail spec and image bytes into a JSON array of
 * options, and which specs it rejects. spec parses JSON text with the second flag set to true.
 * name joins an option's name and type so that one assertion checks both. The first test checks
 * the order and shape of the options, and the second checks that each bad spec ends in a 400
 * WebApplicationException.
 */
package com.ibm.bi.collaboration.resources.email.dls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import javax.ws.rs.WebApplicationException;

import org.junit.jupiter.api.Test;

/** The delivery options of an e-mail: recipients, subject, and the memo with its message, image and attachments. */
class DeliveryOptionsTest {

	private static JsonObject spec(String json) throws Exception {
		return JsonObject.parseString(json, true);
	}

	@Test
	void recipientsComeFirstByKindThenTheSubjectThenTheMemo() throws Exception {
		// The spec lists ccAddress before to and has an empty bcc list. The assertions show that
		// to comes out first and that the empty bcc adds no option, which leaves four options.
		JsonArray options = new DeliveryOptions(spec("{\"recipients\":{\"ccAddress\":[\"b@x\"],\"to\":[\"CAMID(\\\"x\\\")\"],\"bcc\":[]},"
				+ "\"message\":\"hi\",\"attachments\":[{\"type\":\"memoPartObject\",\"name\":\"R\",\"searchPath\":\"storeID(\\\"r\\\")\"}]}"),
				new byte[] { 1, 2 });
		assertEquals("to deliveryOptionSearchPathMultipleObjectArray", name(options, 0));
		assertEquals("ccAddress deliveryOptionAddressSMTPArray", name(options, 1));
		assertEquals("subject deliveryOptionString", name(options, 2));
		// A spec without a subject still gets a subject option, with an empty string as its value.
		assertEquals("", options.getObject(2).getString("value"));
		// The fourth option holds the memo parts in this order: a part with content type
		// alternative, the image from the bytes named screenshot.png, then the attachment.
		JsonArray parts = options.getObject(3).getObject("value").getArray("parts");
		assertEquals("alternative", parts.getObject(0).getString("contentType"));
		assertEquals("screenshot.png", parts.getObject(1).getString("name"));
		assertEquals("memoPartObject", parts.getObject(2).getString("type"));
		assertEquals(4, options.size());
	}

	@Test
	void anEmailNeedsARecipientAndKnownAttachments() throws Exception {
		// The three cases are no recipients at all, recipients only under the unknown kind "other"
		// with to empty, and an attachment of type url. Each must give 400 with null image bytes.
		for (String json : new String[] { "{}", "{\"recipients\":{\"to\":[],\"other\":[\"a\"]}}",
				"{\"recipients\":{\"to\":[\"a\"]},\"attachments\":[{\"type\":\"url\"}]}" }) {
			// The spec text is passed as the assertion message, so a failure names its case.
			assertEquals(400, assertThrows(WebApplicationException.class, () -> new DeliveryOptions(spec(json), null)).getResponse().getStatus(), json);
		}
	}

	private static String name(JsonArray options, int i) {
		return options.getObject(i).getString("name") + " " + options.getObject(i).getString("type");
	}
}
