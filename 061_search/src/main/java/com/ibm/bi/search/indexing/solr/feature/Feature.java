/*
 * Holds one feature record with its identifying references, descriptive text and timestamps, and
 * turns it into a JSON object. Callers fill it through setters. getId derives a composite id by
 * hashing five of the fields. toJsonObject writes every field, throwing a SearchException for
 * required values left null and leaving out optional values that are null or, for the two lists,
 * empty. The list getters create and store an empty list on first read, so those two fields are
 * never null once read, including after serialization. Both timestamps start at the time the
 * object is built and can be overwritten.
 */
package com.ibm.bi.search.indexing.solr.feature;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.common.SearchMessageKeys;
import com.ibm.smarts.schema.FeatureType;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Feature {
	
	private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	// this is the substring unique identifier, for example; "city", "country", "wwh_h_channel", "wwh_h_channelb", ...
	private String featureKey;

	// this is the lower case of above, for example; "city", "country", "wwh_h_channel", ...
	private String featureKeyLC;

	// In case of hierarchy, all tokens on specific level, for example
	// wwh_h_channel has tokens ["wwh_h_channel"]
	// wwh_h_channelb has tokens ["wwh_h_channel", "wwh_h_channelb"]
	private String featureKeyTokenized;
	/**
	 * Lemma form of the feature key; optional, left out of the JSON when null.
	 */
	private String featureKeyLemma;

	// other terms from ontology feature tagging, if available
	private List<String> featureSynonyms;

	// concepts that can be searched by name property of this feature
	private List<String> searchableConcepts;

	/**
	 * Epoch milliseconds taken when the object is constructed; the setter can replace it, for
	 * example with a stored value.
	 */
	private long creationDate = new Date().getTime();

	private long lastModifiedDate = new Date().getTime();

	// type of this feature
	private FeatureType featureType;

	// extra data we want it to carry, for example; mapping, intentPhrase, ...
	private String featureTextInfo;
	// column info of a schema json path, for example;
	// {"a_unique_ref":"u1","a_datatype":"STRING","a_parent_ref":"hier1",
	// "a_name":"Product Line", "a_selection":"single"}
	private String columnInfo;

	// uniquely identify a column in the featureExpression
	private String columnInfoRef;

	// uniquely identifies expression.
	private String idForExpression;

	//datasetRef this a assetReferencePart in the search module json path, for example; http://server.example/Customer_data.csv
	// Optional.
	private String datasetRef;
	
	// this is SearchModuleRef, for example; "$sm:salesAppHier123ForSingaporeMarket"
	private String smartsModuleRef;
	
	// this is SearchModulePartRef, for example; "$smp:smartsTest001:qf:schema001"
	private String smartsModulePartRef;

	// this is assetRef, for example; "$asset:Product_Lines"
	private String assetRef;

	/**
	 * Optional in the JSON, unlike tenantID, which is required.
	 */
	private String userID;
	
	/**
	 * tenant Id
	 */
	private String tenantID;

	/**
	  * creates composite id for a Feature 
	  */
	public String getId() {
		// Hashes featureKey, smartsModuleRef, tenantID, the feature type name and datasetRef in
		// that order. Because null or empty values are skipped without a placeholder, the id has
		// between zero and five parts, and an unset feature type contributes nothing.
		return convertToHexStrings(getFeatureKey(), getSmartsModuleRef(), getTenantID(), getFeatureType(), getDatasetRef());
	}

	/**
	 * Each non-empty field adds the hex of its String hashCode, joined by a pipe. For example,
	 * featureKey "city" and tenantID "t1" with the other three unset give 2e996b|e3d.
	 * Integer.toHexString treats the hash as unsigned, so a negative hash gives eight hex digits.
	 * With every field empty the result is an empty string, not null.
	 */
	private static String convertToHexStrings(String... theFields) {

		StringBuilder theFeatureIDBuilder = new StringBuilder();

		// append hash code values of those field which are present to the feature key
		for (String aField : theFields) {

			if (StringUtils.isNotEmpty(aField)) {
				appendHashCodeAndPipeIfNeeded(theFeatureIDBuilder, aField);
			}
		}

		return theFeatureIDBuilder.toString();
	}

	private static void appendHashCodeAndPipeIfNeeded(StringBuilder theFeatureIDBuilder, String aField) {

		// append pipe symbol if necessary as a delimiter
		if (theFeatureIDBuilder.length() > 0) {
			// The pipe goes only between parts, never before the first one.
			theFeatureIDBuilder.append("|");
		}
		theFeatureIDBuilder.append(Integer.toHexString(aField.hashCode()));
	}

	public String getFeatureKey() {
		return this.featureKey;
	}

	public void setFeatureKey(final String aFeatureKey) {
		this.featureKey = aFeatureKey;
	}

	public String getFeatureKeyLC() {
		return this.featureKeyLC;
	}

	public void setFeatureKeyLC(final String theFeatureKeyLC) {
		this.featureKeyLC = theFeatureKeyLC;
	}

	public String getFeatureKeyTokenized() {
		return this.featureKeyTokenized;
	}

	public void setFeatureKeyTokenized(final String theFeatureKeyTokenized) {
		this.featureKeyTokenized = theFeatureKeyTokenized;
	}

	public String getFeatureKeyLemma() {
		return this.featureKeyLemma;
	}

	public void setFeatureKeyLemma(final String aFeatureKeyLemma) {
		this.featureKeyLemma = aFeatureKeyLemma;
	}

	/**
	 * Lazily creates and stores an empty list, so callers can add synonyms to the returned list
	 * directly and toJsonObject later reads that same list.
	 */
	public List<String> getFeatureSynonym() {
		if (this.featureSynonyms == null) {
			this.featureSynonyms = new ArrayList<String>();
		}
		return this.featureSynonyms;
	}

	public void setFeatureSynonyms(final List<String> theFeatureSynonyms) {
		this.featureSynonyms = theFeatureSynonyms;
	}

	/**
	 * Same lazy creation as getFeatureSynonym.
	 */
	public List<String> getSearchableConcepts() {
		if (this.searchableConcepts == null) {
			this.searchableConcepts = new ArrayList<String>();
		}
		return this.searchableConcepts;
	}

	public void setSearchableConcepts(final List<String> theSearchableConcepts) {
		this.searchableConcepts = theSearchableConcepts;
	}

	public long getCreationDate() {
		return this.creationDate;
	}

	public void setCreationDate(final long theCreationDate) {
		this.creationDate = theCreationDate;
	}

	public long getLastModifiedDate() {
		return this.lastModifiedDate;
	}

	public void setLastModifiedDate(final long theLastModifiedDate) {
		this.lastModifiedDate = theLastModifiedDate;
	}

	public String getUserID() {
		return this.userID;
	}

	public void setUserID(final String theUserID) {
		this.userID = theUserID;
	}

	public String getFeatureType() {
		// Returns the enum constant name, or an empty string when unset; getId then skips it, and
		// toJsonObject writes the empty string because it is not null.
		if (this.featureType != null) {
			return this.featureType.name();
		}
		else {
			return "";
		}
	}

	public void setFeatureType(final FeatureType theFeatureType) {
		this.featureType = theFeatureType;
	}

	public String getFeatureTextInfo() {
		return this.featureTextInfo;
	}

	public void setFeatureTextInfo(final String theFeatureTextInfo) {
		this.featureTextInfo = theFeatureTextInfo;
	}

	public String getColumnInfo() {
		return this.columnInfo;
	}

	public void setColumnInfo(final String theColumnInfo) {
		this.columnInfo = theColumnInfo;
	}

	public String getColumnInfoRef() {
		return this.columnInfoRef;
	}

	public void setColumnInfoRef(final String theColumnInfoRef) {
		this.columnInfoRef = theColumnInfoRef;
	}

	public String getIdForExpression() {
		return idForExpression;
	}

	public void setIdForExpression(String theIdForExpression) {
		this.idForExpression = theIdForExpression;
	}

	public String getDatasetRef() {
		return datasetRef;
	}

	public void setDatasetRef(String theDatasetRef) {
		this.datasetRef = theDatasetRef;
	}
	
	public String getSmartsModuleRef() {
		return this.smartsModuleRef;
	}
	
	public String getSmartsModulePartRef() {
		return this.smartsModulePartRef;
	}

	public void setSmartsModuleRef(final String theSMRef) {
		this.smartsModuleRef = theSMRef;
	}
	
	public void setSmartsModulePartRef(final String theSmrtPartRef) {
		this.smartsModulePartRef = theSmrtPartRef;
	}

	public String getAssetRef() {
		return this.assetRef;
	}

	public void setAssetRef(final String theAssetRef) {
		this.assetRef = theAssetRef;
	}

	public String getTenantID() {
		return this.tenantID;
	}

	public void setTenantID(final String theTenantID) {
		this.tenantID = theTenantID;
	}

	public JsonObject toJsonObject() {
		JsonObject theFeatureJO = new JsonObject();
		
		// Required fields throw on null, so serialization stops at the first missing one in this
		// order and no partial object is returned. The id, both timestamps and featureType can
		// never be null here.
		addRequiredJsonField(theFeatureJO, "id", this.getId());
		addRequiredJsonField(theFeatureJO, "featureKey", this.getFeatureKey());
		addRequiredJsonField(theFeatureJO, "featureKeyLC", this.getFeatureKeyLC());
		addOptionalJsonField(theFeatureJO, "featureKeyTokenized", this.getFeatureKeyTokenized());
		addOptionalJsonField(theFeatureJO, "featureKeyLemma", this.getFeatureKeyLemma());
		// Lists are written only when non-empty; calling the getters here also creates the empty
		// lists as a side effect.
		addOptionalJsonFieldList(theFeatureJO, "featureSynonyms", this.getFeatureSynonym());
		addOptionalJsonFieldList(theFeatureJO, "searchableConcepts", this.getSearchableConcepts());
		addRequiredJsonField(theFeatureJO, "creationDate", this.getCreationDate());
		addRequiredJsonField(theFeatureJO, "lastModifiedDate", this.getLastModifiedDate());
		addRequiredJsonField(theFeatureJO, "featureType", this.getFeatureType());
		addOptionalJsonField(theFeatureJO, "featureTextInfo", this.getFeatureTextInfo());
		addOptionalJsonField(theFeatureJO, "columnInfo", this.getColumnInfo());
		addOptionalJsonField(theFeatureJO, "columnInfoRef", this.getColumnInfoRef());
		addOptionalJsonField(theFeatureJO, "idForExpression", this.getIdForExpression());
		addOptionalJsonField(theFeatureJO, "datasetRef", this.getDatasetRef());
		// The three reference fields and tenantID must all be set before serializing.
		addRequiredJsonField(theFeatureJO, "smartsModuleRef", this.getSmartsModuleRef());
		addRequiredJsonField(theFeatureJO, "smartsModulePartRef", this.getSmartsModulePartRef());
		addRequiredJsonField(theFeatureJO, "assetRef", this.getAssetRef());
		addOptionalJsonField(theFeatureJO, "userID", this.getUserID());
		addRequiredJsonField(theFeatureJO, "tenantID", this.getTenantID());
		
		return theFeatureJO;
	}

	private static void addRequiredJsonField(final JsonObject aFeatureJO, final String aFieldName, final Object aFieldValue) {
		// Logs the missing field name before throwing, so the log shows which field was not set.
		if (aFieldValue == null) {
			LOG.error("Feature extraction was incorrect, required field: {} was not set.", aFieldName);
			throw new SearchException(SearchMessageKeys.FIELD_NULL, aFieldName);
		}
		aFeatureJO.put(aFieldName, aFieldValue);
	}

	private static void addOptionalJsonField(final JsonObject aFeatureJO, final String aFieldName, final Object aFieldValue) {
		if (aFieldValue != null) {
			aFeatureJO.put(aFieldName, aFieldValue);
		}
	}

	private static void addOptionalJsonFieldList(final JsonObject aFeatureJO, final String aFieldName, final List<String> aFieldValue) {
		// An empty list is treated like null and left out.
		if (CollectionUtils.isNotEmpty(aFieldValue)) {
			aFeatureJO.put(aFieldName, aFieldValue);
		}
	}
}
