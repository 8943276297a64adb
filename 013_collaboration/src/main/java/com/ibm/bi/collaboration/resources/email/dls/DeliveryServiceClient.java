/*
 * Sends an email through the delivery service. The multipart request is parsed, its first part
 * read as the JSON email spec and an optional second part as image bytes. Delivery options built
 * from both are then run on a new DeliveryService bound to the stored BiBus.
 */
package com.ibm.bi.collaboration.resources.email.dls;

import com.ibm.bi.collaboration.resources.email.EmailServiceClient;
import com.ibm.bi.collaboration.utilities.UploadUtils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.DeliveryService;

import java.io.IOException;
import java.util.List;

import org.apache.wink.common.model.multipart.InMultiPart;

public class DeliveryServiceClient implements EmailServiceClient {
	private BiBus biBus;

	public DeliveryServiceClient(BiBus biBus) {
		this.biBus = biBus;
	}

	@Override
	public JsonObject sendEmail(InMultiPart emailRequest) throws Exception {
		List<Object> incomingParts = parseMultipart(emailRequest);
		
		// Part order matters: index 0 must be the JSON text, and index 1, when present, the image
		// bytes.
		String payload = (String)incomingParts.get(0);
		JsonObject emailSpec = JsonObject.parseString(payload, true);
		
		byte[] imageAttachment = null;
		if (incomingParts.size() > 1) {
			imageAttachment = (byte[])incomingParts.get(1);
		}

		return sendEmail(emailSpec, imageAttachment);
	}

	private JsonObject sendEmail(JsonObject emailRequest, byte[] imageAttachment) throws Exception {
		// A null object path and empty parameters are passed, so the delivery options alone carry
		// the email.
		String objectPath = null;
		JsonArray parameterValues = new JsonArray();
		JsonArray deliveryOptions = new DeliveryOptions(emailRequest, imageAttachment);
		return (JsonObject)getSoapBridgeService().run(objectPath, parameterValues, deliveryOptions);
	}

	List<Object> parseMultipart(InMultiPart inMultiPart) throws IOException {
		return UploadUtils.parseMultipart(inMultiPart);
	}

	DeliveryService getSoapBridgeService() {
		return new DeliveryService(biBus);
	}
}
