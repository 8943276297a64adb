package com.ibm.bi.platform.synchromesh.common.exception;

import com.ibm.json.java.JSONObject;

import java.util.Locale;

public class GenericException extends SynchromeshException {
    private static final long serialVersionUID = 1275744722055937684L;
    private final JSONObject entity;

    /**
      * @param status the HTTP status code
      * @param entity the JSON entity for the HTTP response
      */
    public GenericException(int status, JSONObject entity) {
        super(SynchromeshError.GEN_INTERNAL_ERROR);
        // Assigned after super(), so it replaces the 500 default set by the superclass field
        // initializer.
        this.httpStatus = status;
        this.entity = entity;
    }

    @Override
    public Object getRESTResponseEntity(Locale locale) {
        // Returned as given; the locale is ignored and no message, code or cause fields are added.
        return this.entity;
    }

}
