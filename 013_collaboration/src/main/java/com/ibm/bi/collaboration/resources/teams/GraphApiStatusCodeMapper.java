package com.ibm.bi.collaboration.resources.teams;

import com.ibm.bi.collaboration.utilities.CustomStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * For applicable status codes that are returned by Microsoft Graph service, this class maps them to custom status codes
 * (see com.ibm.bi.collaboration.utilities.CustomStatus) and returns mapped custom status codes for error handling on
 * the client side.
 * <p>
 * When a status code is not applicable for mapping, the original status code is returned.
 */
public class GraphApiStatusCodeMapper {

    /**
     * Built once and wrapped unmodifiable, so the mapping cannot change at run time.
     */
    private static final Map<Integer, CustomStatus> codeMap;
    static {
        Map<Integer, CustomStatus> temp = new HashMap<>();
        temp.put(401, CustomStatus.API_NOT_AUTHORIZED);

        codeMap = Collections.unmodifiableMap(temp);
    }

    /**
     * Example: get(401) returns the API_NOT_AUTHORIZED code, while get(404) returns 404 unchanged.
     */
    public static int get(int statusCode) {
        return codeMap.containsKey(statusCode) ? codeMap.get(statusCode).getStatusCode() : statusCode;
    }

    /**
     * Static utility; no instances.
     */
    private GraphApiStatusCodeMapper() {
    }
}
