/*
 * Holds one indexed item's access policy: identity fields plus grant and deny lists for five
 * permission kinds (read, write, execute, set-policy, traverse). It also works out which of those
 * permissions an identity holds. The JSON constructor fills every field, taking permissions either
 * from a nested permissions object or, when that is absent, from flattened per-permission grant
 * and deny keys. The per-permission getters read from the grant and deny objects, toJson writes
 * them back under the flattened keys, and getGrantedPermissions matches the grant lists against an
 * identity's CAM IDs.
 */
package com.ibm.bi.search.indexing.solr.policies;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.common.Identity;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.util.Ancestors;
import com.ibm.bi.search.util.SearchUtils;

import java.util.List;

public class SearchPolicyObject
{

    /**
     * getGrantedPermissions returns this as-is to system administrators and owners, so it lists
     * every permission kind that method can grant.
     */
    private static final JsonArray ALL_GRANULAR_PERMISSIONS = new JsonArray(new Object[] {
            FieldNames.READ.toString(), FieldNames.WRITE.toString(), FieldNames.EXECUTE.toString(),
            FieldNames.SETPOLICY.toString(), FieldNames.TRAVERSE.toString() });

    private String id;

    private String tenantID;

    private String userID;

    private String owner;

    private String disabled;

    private String hidden;

    private String classType;

    private String ancestorPath;

    /**
     * Maps a permission name such as READ to a list of principals. It is null when the flattened
     * form held no grant keys, and then every grant getter yields an empty array.
     */
    private JsonObject grant;

    /**
     * Same shape and null rule as grant, for the deny lists.
     */
    private JsonObject deny;

    public SearchPolicyObject()
    {

    }

    /**
     * Reads every field from the given document; TYPE is stored as classType, and the ancestor
     * path is taken through Ancestors rather than read from a single key.
     */
    public SearchPolicyObject(JsonObject doc)
    {
        setId(doc.getString(FieldNames.ID.toString()));
        setTenantID(doc.getString(FieldNames.TENANT_ID.toString()));
        setUserID(doc.getString(FieldNames.USER_ID.toString()));
        setOwner(doc.getString(FieldNames.OWNER.toString()));
        setDisabled(doc.getString(FieldNames.DISABLED.toString()));
        setHidden(doc.getString(FieldNames.HIDDEN.toString()));
        setAncestorPath(Ancestors.getAncestorPath(doc));
        setClassType(doc.getString(FieldNames.TYPE.toString()));

        setPermissions(doc);
    }

    /**
     * A nested PERMISSIONS object wins; the flattened *_GRANT and *_DENY keys on the document
     * itself are read only when it is missing.
     */
    private void setPermissions(JsonObject doc)
    {
        JsonObject permissions = doc.getObject(FieldNames.PERMISSIONS.toString());
        if (permissions != null)
        {
            parsePermissionsFromCM(permissions);
        }
        else
        {
            reconstructPermissionFromFlattenedPolicies(doc);
        }
    }

    private void parsePermissionsFromCM(JsonObject permissions)
    {
        // Each side may be an object keyed by permission, or a single array meaning the same
        // principals for all five permissions. Anything else, including an absent side, becomes an
        // empty object rather than null.
        setGrantObject(getPermissions(permissions.get(FieldNames.GRANT.toString())));
        setDenyObject(getPermissions(permissions.get(FieldNames.DENY.toString())));
    }

    private void reconstructPermissionFromFlattenedPolicies(JsonObject doc)
    {
        setGrantObject(createGrantObject(doc));
        setDenyObject(createDenyObject(doc));
    }

    /**
     * Copies each present *_GRANT value to the matching short permission key. For example,
     * READ_GRANT=[a] and TRAVERSE_GRANT=[b] yield {READ:[a], TRAVERSE:[b]}; absent keys are left
     * out rather than set empty.
     */
    private JsonObject createGrantObject(JsonObject document)
    {
        JsonObject grantObj = new JsonObject();
        if (document.containsKey(FieldNames.READ_GRANT.toString()))
        {
            grantObj.put(FieldNames.READ.toString(),
                    document.get(FieldNames.READ_GRANT.toString()));
        }
        if (document.containsKey(FieldNames.WRITE_GRANT.toString()))
        {
            grantObj.put(FieldNames.WRITE.toString(),
                    document.get(FieldNames.WRITE_GRANT.toString()));
        }
        if (document.containsKey(FieldNames.EXECUTE_GRANT.toString()))
        {
            grantObj.put(FieldNames.EXECUTE.toString(),
                    document.get(FieldNames.EXECUTE_GRANT.toString()));
        }
        if (document.containsKey(FieldNames.SETPOLICY_GRANT.toString()))
        {
            grantObj.put(FieldNames.SETPOLICY.toString(),
                    document.get(FieldNames.SETPOLICY_GRANT.toString()));
        }
        if (document.containsKey(FieldNames.TRAVERSE_GRANT.toString()))
        {
            grantObj.put(FieldNames.TRAVERSE.toString(),
                    document.get(FieldNames.TRAVERSE_GRANT.toString()));
        }
        // Returning null rather than an empty object lets getGrantPermission fall back to an empty
        // array for every permission.
        return grantObj.isEmpty() ? null : grantObj;
    }

