/*
 * Implements the asynchronous conversation of AsyncBiService on top of MonitorService. Each paging
 * call converts the PrimaryRequest to JSON, writes a sanitized debug line, forwards the request
 * and options to the matching MonitorService call, and hands the reply to createEmfResponse.
 * release forwards only the primary request, and runSpecification opens the conversation that the
 * paging calls continue. In all of these, any exception, including an AdminException raised while
 * parsing the reply, is logged and replaced by an AdminException with the generic internal-error
 * message.
 */
package com.ibm.bi.manage.services;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.AsyncSoapContext;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.manage.utils.BiServiceUtils;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.services.MonitorService;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrentActivitiesBiService extends AsyncBiService {

    // local logger
    private static final Logger logger = LoggerFactory.getLogger(CurrentActivitiesBiService.class);

    // MonitorService type
    public static final String TYPE = "monitorServiceSpecification";
    
    /**
     * Set by either constructor. With the injected form biBus stays null, so every monitor call
     * goes through this field instead.
     */
    private final MonitorService monitorService;

    public CurrentActivitiesBiService(HttpServletRequest request) throws AdminException {
        
        super(request);
        // Taken from the BiBus that the superclass constructor has just built.
        monitorService = biBus.monitorService;
    }

    /**
     * Creates a new CurrentActivitiesBiService instance from the <code>soapContext</code> and
     * <code>monitorService</code> parameters instead of the {@code HttpServletRequest}.
     * 
     * @param soapContext
     * @param monitorService
     */
    public CurrentActivitiesBiService(AsyncSoapContext soapContext, MonitorService monitorService) {
        super(soapContext);
        this.monitorService = monitorService;
    }
    
    public JsonObject add(String eventID, JsonArray parameterValues, JsonObject options) {
        return null;
    }

    /**
     * The tracking argument is not forwarded; the tracking in the result comes from soapContext
     * inside createEmfResponse.
     */
    public EmfResponse firstPage(PrimaryRequest primaryRequest, JsonObject options, Tracking tracking) throws AdminException {
        JsonObject primaryRequestObject = primaryRequest.toJson();
        // options must not be null: its toString runs before the try, so a null would surface as
        // NullPointerException instead of AdminException. Both values are sanitized before they
        // are logged.
        BiServiceUtils.secondaryRequestDebugMsg(logger, "firstPage", BiServiceUtils.sanitize(primaryRequestObject.toString()), BiServiceUtils.sanitize(options.toString()));
        
        try {
            JsonObject response = (JsonObject) monitorService.firstPage(primaryRequestObject, options);
            // createEmfResponse runs inside the try, so its own AdminException is logged here and
            // rethrown with the same generic message.
            return createEmfResponse(response);
            
        } catch (Exception e) {
            BiServiceUtils.logInternalErrorException(logger, "firstPage", e);
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
    }
    
    /**
     * Follows the same flow and preconditions as firstPage, forwarded to the stub's last-page
     * call.
     */
    public EmfResponse lastPage(PrimaryRequest primaryRequest, JsonObject options, Tracking tracking) throws AdminException {
        JsonObject primaryRequestObject = primaryRequest.toJson();
        BiServiceUtils.secondaryRequestDebugMsg(logger, "lastPage", BiServiceUtils.sanitize(primaryRequestObject.toString()), BiServiceUtils.sanitize(options.toString()));
        
        try {
            JsonObject response = (JsonObject) monitorService.lastPage(primaryRequestObject, options);
            return createEmfResponse(response);
            
        } catch (Exception e) {
            BiServiceUtils.logInternalErrorException(logger, "lastPage", e);
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
    }
    
    /**
     * Follows the same flow and preconditions as firstPage, forwarded to the stub's next-page
     * call.
     */
    public EmfResponse nextPage(PrimaryRequest primaryRequest, JsonObject options, Tracking tracking) throws AdminException {
        JsonObject primaryRequestObject = primaryRequest.toJson();
        BiServiceUtils.secondaryRequestDebugMsg(logger, "nextPage", BiServiceUtils.sanitize(primaryRequestObject.toString()), BiServiceUtils.sanitize(options.toString()));
        
        try {
            JsonObject response = (JsonObject) monitorService.nextPage(primaryRequestObject, options);
            return createEmfResponse(response);
            
        } catch (Exception e) {
            BiServiceUtils.logInternalErrorException(logger, "nextPage", e);
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
    }

    public JsonObject notify(JsonObject objectContents, String namespace) {
        return null;
    }

    /**
     * Follows the same flow and preconditions as firstPage, forwarded to the stub's previous-page
     * call.
     */
    public EmfResponse previousPage(PrimaryRequest primaryRequest, JsonObject options, Tracking tracking) throws AdminException {
        JsonObject primaryRequestObject = primaryRequest.toJson();
        BiServiceUtils.secondaryRequestDebugMsg(logger, "previousPage", BiServiceUtils.sanitize(primaryRequestObject.toString()), BiServiceUtils.sanitize(options.toString()));
        
        try {
            JsonObject response = (JsonObject) monitorService.previousePage(primaryRequestObject, options);
            return createEmfResponse(response);
            
        } catch (Exception e) {
            BiServiceUtils.logInternalErrorException(logger, "previousPage", e);
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
    }
    
    /**
     * Only the primary request is sent, and the debug line logs 'n/a' for options. Nothing is
     * returned, since no page is produced.
     */
    public void release(PrimaryRequest primaryRequest, Tracking tracking) throws AdminException {
        JsonObject primaryRequestObject = primaryRequest.toJson();
        BiServiceUtils.secondaryRequestDebugMsg(logger, "release", BiServiceUtils.sanitize(primaryRequestObject.toString()), "n/a");
        
        try {
            monitorService.release(primaryRequestObject);
            
        } catch (Exception e) {
            BiServiceUtils.logInternalErrorException(logger, "release", e);
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }

    }

    public JsonObject run(String objectPath, JsonArray options, JsonArray parameterValues) {
        return null;
    }

    /**
     * Reads 'options' and 'parameters' from the body as arrays and forwards them; a value of
     * another JSON type fails the cast with ClassCastException. Unlike the paging calls,
     * exceptions here are not wrapped and reach the caller unchanged.
     */
    public JsonObject run(String objectPath, JsonObject json) throws Exception {
        final String OPTIONS = "options";
        final String PARAMETERS = "parameters";
        JsonArray options = (JsonArray) json.get(OPTIONS);
        JsonArray parameters = (JsonArray) json.get(PARAMETERS);
        logger.debug("MonitorService#run: options={} , parameters={}", options, parameters);
        return (JsonObject) this.monitorService.run(objectPath, options, parameters);
    }

    /**
     * Opens the conversation: the specification string and options go straight to the stub, and
     * the reply's secondaryRequests determine which follow-up calls the response offers. No
     * request details are logged beforehand, and the reply is logged only when debug is enabled.
     */
    public EmfResponse runSpecification(String specification, JsonObject options) throws AdminException {
        try {
            JsonObject response = (JsonObject) monitorService.runSpecification(specification, options);
            if (logger.isDebugEnabled()) {
                logger.debug("\n#runSpecification:\neventMgmtService response={}", response);
            }
            return createEmfResponse(response);

        } catch (Exception e) {
            BiServiceUtils.logInternalErrorException(logger, "runSpecification", e);
            throw new AdminException(new Message(MessageKeys.INTERNAL_ERROR).getMessage());
        }
    }
}
