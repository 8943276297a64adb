/*
 * Rejects an unknown item type name with HTTP 400. The offending name goes into the description
 * and the main message stays fixed. getCache throws it during warm-up.
 */
package com.ibm.bi.userprofile.exceptions;

import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import javax.ws.rs.core.Response;

public class InvalidItemTypeException extends UserProfileException {

    private static final long serialVersionUID = 1L;

    public InvalidItemTypeException(String itemTypeName) {
        super(UserProfileMessageKeys.type_name_invalid);
        setDescription(UserProfileMessageKeys.type_name_invalid_description.buildMessage(itemTypeName));
    }

    @Override
    public Response.Status getResponseCode() {
        return Response.Status.BAD_REQUEST;
    }

}