    /**
     * Mirror of createGrantObject for the *_DENY keys, with the same null result when none are
     * present.
     */
    private JsonObject createDenyObject(JsonObject document)
    {
        JsonObject denyObj = new JsonObject();
        if (document.containsKey(FieldNames.READ_DENY.toString()))
        {
            denyObj.put(FieldNames.READ.toString(), document.get(FieldNames.READ_DENY.toString()));
        }
        if (document.containsKey(FieldNames.WRITE_DENY.toString()))
        {
            denyObj.put(FieldNames.WRITE.toString(), document.get(FieldNames.WRITE_DENY.toString()));
        }
        if (document.containsKey(FieldNames.EXECUTE_DENY.toString()))
        {
            denyObj.put(FieldNames.EXECUTE.toString(),
                    document.get(FieldNames.EXECUTE_DENY.toString()));
        }
        if (document.containsKey(FieldNames.SETPOLICY_DENY.toString()))
        {
            denyObj.put(FieldNames.SETPOLICY.toString(),
                    document.get(FieldNames.SETPOLICY_DENY.toString()));
        }
        if (document.containsKey(FieldNames.TRAVERSE_DENY.toString()))
        {
            denyObj.put(FieldNames.TRAVERSE.toString(),
                    document.get(FieldNames.TRAVERSE_DENY.toString()));
        }
        return denyObj.isEmpty() ? null : denyObj;
    }

    /**
     * Normalises one side of the nested permissions; for example, an array [g1] becomes
     * {READ:[g1], WRITE:[g1], EXECUTE:[g1], SETPOLICY:[g1], TRAVERSE:[g1]}.
     */
    private JsonObject getPermissions(Object permissions)
    {
        if (permissions instanceof JsonObject)
        {
            return (JsonObject) permissions;
        }
        else if (permissions instanceof JsonArray)
        {
            return createFullPermissions((JsonArray) permissions);
        }
        else
        {
            // Because this object is non-null, getGrantPermission and getDenyPermission skip their
            // null fallback and ask this empty object for the key.
            return new JsonObject();
        }
    }

