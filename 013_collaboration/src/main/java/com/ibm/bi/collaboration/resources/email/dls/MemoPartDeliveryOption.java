/*
 * Builds the memoPart delivery option that holds the email body. Its value is a mixed composite
 * whose first part is an alternative composite of plain text then HTML, both rendered from one
 * TemplateContext. The screenshot part follows when image bytes are given. After it comes one part
 * per entry in the spec's attachments array.
 */
package com.ibm.bi.collaboration.resources.email.dls;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * JSON representation of DLS MemoPartDeliveryOption
 */
class MemoPartDeliveryOption extends JsonObject {
	private static final long serialVersionUID = 1;

	public MemoPartDeliveryOption(JsonObject emailSpec, byte[] imageAttachment) {
		set("type", "deliveryOptionMemoPart")
			.set("name", "memoPart")
			.set("value", buildMemoPartValue(emailSpec, imageAttachment));
	}

	private MemoPartComposite buildMemoPartValue(JsonObject emailSpec, byte[] imageAttachment) {
		JsonArray parts = new JsonArray();

		parts.add(buildMessageParts(emailSpec));
		if (imageAttachment != null) {
			parts.add(new ImageAttachmentPart(emailSpec, imageAttachment));
		}
		// An attachments key whose array is null or empty adds nothing, because buildAttachments
		// then returns an empty array.
		if (emailSpec.containsKey("attachments")) {
			parts.addAll(buildAttachments(emailSpec));
		}

		return new MemoPartComposite("inline", "mixed", parts);
	}

	private MemoPartComposite buildMessageParts(JsonObject emailSpec) {
		JsonObject templateContext = new TemplateContext(emailSpec);
		JsonArray alternativeParts = new JsonArray();

		alternativeParts.add(new PlainTextPart(templateContext));
		alternativeParts.add(new HtmlPart(templateContext));

		return new MemoPartComposite("inline", "alternative", alternativeParts);
	}

	private JsonArray buildAttachments(JsonObject emailSpec) {
		JsonArray attachmentParts = new JsonArray();

		JsonArray attachmentSpecs = emailSpec.getArray("attachments");
		if (attachmentSpecs == null || attachmentSpecs.isEmpty()) {
			return attachmentParts;
		}

		for (Object item : attachmentSpecs) {
			// Each entry must be a JSON object; anything else fails this cast.
			JsonObject spec = (JsonObject)item;
			attachmentParts.add(buildAttachmentPart(spec));
		}

		return attachmentParts;
	}

	/**
	 * Only memoPartObject is accepted. Any other or missing type ends the whole request with 400
	 * Bad Request naming the type, e.g. unsupported attachment type: null.
	 */
	private JsonObject buildAttachmentPart(JsonObject spec) {
		String type = spec.getString("type");
		if ("memoPartObject".equals(type)) {
			return new MemoPartObject(spec);
		}

		throw new WebApplicationException(Response
				.status(Response.Status.BAD_REQUEST)
				.entity("unsupported attachment type: " + type)
				.build());
	}
}
