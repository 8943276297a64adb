/*
 * Lists, reads, creates, updates and deletes generic documents in Content Manager. Single-document
 * operations find a document by a search path built from its documentID, with embedded double
 * quotes doubled. Listing finds a folder by its store ID. Most calls go through the RESTful
 * ContentManager, but fetching several documents at once batches the queries through the SOAP
 * ContentManager. Both clients are lazy, so neither is obtained until a method first needs it.
 */
package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.content.apps.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.ContentManager;

import dagger.Lazy;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores generic documents using CM. Generic documents typically live in the
 * folder of the document's type within the user's personal folder.
 */
public class CmGenericDocStore implements GenericDocStore {
	
	private final Logger LOG = LoggerFactory.getLogger(CmGenericDocStore.class);

	/** Property names to return on queries. */
	private static final JsonArray PROPS_FOR_GET = new JsonArray(
		"creationTime", "modificationTime", "version"
	);
	
	/**
	 * Properties requested when listing a folder's documents.
	 */
	private static final JsonArray PROPS_FOR_LIST = new JsonArray(
			"storeID", 
			GenericDocument.OMPN_SCREENTIP,
			GenericDocument.OMPN_DEFAULTSCREENTIP,
			GenericDocument.OMPN_DOCID,
			GenericDocument.OMPN_DOCTYPE,
			GenericDocument.OMPN_TAGS,
			GenericDocument.OMPN_CONTENT,
			GenericDocument.OMPN_OWNER
			);
	
	// a get also returns all of the properties returned by a list
	static { 
		PROPS_FOR_GET.addAll(PROPS_FOR_LIST);
	}
	
	private final Lazy<ContentManager> soapCM;
	private final Lazy<com.ibm.bi.soap.restful.ContentManager> restCM;
	
	@Inject
	public CmGenericDocStore(Lazy<ContentManager> soapCM, Lazy<com.ibm.bi.soap.restful.ContentManager> restCM){
		this.soapCM = soapCM;
		this.restCM = restCM;
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.content.appres.palettes.GenericDocStore#listGenDocs(java.lang.String)
	 */
	@Override
	public JsonArray listGenDocs(String folderStoreID) throws Exception {
		String path = String.format("storeID(\"%s\")/*", folderStoreID);
		JsonObject res = restCM.get().query(path, PROPS_FOR_LIST, null, false);
		LOG.debug("palette list response: " + res.toString());
		return res.getArray("objects");
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.content.appres.palettes.GenericDocStore#getGenDoc(java.lang.String)
	 */
	@Override
	public JsonArray getGenDoc(String docID) throws Exception {
		// The returned array holds the matching document, or is empty when no document has this
		// documentID; callers test for the empty case.
		JsonObject jo = restCM.get().query(searchPathForDocID(docID), PROPS_FOR_GET, null, true);
		return jo.getArray("objects");
	}
	
	@Override
	public JsonArray getGenDocList(List<String> documentids) throws Exception{
		ContentManager cm = soapCM.get();
		// One request is built per ID so that all lookups reach the server in a single
		// queryMultiple call.
		List queries = new ArrayList<>();
		for (String docID : documentids){
			queries.add(cm.queryRequest(searchPathForDocID(docID), PROPS_FOR_GET, null, null));
		}
		List<?> queryResults = cm.queryMultiple(queries);
		JsonArray result = new JsonArray();
		// Each result carries a queryResult array and only its first object is kept. IDs with no
		// match add nothing, so the output can be shorter than the input list.
		for (Object obj : queryResults){
			JsonObject queryResult = (JsonObject) obj;
			JsonArray resultArray = queryResult.getArray("queryResult");
			if (!resultArray.isEmpty()){
				result.add(resultArray.getObject(0));
			}
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.content.appres.palettes.GenericDocStore#deleteGenDoc(java.lang.String)
	 */
	@Override
	public void deleteGenDoc(String docID) throws Exception {
		restCM.get().delete(searchPathForDocID(docID), true, true);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.content.appres.palettes.GenericDocStore#updateGenDoc(com.ibm.bi.json.JsonObject)
	 */
	@Override
	public void updateGenDoc(JsonObject updateJson) throws Exception {
		// The caller's object is changed in place: its documentID entry is removed and replaced by
		// a searchPath naming the same document, which is how the update finds its target.
		String docid = (String) updateJson.remove(GenericDocument.OMPN_DOCID);
		updateJson.put("searchPath", searchPathForDocID(docid));
		com.ibm.bi.soap.restful.ContentManager cm = restCM.get();
		cm.update(new JsonArray(updateJson));
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.content.appres.palettes.GenericDocStore#createGenDoc(java.lang.String, com.ibm.bi.json.JsonObject)
	 */
	@Override
	public void createGenDoc(String folderStoreID, JsonObject json) throws Exception {
		com.ibm.bi.soap.restful.ContentManager cm = restCM.get();
		cm.add(PathBuilder.fromId(folderStoreID), new JsonArray(json), "fail");
	}
	
	private String searchPathForDocID(String documentID){
		// For the id a"b the path becomes //genericDocument[@documentID="a""b"].
		return String.format("//genericDocument[@documentID=\"%s\"]", quoteLiteralContent(documentID));
	}
	
	/**
	 * Doubles any double quote so the value stays within a double-quoted search path literal.
	 */
	private String quoteLiteralContent(String value){
		// A null ID stays null, and String.format then writes it as the text null inside the path.
		return value == null ? null : value.replace("\"", "\"\"");
	}
	
}
