/*
 * Defines the runtime exception the admin code throws, holding a localized message built from a
 * message key and up to two string arguments, plus an optional cause. getResponseEntity turns it
 * into an error response body: it looks past nested AdminExceptions to the first other cause and
 * either returns that cause's SOAP error details or builds a map of messages, error code and cause
 * text.
 */
package com.ibm.bi.admin.commons.exception;

import com.ibm.bi.admin.commons.utilities.AdminCommonMessageKeys;
import com.ibm.bi.platform.commons.messages.CommonsRuntimeException;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.services.SoapException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Runtime exception carrying a localized admin message.
 */
public class AdminException extends CommonsRuntimeException {

    public static final String ERROR_PROP = "messages";

    public static final String ERROR_DETAIL = "detail";

    public static final String ERROR_CODE = "errorCode";

    public static final int INTERNAL_ERROR = 0;

    /**
     * Private and never reassigned, so every entity built here carries errorCode 0.
     */
    private int errorCode = INTERNAL_ERROR;

    private static final long serialVersionUID = -2365180876849487706L;

    public AdminException(IMessageKey.Param0 key) {
        super(new Message(key));
    }

    public AdminException(IMessageKey.Param1 key, String arg1) {
        super(new Message(key, arg1));
    }

    public AdminException(IMessageKey.Param0 key, Throwable cause) {
        super(cause, new Message(key));
    }

    public AdminException(IMessageKey.Param1 key, String arg1, Throwable cause) {
        super(cause, new Message(key, arg1));
    }

    public AdminException(IMessageKey.Param2 key, String arg1, String arg2, Throwable cause) {
        super(cause, new Message(key, arg1, arg2));
    }

    /**
     * Wraps any throwable under the generic INTERNAL_ERROR key; SoapBridgeClient uses this for
     * every failure.
     */
    public AdminException(final Throwable cause) {
        this(AdminCommonMessageKeys.INTERNAL_ERROR, cause);
    }

    @Deprecated
    public Object getResponseEntity() {
        return getResponseEntity(Locale.getDefault());
    }

    public Object getResponseEntity(Locale locale) {
        Map<String, Object> propMap = new HashMap<String, Object>();

        // skip nested AdminExceptions to reach the underlying cause
        Throwable cause = getCause();
        // For AdminException(AdminException(SoapException)) the loop stops at the SoapException,
        // whose details are returned as they are, without messages or errorCode.
        while (cause != null && cause instanceof AdminException) {
            cause = cause.getCause();
        }
        if (cause != null) {
            if (cause instanceof SoapException) {
                return ((SoapException) cause).getErrorDetails();
            }
            propMap.put("exceptionMessage", cause.getLocalizedMessage());
        }
        String msg = getLocalizedMessage(locale);

        String [] messages = new String[1];
        messages[0] = msg;
        
        propMap.put(ERROR_PROP, messages);
        propMap.put(ERROR_CODE, errorCode);
        return propMap;
    }
}