    /**
     * Converts the access array into full permissions access, using the same array for each of the
     * permissions.
     */
    private JsonObject createFullPermissions(JsonArray permissions)
    {
        JsonObject json = new JsonObject();
        json.set(FieldNames.READ.toString(), permissions);
        json.set(FieldNames.WRITE.toString(), permissions);
        json.set(FieldNames.EXECUTE.toString(), permissions);
        json.set(FieldNames.SETPOLICY.toString(), permissions);
        json.set(FieldNames.TRAVERSE.toString(), permissions);

        return json;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getClassType()
    {
        return classType;
    }

    public void setClassType(String classType)
    {
        this.classType = classType;
    }

    public String getTenantID()
    {
        return tenantID;
    }

    public void setTenantID(String tenantID)
    {
        this.tenantID = tenantID;
    }

    public String getOwner()
    {
        return owner;
    }

    public void setOwner(String owner)
    {
        this.owner = owner;
    }

    public String getUserID()
    {
        return userID;
    }

    public void setUserID(String userID)
    {
        this.userID = userID;
    }

    public String getDisabled()
    {
        return disabled;
    }

    /**
     * Boolean.valueOf gives true only for the text "true" in any letter case; null or any other
     * value, such as "yes", gives false.
     */
    public boolean isDisabled()
    {
        return Boolean.valueOf(disabled);
    }

    public void setDisabled(String disabled)
    {
        this.disabled = disabled;
    }

    public String getHidden()
    {
        return hidden;
    }

    /**
     * Parsed the same way as isDisabled.
     */
    public boolean isHidden()
    {
        return Boolean.valueOf(hidden);
    }

    public void setHidden(String hidden)
    {
        this.hidden = hidden;
    }

    public String getAncestorPath()
    {
        return ancestorPath;
    }

    public void setAncestorPath(String ancestorPath)
    {
        this.ancestorPath = ancestorPath;
    }

    public JsonObject getGrantObject()
    {
        return grant;
    }

    public void setGrantObject(JsonObject grantObj)
    {
        this.grant = grantObj;
    }

    public JsonObject getDenyObject()
    {
        return deny;
    }

    public void setDenyObject(JsonObject denyObj)
    {
        this.deny = denyObj;
    }

    public JsonArray getReadGrant()
    {
        return getGrantPermission(FieldNames.READ.toString());
    }

    public JsonArray getReadDeny()
    {
        return getDenyPermission(FieldNames.READ.toString());
    }

    public JsonArray getWriteGrant()
    {
        return getGrantPermission(FieldNames.WRITE.toString());
    }

    public JsonArray getWriteDeny()
    {
        return getDenyPermission(FieldNames.WRITE.toString());
    }

    public JsonArray getExecuteGrant()
    {
        return getGrantPermission(FieldNames.EXECUTE.toString());
    }

    public JsonArray getExecuteDeny()
    {
        return getDenyPermission(FieldNames.EXECUTE.toString());
    }

    public JsonArray getSetPolicyGrant()
    {
        return getGrantPermission(FieldNames.SETPOLICY.toString());
    }

    public JsonArray getSetPolicyDeny()
    {
        return getDenyPermission(FieldNames.SETPOLICY.toString());
    }

    public JsonArray getTraverseGrant()
    {
        return getGrantPermission(FieldNames.TRAVERSE.toString());
    }

    public JsonArray getTraverseDeny()
    {
        return getDenyPermission(FieldNames.TRAVERSE.toString());
    }

    /**
     * Looks up one permission's principal list; a null grant object yields a fresh empty array
     * instead.
     */
    private JsonArray getGrantPermission(String type)
    {
        if (grant == null)
        {
            return new JsonArray();
        }
        return grant.getArray(type);
    }

    /**
     * Deny counterpart of getGrantPermission, with the same null fallback.
     */
    private JsonArray getDenyPermission(String type)
    {
        if (deny == null)
        {
            return new JsonArray();
        }
        return deny.getArray(type);
    }

    /**
     * Writes the policy in flattened form under the *_GRANT and *_DENY keys that createGrantObject
     * and createDenyObject read. No PERMISSIONS key is written, so passing this output back to the
     * constructor takes the flattened path.
     */
    public JsonObject toJson()
    {
        JsonObject json = new JsonObject();
        json.put(FieldNames.ID.toString(), getId());
        json.put(FieldNames.TENANT_ID.toString(), getTenantID());
        json.put(FieldNames.USER_ID.toString(), getUserID());
        json.put(FieldNames.OWNER.toString(), getOwner());
        json.put(FieldNames.DISABLED.toString(), getDisabled());
        json.put(FieldNames.HIDDEN.toString(), getHidden());
        json.put(FieldNames.TYPE.toString(), getClassType());
        json.put(FieldNames.ANCESTORS.toString(), getAncestorPath());

        // With no grant or deny object these entries are empty arrays, not omitted, so an object
        // rebuilt from this JSON gets a non-null grant and deny holding empty lists.
        json.put(FieldNames.READ_GRANT.toString(), getReadGrant());
        json.put(FieldNames.READ_DENY.toString(), getReadDeny());
        json.put(FieldNames.WRITE_GRANT.toString(), getWriteGrant());
        json.put(FieldNames.WRITE_DENY.toString(), getWriteDeny());
        json.put(FieldNames.EXECUTE_GRANT.toString(), getExecuteGrant());
        json.put(FieldNames.EXECUTE_DENY.toString(), getExecuteDeny());
        json.put(FieldNames.SETPOLICY_GRANT.toString(), getSetPolicyGrant());
        json.put(FieldNames.SETPOLICY_DENY.toString(), getSetPolicyDeny());
        json.put(FieldNames.TRAVERSE_GRANT.toString(), getTraverseGrant());
        json.put(FieldNames.TRAVERSE_DENY.toString(), getTraverseDeny());

        return json;
    }

    @Override
    public String toString()
    {
        return toJson().toString();
    }

    /**
     * Returns the permission names the identity holds on this item. A null identity gets an empty
     * array, and a system administrator or the owner gets ALL_GRANULAR_PERMISSIONS. Anyone else
     * gets each permission whose grant list shares at least one entry with the identity's CAM IDs;
     * deny lists are not consulted here.
     */
    public JsonArray getGrantedPermissions(Identity identity)
    {
        JsonArray grantedPermissions = new JsonArray();
        if (identity != null)
        {
            List<String> camIDs = identity.getCAMIds();
            // If user is admin or user is the owner of the document, return all permissions
            if (identity.isSystemAdmin() || isDocumentOwner(identity))
            {
                return ALL_GRANULAR_PERMISSIONS;
            }
            // Example: with CAM IDs [u1, g2], a READ grant of [g2] and a TRAVERSE grant of [u1],
            // the result is READ then TRAVERSE, following the order of these checks.
            if (SearchUtils.listContainsAny(getReadGrant(), camIDs))
            {
                grantedPermissions.add(FieldNames.READ.toString());
            }
            if (SearchUtils.listContainsAny(getWriteGrant(), camIDs))
            {
                grantedPermissions.add(FieldNames.WRITE.toString());
            }
            if (SearchUtils.listContainsAny(getExecuteGrant(), camIDs))
            {
                grantedPermissions.add(FieldNames.EXECUTE.toString());
            }
            if (SearchUtils.listContainsAny(getSetPolicyGrant(), camIDs))
            {
                grantedPermissions.add(FieldNames.SETPOLICY.toString());
            }
            if (SearchUtils.listContainsAny(getTraverseGrant(), camIDs))
            {
                grantedPermissions.add(FieldNames.TRAVERSE.toString());
            }
        }

        return grantedPermissions;

    }

    /**
     * The owner match ignores letter case and compares against the identity's user store ID, not
     * its CAM IDs; a null owner never matches.
     */
    private boolean isDocumentOwner(Identity identity)
    {
        String docOwner = getOwner();
        return docOwner != null && docOwner.equalsIgnoreCase(identity.getUserStoreID());
    }
}
