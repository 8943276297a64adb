package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.json.JsonArray;

/**
 * Provides search results for generic documents.
 */
public interface GenericDocSearcher {

	/**
	 * List public palettes.
	 */
	public abstract JsonArray listPublic() throws Exception;

	/**
	 * Finds objects that reference the specified palette ID.
	 */	
	public abstract JsonArray findReferencesTo(String documentID)
			throws Exception;

}
