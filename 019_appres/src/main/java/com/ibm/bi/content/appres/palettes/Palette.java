package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.content.appres.JsonObjectHelper;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.wordnik.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Represents palettes in the format they are represented in the get/post/put 
 * services.
 */
public class Palette extends JsonObjectHelper {
	
	public static final String PN_DEF_NAME = "defaultName";
	public static final String PN_NAME = "name";
	public static final String PN_ID = "id";
	public static final String PN_TAGS = "tags";
	public static final String PN_CONTENT = "content";
	public static final String PN_PUBLIC = "public";
	public static final String PN_TYPE = "type";
	public static final String PN_ISMINE = "isMine";
	
	/**
	 * isValid needs both of these to be non-empty strings. Every other property is optional.
	 */
	private static final String[] REQUIRED_PROPS = new String[]{PN_ID, PN_TYPE};
	
	public static final String PUBLIC_TAG = "__public_true__";

	public Palette(JsonObject json){
		super(json);
		addRecognizedPropertyNames(PN_DEF_NAME, PN_NAME, PN_TAGS, PN_CONTENT, PN_PUBLIC, PN_ID);
	}
	
	/**
	 * @return true if the public property of this palette is set
	 */
	public boolean publicIsSet(){
		// Tests presence only, so a stored false still counts as set.
		return getJson().containsKey(PN_PUBLIC);
	}
	
	/**
	 * Public implies visible to all users.
	 */
	public boolean isPublic(){
		Boolean publik = getJson().getBoolean(Palette.PN_PUBLIC);
		// An absent public property means not public.
		return publik != null ? publik.booleanValue() : false;
	}
	
	/**
	 * The documentID, held in the id property.
	 */
	public String getID(){
		return getJson().getString(PN_ID);
	}
	
	/**
	 * @return true if the target has assigned tags, otherwise false
	 */
	public boolean tagsAreSet(){
		return getJson().containsKey(PN_TAGS);
	}
	
	public void setTags(Collection<String> tags){
		getJson().put(PN_TAGS, tags == null ? null : new JsonArray(tags));
	}

	@ApiModelProperty(dataType="[Ljava.lang.String;")
	public List<String> getTags(){
		JsonArray tags = getJson().getArray(PN_TAGS);
		return tags == null ? null : new ArrayList<String>(getJson().getArray(PN_TAGS).items(String.class));
	}
	
	/**
	 * Copies tags in the "tags" property from the otherpalette to this one,
	 * without clobbering any "tags" property value present in this.
	 * 
	 * If "other" has tags defined but this doesn't, then tags are copied to this.
	 * 
	 * Otherwise, tags in this are unchanged.
	 */
	public void copyTagsNoClobber(Palette other){
		// This tests whether the key is present, so incoming tags are kept even when they form an
		// empty array.
		if (tagsAreSet()) return; // do nothing if already set
		if (other.tagsAreSet()){
			setTags(other.getTags());
		}
	}
	
	/**
	 * Ensures that the object has a documentID set, and if it doesn't, assigns a new one.
	 * @return the documentID
	 */
	public String ensureDocumentId(){
		String documentid = getJson().getString(PN_ID);
		if (StringUtils.isEmpty(documentid)){
			// A random UUID without its four dashes, giving 32 hexadecimal characters.
			documentid = UUID.randomUUID().toString().replace("-", "");
			getJson().put(PN_ID, documentid);
		}	
		return documentid;
	}
	
	public String getDocumentId(){
		return getJson().getString(PN_ID);
	}
	
	/**
	 * If no documentID is set, set this documentID to documentID.
	 * If a documentID is already set, then the values must match, else this returns false.
	 */
	public boolean setDocumentIdNoClobber(String documentid){
		// An empty string counts as unset, the same as null.
		if (StringUtils.isEmpty(getDocumentId())){
			setDocumentId(documentid);
			return true;
		}
		// else if they're not empty, they had better match
		if (StringUtils.equals(getDocumentId(), documentid)){
			return true;
		}
		// A different ID that is already present is left unchanged.
		return false;
	}
	
	public void setDocumentId(String documentid){
		getJson().put(PN_ID, documentid);
	}
	
	public String getDefaultName(){
		return getJson().getString(PN_DEF_NAME);
	}

	public JsonObject getContent() {
		return getJson().getObject(PN_CONTENT);
	}
	
	public boolean isValid(){
		// some required props
		for (String prop : REQUIRED_PROPS){
			if (StringUtils.isEmpty(getJson().getString(prop))) return false;
		}
		return true;
	}
	
}
