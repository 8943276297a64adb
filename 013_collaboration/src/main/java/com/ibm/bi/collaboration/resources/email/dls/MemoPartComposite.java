/*
 * Groups child memo parts under one composite object whose content type, such as mixed or
 * alternative, tells how the parts relate.
 */
package com.ibm.bi.collaboration.resources.email.dls;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

/**
 * JSON representation of DLS MemoPartComposite
 */
public class MemoPartComposite extends JsonObject {
	private static final long serialVersionUID = 1;

	MemoPartComposite(String contentDisposition, String contentType, JsonArray parts) {
		set("type", "memoPartComposite")
			.set("contentDisposition", contentDisposition)
			.set("contentType", contentType)
			.set("parts", parts);
	}
}
