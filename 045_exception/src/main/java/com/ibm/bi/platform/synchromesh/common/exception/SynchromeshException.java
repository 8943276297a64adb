package com.ibm.bi.platform.synchromesh.common.exception;

import com.ibm.bi.platform.commons.messages.CommonsRuntimeException;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.synchromesh.common.utils.ResponseUtil;
import com.ibm.json.java.JSONObject;

import java.util.Locale;

import javax.ws.rs.core.Response;

/**
 * Runtime exception carrying a localized message key plus the HTTP status used when it reaches a
 * REST caller.
 */
public class SynchromeshException extends CommonsRuntimeException {
    private static final long serialVersionUID = -3237210990262945638L;
    /**
     * Defaults to 500. Protected so subclasses can assign it directly; others use setHTTPStatus.
     */
    protected int httpStatus = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();

    /**
     * Wraps any throwable under the generic internal error key.
     */
    public SynchromeshException(Throwable e) {
        super(e, new Message(SynchromeshError.GEN_INTERNAL_ERROR));
    }

    public SynchromeshException(IMessageKey.Param0 key, Throwable e) {
        super(e, new Message(key));
    }

    public SynchromeshException(IMessageKey.Param1 key, String arg1, Throwable e) {
        super(e, new Message(key, arg1));
    }

    public SynchromeshException(IMessageKey.Param2 key, String arg1, String arg2, Throwable e) {
        super(e, new Message(key, arg1, arg2));
    }

    public SynchromeshException(IMessageKey.Param0 key) {
        super(new Message(key));
    }

    public SynchromeshException(IMessageKey.Param1 key, String arg1) {
        super(new Message(key, arg1));
    }

    public SynchromeshException(IMessageKey.Param2 key, String arg1, String arg2) {
        super(new Message(key, arg1, arg2));
    }

    public SynchromeshException(IMessageKey.Param3 key, String arg1, String arg2, String arg3) {
        super(new Message(key, arg1, arg2, arg3));
    }

    public int getHTTPStatusCode() {
        return this.httpStatus;
    }

    public void setHTTPStatus(int status) {
        this.httpStatus = status;
    }

    /**
     * Creates and returns an object meant to be returned to the REST caller. Typically this
     * will be a JSONObject but it can be any object.
     * 
     * @param locale  The requesting user locale.
     */
    public Object getRESTResponseEntity(Locale locale) {
        JSONObject jo = new JSONObject();

        jo.put("msg", getLocalizedMessage(locale));
        jo.put("code", getErrorCode());
        // The cause's localized message is added only when a cause exists; otherwise the key is
        // absent rather than null.
        if (getCause() != null) {
            jo.put("exceptionCauseMsg", getCause().getLocalizedMessage());
        }

        return jo;
    }

    /**
     * Creates and returns a <code>Response</code> object to be returned to the <code>REST</code>
     * caller when the specified exception is encountered.
     * 
     * @param locale The requesting user locale.
     * 
     * @return A <code>Response</code> object to be returned to the <code>REST</code> caller when the
     *         specified exception is encountered.
     */
    public Response getResponse(Locale locale) {
        // Status and entity both come from overridable methods, so subclasses change the response
        // without overriding this.
        return ResponseUtil.getResponse(getHTTPStatusCode(), getRESTResponseEntity(locale));
    }
}
