/*
 * Converts palette JSON between the shape the REST API uses and the stored generic-document shape,
 * working on copies made by JsonObjectHelper.copyFrom. toStorageJson renames fields, sets a fixed
 * type, stringizes "content" and turns the public flag into a tag. fromStorageJson reverses the
 * renames, turns the tag back into "public", parses "content" and replaces the owner array with an
 * isMine flag checked against the injected Identity.
 */
package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.content.appres.JsonObjectHelper;
import com.ibm.bi.content.appres.home.Identity;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * A storage adapter between the JSON the rest-api accepts
 * and the JSON Palette uses to store itself in the DB.
 *
 */
public class PaletteStorageAdapter {

	private final Identity identity;
	private final DocTypeInfo docTypeInfo;
	@Inject public PaletteStorageAdapter(
		Identity identity,
		DocTypeInfo docTypeInfo) {
		super();
		this.identity = identity;
		this.docTypeInfo = docTypeInfo;
	}
	
	public JsonObject toStorageJson(JsonObject restJson) {
		JsonObjectHelper jsonHelper = JsonObjectHelper.copyFrom(restJson);
		// rename 'defaultName' to 'defaultScreenTip'
		// rename 'name' to 'screenTip'
		jsonHelper.renameProperty("defaultName", "defaultScreenTip");
		jsonHelper.renameProperty("name", "screenTip");
		String docid = jsonHelper.getJson().getString("id");
		if (docid != null) { jsonHelper.getJson().put("defaultName", docid); }
		// For example, {"id":"p1","name":"Blue"} becomes
		// {"screenTip":"Blue","defaultName":"p1","documentID":"p1",...}.
		jsonHelper.renameProperty("id", "documentID");
		jsonHelper.getJson().put("type", "genericDocument");
		jsonHelper.getJson().put("documentType", docTypeInfo.getTypeName());
		jsonHelper.stringizeProperty("content");
		setTagsFromPublicProperty(jsonHelper);
		return jsonHelper.getJson();
	}
	
	public JsonObject fromStorageJson(JsonObject cmJson) {
		JsonObjectHelper jsonHelper = JsonObjectHelper.copyFrom(cmJson);
		jsonHelper.renameProperty("defaultScreenTip", "defaultName");
		jsonHelper.renameProperty("screenTip", "name");
		jsonHelper.renameProperty("documentID", "id");
		jsonHelper.renameProperty("documentType", "type");
		// fishes the __public_true__ out of the array
		// and maps to public boolean property.
		setPublicPropertyFromTags(jsonHelper);
		jsonHelper.jsonizeProperty("content");
		setIsMine(jsonHelper);
		return jsonHelper.getJson();
	}

	private void setIsMine(JsonObjectHelper jsonHelper) {
		// A missing or empty owner array yields isMine false; otherwise only the id of the first
		// owner is checked against the identity.
		JsonArray ownerJson = (JsonArray) jsonHelper.getJson().remove("owner");
		jsonHelper.getJson().put("isMine", isMine(getOwnerId(ownerJson)));
	}

	private boolean isMine(String ownerID) {
		return (StringUtils.isEmpty(ownerID) ? false : 
			identity.contains(ownerID));  
	}

	private String getOwnerId(JsonArray identities) {
		return ((identities != null && !identities.isEmpty()) ? 
			identities.getObject(0).getString("id") : null);
	}

	void setPublicPropertyFromTags(JsonObjectHelper json) {
		// The REST shape always gets a "public" property back, set to false when the tag is
		// missing.
		boolean isPublic = json.removeFromArray("tags", "__public_true__");
		json.getJson().put("public", isPublic);
	}
	
	public void setTagsFromPublicProperty(JsonObjectHelper json) {
		// Without a "public" key the tags are left exactly as they are.
		if (!json.getJson().containsKey("public")) { return; } 
		Object objPublik = json.getJson().remove("public");
		if ((boolean)objPublik) {
			addPublicTag(json.getJson());
		} else {
			json.removeFromArray("tags", "__public_true__");
		}
	}

	private void addPublicTag(JsonObject json) {
		JsonArray tags = json.getArray("tags");
		if (tags == null) {
			tags = new JsonArray();
			tags.add("__public_true__");
			json.put("tags", tags);
		} else {
			// The indexOf check keeps the tag from being added twice.
			int idx = tags.indexOf("__public_true__");
			if (idx == -1) {
				tags.add("__public_true__");
			}
		}
	}
}
