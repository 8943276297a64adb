package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.json.JsonArray;

/**
 * Exception raised when deleting a palette fails
 * because other objects hold references to the palette.
 *
 */
public class ReferencesPreventDeleteException extends Exception {
	/**
	 * Sent to the client unchanged as the "referers" field of the 409 body.
	 */
	private final JsonArray referers;

	
	public ReferencesPreventDeleteException(JsonArray referers) {
		this.referers = referers;
	}


	public JsonArray getReferers() {
		return referers;
	}
	
}
