package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.norbevia.content.core.exceptions.ContentException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;

import dagger.Lazy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.inject.Inject;
import javax.ws.rs.core.MediaType;

/**
 * Generic document search results provider for CA.
 */
public class CaRestGenDocSearcher implements GenericDocSearcher {

	/**
	 * Resolved on the first call to get(), so building this searcher does not create a REST
	 * client.
	 */
	private final Lazy<RESTClient> restClient;
	private final DocTypeInfo docTypeInfo;
	
	@Inject
	public CaRestGenDocSearcher(Lazy<RESTClient> restClient, DocTypeInfo docTypeInfo){
		this.restClient = restClient;
		this.docTypeInfo = docTypeInfo;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.content.appres.palettes.GenericDocSearcher#listPublic()
	 */
	@Override
	public JsonArray listPublic() throws Exception{
		// The search is capped at 2000 hits, so public documents beyond that are not listed.
		JsonObject srchResponse = restClient.get().getResource(makePublicQuery(docTypeInfo.getTypeName()), MediaType.APPLICATION_JSON);
		return srchResponse.getArray("results");
	}
	
	
	/* (non-Javadoc)
	 * @see com.ibm.bi.content.appres.palettes.GenericDocSearcher#findReferencesTo(java.lang.String)
	 */
	@Override
	public JsonArray findReferencesTo(String documentID) throws Exception{
		JsonObject srchResponse = restClient.get().getResource(makeReferencesQuery(documentID), MediaType.APPLICATION_JSON);
		return srchResponse.getArray("results");
	}
	
	
	/**
	 * Returns the string URL-encoded as UTF-8, wrapping the checked exception (which should
	 * never happen - Java spec requires UTF-8 support) in a ContentException.
	 */
	private String urlEncodeQuietly(String input){
		try {
			// Each parameter value is encoded on its own, so the commas in the field list and the
			// "|" in filters are sent as %2C and %7C rather than as URL syntax.
			return URLEncoder.encode(input, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ContentException("unexpected exception", e);
		}
	}
	
	/**
	 * Returns query to find public generic documents of the specified document type.
	 */
	private String makePublicQuery(String docType){
		// All three filters apply at once: a hit must be a genericDocument, carry the public tag
		// and have exactly this documentType.
		return "/bi/v1/search/cm?fields=" + urlEncodeQuietly("type,id,defaultName,documentID,documentType,tags") + "&results=2000" 
				+ "&filter=" + urlEncodeQuietly("type|genericDocument") + "&filter=" + urlEncodeQuietly("tags|__public_true__")
				+ "&filter=" + urlEncodeQuietly("documentType|" + docType);
	}
	
	/** 
	 * Returns query for objects that reference the specified document.
	 */
	private String makeReferencesQuery(String documentID){
		return "/bi/v1/search/cm?fields=" + urlEncodeQuietly("type,id,searchPath,defaultName") + "&results=100"
				+ "&filter=" + urlEncodeQuietly("references|" + documentID);
	}

}
