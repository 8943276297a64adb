/*
 * Turns the spec's recipients object into recipient delivery options. The to, cc and bcc lists
 * become search-path object arrays, and toAddress, ccAddress and bccAddress become SMTP address
 * arrays. The recipients are validated first and kept in a field that addOptions then reads, so
 * validation must run before either addOptions call. Options come out in that fixed order,
 * skipping absent or empty lists.
 */
package com.ibm.bi.collaboration.resources.email.dls;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.ArrayUtils;

/**
 * JSON representation of DLS recipient deliveryOptions array
 * (search path object arrays and SMTP address arrays)
 */
class RecipientDeliveryOptions extends JsonArray {
	private static final long serialVersionUID = 1;
	private static final String OBJECT_ARRAY_TYPE = "deliveryOptionSearchPathMultipleObjectArray";
	private static final String SMTP_ARRAY_TYPE = "deliveryOptionAddressSMTPArray";
	private static final String[] OBJECT_ARRAY_OPTIONS = {"to", "cc", "bcc"};
	private static final String[] SMTP_ARRAY_OPTIONS = {"toAddress", "ccAddress", "bccAddress"};
	private static final String[] COMBINED_OPTIONS = (String[])ArrayUtils.addAll(OBJECT_ARRAY_OPTIONS, SMTP_ARRAY_OPTIONS);
	
	JsonObject incomingRecipients;

	RecipientDeliveryOptions(JsonObject emailSpec) {
		incomingRecipients = validate(emailSpec.getObject("recipients"));

		addOptions(OBJECT_ARRAY_TYPE, OBJECT_ARRAY_OPTIONS);
		addOptions(SMTP_ARRAY_TYPE, SMTP_ARRAY_OPTIONS);
	}

	/**
	 * Rejects with 400 missing recipients when the object is null or empty, or when none of the
	 * six lists is non-empty. For example, {"cc": []} fails while {"bccAddress": ["a@b"]} passes.
	 */
	private JsonObject validate(JsonObject recipients) {
		if (recipients == null || recipients.isEmpty()) {
			 throw new WebApplicationException(Response
					.status(Response.Status.BAD_REQUEST)
					.entity("missing recipients")
					.build());
		}

		boolean foundRecipients = false;
		// Stops at the first non-empty list, since one is enough.
		for (String option : COMBINED_OPTIONS) {
			JsonArray optionValues = recipients.getArray(option);
			if (optionValues != null && !optionValues.isEmpty()) {
				foundRecipients = true;
				break;
			}
		}

		if (!foundRecipients) {
			 throw new WebApplicationException(Response
					.status(Response.Status.BAD_REQUEST)
					.entity("missing recipients")
					.build());
		}

		return recipients;
	}

	private void addOptions(String optionType, String[] optionNames) {
		for (String optionName : optionNames) {
			JsonArray optionValue = incomingRecipients.getArray(optionName);
			if (optionValue != null && !optionValue.isEmpty()) {
				add(new Recipient(optionType, optionName, optionValue));
			}
		}
	}

	/**
	 * JSON representation of a recipient deliveryOption
	 */
	class Recipient extends JsonObject {
		private static final long serialVersionUID = 1;

		/**
		 * Each option holds the incoming array unchanged as its value.
		 */
		Recipient (String type, String name, JsonArray value) {
			set("type", type).set("name", name).set("value", value);
		}
	}
}
