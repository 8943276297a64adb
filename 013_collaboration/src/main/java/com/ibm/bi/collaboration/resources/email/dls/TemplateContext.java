/*
 * Maps request fields to the names the email templates read. The message fills both the text and
 * HTML slots. Optional image, link and subtitle objects add their fields, with include flags for
 * image and link. Asset type and title are copied as they are.
 */
package com.ibm.bi.collaboration.resources.email.dls;

import com.ibm.bi.json.JsonObject;

/**
 * Context used when evaluating the email templates. Allows mapping between
 * properties used on the incoming request and template properties
 */
class TemplateContext extends JsonObject {
	private static final long serialVersionUID = 1;

	TemplateContext(JsonObject emailSpec) {
		String message = emailSpec.getString("message");
		if (message == null) {
			message = "";
		}
		set("TEXT_MESSAGE", message).set("HTML_MESSAGE", message);

		JsonObject assetImage = emailSpec.getObject("asset_image");
		// INCLUDE_IMAGE and INCLUDE_LINK are set only when the matching object exists; otherwise
		// they stay absent rather than false.
		if (assetImage != null) {
			set("INCLUDE_IMAGE", true).set("IMAGE_DESCRIPTION", assetImage.getString("description"));
		}

		JsonObject assetLink = emailSpec.getObject("asset_link");
		if (assetLink != null) {
			set("INCLUDE_LINK", true)
				.set("LINK_URL", assetLink.getString("url"))
				.set("LINK_TITLE", assetLink.getString("title"));
		}

		set("ASSET_TYPE", emailSpec.getString("assetType"));
		set("ASSET_TITLE", emailSpec.getString("assetTitle"));

		JsonObject assetSubTitleObj = emailSpec.getObject("assetSubTitleObj");
		if (assetSubTitleObj != null) {
			set("ASSET_SUBTYPE", assetSubTitleObj.getString("type"))
				.set("ASSET_SUBNAME", assetSubTitleObj.getString("name"));
		}
	}
}
