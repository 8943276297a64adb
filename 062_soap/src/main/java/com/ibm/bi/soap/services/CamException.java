/*
 * Turns a JSON error detail into a SoapException, taking the error code from its "errorCodeString"
 * member and mapping that code to an HTTP status. An argument that is not a JsonObject raises
 * IllegalArgumentException, and a null argument fails on getClass.
 */
package com.ibm.bi.soap.services;

import com.ibm.bi.json.JsonObject;

public class CamException extends SoapException {
    private static final long serialVersionUID = -2647042812384868807L;

    public CamException(Object jsErrorDetail) {
        super(getHttpStatusCode(jsErrorDetail), getErrorCode(jsErrorDetail), jsErrorDetail);
    }

    private static JsonObject getJsonObject(Object obj) {
            if (obj instanceof JsonObject)
                    return (JsonObject) obj;
            throw new IllegalArgumentException("Unexpected argument type: " + obj.getClass().getName());
    }

    private static String getErrorCode(Object obj) {
        return getJsonObject(obj).getString("errorCodeString");
    }
    
    /**
     * The code comparison ignores case: "camAuthUserRecoverable" gives 401, "camAuthUnrecoverable"
     * gives 403, and any other or missing code gives 500.
     */
    private static int getHttpStatusCode(Object obj) {
        String code = getJsonObject(obj).getString("errorCodeString");
        if (code != null && code.equalsIgnoreCase("camAuthUserRecoverable")) {
            return 401;
        } else if (code != null && code.equalsIgnoreCase("camAuthUnrecoverable")) {
            return 403;
        } else {
            return 500;
        }
    }
}
