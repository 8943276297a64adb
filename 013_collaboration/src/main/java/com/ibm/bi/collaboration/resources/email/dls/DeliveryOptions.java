/*
 * Builds the JSON deliveryOptions array for one email: recipient options first, then the subject
 * option, then the memo part carrying the body and attachments.
 */
package com.ibm.bi.collaboration.resources.email.dls;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

/**
 * JSON representation of DLS deliveryOptions array
 */
class DeliveryOptions extends JsonArray {
	private static final long serialVersionUID = 1;

	DeliveryOptions(JsonObject emailSpec, byte[] imageAttachment) {
		addAll(new RecipientDeliveryOptions(emailSpec));
		add(new SubjectDeliveryOption(emailSpec));
		add(new MemoPartDeliveryOption(emailSpec, imageAttachment));
	}
}
