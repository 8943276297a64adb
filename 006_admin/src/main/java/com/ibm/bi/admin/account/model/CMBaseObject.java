/*
 * Common model for content store objects, mirroring the fields of the query API's JSON into
 * getters and setters that the export, import, printer, role and security object models inherit.
 * Apart from storage, holdDefaultValueInCM takes a JSON text and adds the hidden, disabled and
 * hasChildren flags from this object wherever those keys are missing, so the returned text always
 * carries all three. Parse errors are rethrown as AdminException.
 */
package com.ibm.bi.admin.account.model;

import com.ibm.bi.admin.commons.exception.AdminException;

import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * 
 * This class represents the detail Json entity from Special List__<Id>/query
 * API
 * 
 * Example {"tenantID": "<tenant-id>",
 * "owner":null, "creationTime": null, "modificationTime": null, "type":
 * "reportView", "id": "<store-id>", "position": "5",
 * "defaultName": "Conversations", "searchPath":
 * "/content/folder[@name='Home']/reportView[@name='Conversations']",
 * "objectClass": "reportView", "defaultDescription": "", "defaultScreenTip": ""
 * }
 * 
 */

public class CMBaseObject {
    private String id;
    private String defaultName;
    private String defaultDescription;
    private String searchPath;
    private String objectClass;
    // todo find out if this is the right data type
    private String defaultScreenTip;
    private String tenantID;
    /**
     * The owner is held as a JSON array, while ownerString keeps a separate text form; neither
     * setter updates the other.
     */
    private JSONArray owner;
    private String creationTime;
    private String modificationTime;
    private String ownerString;
    private JSONArray ancestors;
    private List<CMPolicy> policies;
    private String type;
    /**
     * Null until set, so callers must check for null before iterating.
     */
    private List<String> permissions = null;
    /**
     * These primitive flags default to false, which is what holdDefaultValueInCM writes for a
     * missing key when no setter has run.
     */
    private boolean hasChildren;
    private boolean disabled;
    private boolean hidden;
    // this is for metadata raw response
    private JSONObject _meta;
    private String position;

    public String getPosition() {
        return position;
    }

    public void setPosition(String aPos) {
        position = aPos;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public String getSearchPath() {
        return searchPath;
    }

    public void setSearchPath(String searchPath) {
        this.searchPath = searchPath;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    public String getDefaultScreenTip() {
        return defaultScreenTip;
    }

    public void setDefaultScreenTip(String defaultScreenTip) {
        this.defaultScreenTip = defaultScreenTip;
    }

    public String getId() {
        return id;
    }

    public void setId(String storeID) {
        this.id = storeID;
    }

    public String getTenantID() {
        return tenantID;
    }

    public void setTenantID(String tenantID) {
        this.tenantID = tenantID;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    public String getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(String modificationTime) {
        this.modificationTime = modificationTime;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public JSONArray getOwner() {
        return owner;
    }

    public void setOwner(JSONArray owner) {
        this.owner = owner;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDefaultDescription() {
        return defaultDescription;
    }

    public void setDefaultDescription(String defaultDescription) {
        this.defaultDescription = defaultDescription;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public List<CMPolicy> getPolicies() {
        return policies;
    }

    public void setPolicies(List<CMPolicy> policies) {
        this.policies = policies;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getOwnerString() {
        return ownerString;
    }

    public void setOwnerString(String owerString) {
        this.ownerString = owerString;
    }

    public JSONArray getAncestors() {
        return ancestors;
    }

    public void setAncestors(JSONArray ancestors) {
        this.ancestors = ancestors;
    }

    public JSONObject get_meta() {
        return _meta;
    }

    public void set_meta(JSONObject _meta) {
        this._meta = _meta;
    }

    /**
     * Parses the text, adds each of the three flags only when its key is absent, and returns the
     * text again; a key already present keeps its value even when it differs from this object.
     * Example: input {"hidden":true} on a fresh object returns hidden true, disabled false and
     * hasChildren false.
     */
    public String holdDefaultValueInCM(String json) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            if (!jsonObject.containsKey("hidden")) {
                jsonObject.put("hidden", isHidden());
            }
            if (!jsonObject.containsKey("disabled")) {
                jsonObject.put("disabled", isDisabled());
            }
            if (!jsonObject.containsKey("hasChildren")) {
                jsonObject.put("hasChildren", isHasChildren());
            }

        } catch (JSONException e) {
            // Text that does not parse as a JSON object ends here and reaches the caller as an
            // AdminException that wraps the parse error.
            throw new AdminException(e);
        }
        return jsonObject.toString();
    }

}
