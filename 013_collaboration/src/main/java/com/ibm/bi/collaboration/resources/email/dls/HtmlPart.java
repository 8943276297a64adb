/*
 * Renders the share email HTML template with the given context and wraps the Base64 of its UTF-8
 * bytes as an inline text/html MIME attachment part.
 */
package com.ibm.bi.collaboration.resources.email.dls;

import com.ibm.bi.collaboration.utilities.TemplatesParser;
import com.ibm.bi.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * JSON representation of the HTML message as a DLS MemoPartMIMEAttachment
 */
class HtmlPart extends JsonObject {
	private static final long serialVersionUID = 1;
	private static final String HTML_TEMPLATE = "/com/ibm/bi/collaboration/resources/email/share.email.template.html";
	
	public HtmlPart(JsonObject templateContext) {
		TemplatesParser tp = new TemplatesParser();
		String html = tp.generateString(getTemplateName(), templateContext);
		// The dataSize set below is the length of the Base64 text, not of the HTML: for example, 3
		// bytes of HTML give 4 encoded characters.
		String encodedHtml = Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
		
		set("type", "memoPartMIMEAttachment")
			.set("contentDisposition", "inline")
			.set("data", encodedHtml)
			.set("dataSize", encodedHtml.getBytes().length)
			.set("dataType", "text/html");
	}
	
	String getTemplateName() {
		return HTML_TEMPLATE;
	}
}
