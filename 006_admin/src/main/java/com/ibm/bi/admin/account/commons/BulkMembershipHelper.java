/*
 * Resolves bulk membership input of the form "namespace/name" into members and reports each input
 * in a BulkMembershipResponse. getCMQueryToValidateObj turns one input into a content-store query.
 * loadAsValidMember takes the object found for that input, or null, and either adds a member plus
 * a success entry or records a failure entry. flipToFailedStatus later moves a success entry to
 * the failure list by object id, and prepareBulkResponse serializes the whole response.
 */
package com.ibm.bi.admin.account.commons;

import com.ibm.bi.admin.account.model.BulkMembershipResponse;
import com.ibm.bi.admin.account.model.BulkMembershipResponseObject;
import com.ibm.bi.admin.account.model.CMBaseObject;
import com.ibm.bi.admin.account.model.CMMember;
import com.ibm.bi.admin.commons.json.JsonEngine;

import java.util.List;

import javax.ws.rs.core.Response;

public class BulkMembershipHelper {

    private BulkMembershipHelper() {
    }

    private static final String BULK_IMPORT_NO_SUCH_OBJECT = "NO_SUCH_OBJECT";
    private static String BULK_IMPORT_VALID_GROUP = "VALID_GROUP";
    private static String BULK_IMPORT_VALID_ACCOUNT = "VALID_ACCOUNT";
    private static String BULK_IMPORT_INVALID_ROLE = "INVALID_ROLE";

    private static String BULK_IMPORT_VALID_ROLE = "VALID_ROLE";

    /**
     * The input must contain a "/", or ar[1] throws ArrayIndexOutOfBoundsException. Segments after
     * the second are ignored, so "LDAP/a/b" looks for "a".
     */
    public static String getCMQueryToValidateObj(String userInput) {
        String[] ar = userInput.split("/");
        String namespace = quoteLiteral(ar[0]);
        String name = quoteLiteral(ar[1]);
        if ((ar[0] != null) && ar[0].equalsIgnoreCase("Norbevia")) {
            return "/directory/namespace[@name='" + namespace + "'][@active='true']//*[@defaultName='" + name
                    + "' or @userName='" + name
                    + "'][@objectClass='group' or @objectClass='role' or @objectClass='account'][permission(\"read\") or permission(\"write\") or permission(\"execute\") or permission(\"traverse\") or permission(\"setPolicy\")]";
        } else {

            return "CAMID('" + namespace + "')//*[@defaultName='" + name + "' or @userName='" + name
                    + "'][@objectClass='group' or @objectClass='role' or @objectClass='account'][permission(\"read\") or permission(\"write\") or permission(\"execute\") or permission(\"traverse\") or permission(\"setPolicy\")]";
        }
    }

    /**
     * Doubles single quotes so that a name such as O'Brien stays inside the quoted literal as
     * O''Brien.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * A null cmObj records a NO_SUCH_OBJECT failure. Types are compared case-sensitively, and a
     * type other than group, role or account adds nothing to either list. loadinginRole is unboxed
     * only for roles, so it must be non-null whenever a role is found.
     */
    public static void loadAsValidMember(BulkMembershipResponse responseList, List<CMMember> validMembers,
            String userInput, CMBaseObject cmObj, Boolean loadinginRole

    ) {
        if (cmObj != null) {

            String objSearchPath = cmObj.getSearchPath();
            String type = cmObj.getType();
            String objId = cmObj.getId();

            if (Constants.GROUP.equals(type)) {

                // create a member object
                CMMember member = createMember(objSearchPath, objId, Constants.GROUP);
                validMembers.add(member);
                // Add to response list in success mode
                BulkMembershipResponseObject validGroup = createResponseObject(userInput, objId, BULK_IMPORT_VALID_GROUP,
                        true);
                responseList.getSuccessList().add(validGroup);
            } else if (("role".equals(type)) && (!loadinginRole)) {
                // If the member to be added is role, then fail the asset

                BulkMembershipResponseObject invalidRole = createResponseObject(userInput, objId,
                        BULK_IMPORT_INVALID_ROLE, false);
                responseList.getFailureList().add(invalidRole);

            } else if (("role".equals(type)) && loadinginRole) {

                // create a member object
                CMMember member = createMember(objSearchPath, objId, "role");
                validMembers.add(member);
                // Add to response list in success mode
                BulkMembershipResponseObject validRole = createResponseObject(userInput, objId, BULK_IMPORT_VALID_ROLE,
                        true);
                responseList.getSuccessList().add(validRole);

            } else if ("account".equals(type)) {

                // create a member object
                CMMember member = createMember(objSearchPath, objId, "account");
                validMembers.add(member);
                // Add to response list in success mode
                BulkMembershipResponseObject validAccount = createResponseObject(userInput, objId,
                        BULK_IMPORT_VALID_ACCOUNT, true);
                responseList.getSuccessList().add(validAccount);
            }
        } else {
            BulkMembershipHelper.logAsNotFoundtoResponseObject(responseList, userInput, BULK_IMPORT_NO_SUCH_OBJECT);
        }
    }

    public static CMMember createMember(String objSearchPath, String objId, String type) {
        CMMember member = new CMMember();
        member.setId(objId);
        member.setType(type);
        member.setSearchPath(objSearchPath);
        return member;
    }

    /**
     * Always returns 200 OK, even when every input failed; the outcome of each input is carried in
     * the JSON lists.
     */
    public static Response prepareBulkResponse(BulkMembershipResponse responseList, JsonEngine jsonEngine) {
        // Convert response into string
        String responseStr = jsonEngine.toJson(responseList);
        Response.ResponseBuilder builder = Response.ok(responseStr);
        return builder.build();
    }

    public static void logAsNotFoundtoResponseObject(BulkMembershipResponse responseList, String userInput,
            String message) {
        // Add to response list in failure mode for inputs that could not be
        // mapped to a valid search path
        BulkMembershipResponseObject invalidInput = createResponseObject(userInput, null, message, false);
        responseList.getFailureList().add(invalidInput);
    }

    /**
     * The first parameter is stored as the input string, and callers here pass the user's raw
     * input rather than a search path.
     */
    public static BulkMembershipResponseObject createResponseObject(String searchPath, String objId, String message,
            Boolean importStatus) {
        BulkMembershipResponseObject bObj = new BulkMembershipResponseObject();
        bObj.setInputString(searchPath);
        bObj.setBulkcActionMessage(message);
        bObj.setImportStatus(importStatus);
        bObj.setObjId(objId);
        return bObj;
    }

    public static void flipToFailedStatus(BulkMembershipResponse responseList, CMMember member, String message) {
        // The entry is read before removeFromSuccessList so that the same object, keeping its
        // input string and id, can be reworded and moved to the failure list. The id must be one
        // stored as objId by loadAsValidMember.
        BulkMembershipResponseObject b = responseList.getFromSuccessList(member.getId());
        responseList.removeFromSuccessList(member.getId());
        b.setBulkcActionMessage(message);
        b.setImportStatus(false);
        responseList.getFailureList().add(b);

    }

}
