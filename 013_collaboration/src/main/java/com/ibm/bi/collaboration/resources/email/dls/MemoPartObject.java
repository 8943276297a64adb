/*
 * Turns one attachment spec into an attachment part that refers to a stored object by name and
 * search path, with no data of its own.
 */
package com.ibm.bi.collaboration.resources.email.dls;

import com.ibm.bi.json.JsonObject;

/**
 * JSON representation of DLS MemoPartObject
 */
public class MemoPartObject extends JsonObject {
	private static final long serialVersionUID = 1;

	MemoPartObject(JsonObject spec) {
		set("type", "memoPartObject")
			.set("contentDisposition", "attachment")
			.set("name", spec.getString("name"))
			.set("searchPath", spec.getString("searchPath"));
	}
}
