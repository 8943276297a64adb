/*
 * Wraps screenshot bytes as a Base64 PNG attachment part with a fixed content ID, naming it from
 * the spec's asset image filename.
 */
package com.ibm.bi.collaboration.resources.email.dls;

import com.ibm.bi.json.JsonObject;

import java.util.Base64;

/**
 * JSON representation of DLS MemoPartMIMEAttachment
 */
class ImageAttachmentPart extends JsonObject {
	private static final long serialVersionUID = 1;
	private static final String ATTACHMENT_CONTENT_ID = "attachment_1";
	private static final String DEFAULT_FILENAME = "screenshot.png";

	public ImageAttachmentPart(JsonObject emailSpec, byte[] imageAttachment) {
		String data = Base64.getEncoder().encodeToString(imageAttachment);

		set("type", "memoPartMIMEAttachment")
			.set("name", getFilename(emailSpec))
			.set("contentID", ATTACHMENT_CONTENT_ID)
			.set("contentDisposition", "attachment")
			.set("dataType", "image/png")
			.set("data", data);
	}

	/**
	 * Takes asset_image.filename and falls back to screenshot.png when it is absent or empty.
	 * Appends .png when missing, and swaps double quotes for single quotes, so my "chart" becomes
	 * my 'chart'.png. The suffix check is case-sensitive, so report.PNG becomes report.PNG.png.
	 */
	private String getFilename(JsonObject emailSpec) {
		String filename = null;

		JsonObject assetImage = emailSpec.getObject("asset_image");
		if (assetImage != null) {
			filename = assetImage.getString("filename");
		}

		if (filename == null || filename.isEmpty()) {
			filename = DEFAULT_FILENAME;
		} else {
			if (!filename.endsWith(".png")) {
				filename += ".png";
			}
		}

		filename = filename.replace('\"', '\'');
		return filename;
	}
}
