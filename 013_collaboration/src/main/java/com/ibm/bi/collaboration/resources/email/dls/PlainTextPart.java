/*
 * Renders the share email text template with the given context and stores the result unencoded as
 * an inline string memo part.
 */
package com.ibm.bi.collaboration.resources.email.dls;

import com.ibm.bi.collaboration.utilities.TemplatesParser;
import com.ibm.bi.json.JsonObject;

/**
 * JSON representation of the plain text message as a DLS MemoPartString
 */
class PlainTextPart extends JsonObject {
	private static final long serialVersionUID = 1;
	private static final String PLAIN_TEXT_TEMPLATE = "/com/ibm/bi/collaboration/resources/email/share.email.template.txt";
	
	public PlainTextPart(JsonObject templateContext) {
		TemplatesParser tp = new TemplatesParser();
		String text = tp.generateString(getTemplateName(), templateContext);
		
		set("type", "memoPartString")
			.set("contentDisposition", "inline")
			.set("text", text);
	}
	
	/**
	 * The constructor calls this to choose the template, so an override changes which file is
	 * rendered.
	 */
	String getTemplateName() {
		return PLAIN_TEXT_TEMPLATE;
	}
}
