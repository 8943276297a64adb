/*
 * Builds the subject delivery option from the spec's subject string; a missing subject is sent as
 * an empty string rather than omitted.
 */
package com.ibm.bi.collaboration.resources.email.dls;

import com.ibm.bi.json.JsonObject;

/**
 * JSON representation of DLS SubjectDeliveryOption
 */
class SubjectDeliveryOption extends JsonObject {
	private static final long serialVersionUID = 1;

	SubjectDeliveryOption(JsonObject emailSpec) {
		String value = emailSpec.getString("subject");
		if (value == null) {
			value = "";
		}

		set("type", "deliveryOptionString")
			.set("name", "subject")
			.set("value", value);
	}
}
