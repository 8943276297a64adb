package com.ibm.bi.report.utilities.cache;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.handler.RestApiResponder;
import com.ibm.bi.report.utilities.ReportSoapContext;
import com.ibm.bi.soap.services.ReportService;

/**
 * A REST conversation that also keeps the previous result of the conversation.
 *
 */
public class RestPromptConversation extends RestApiConversation {

    /**
     * The array is stored and returned as passed in, so changes made by the caller or a reader are
     * shared.
     */
    private byte[] result;
    
    /**
     * Constructor
     * @param result the previous result of the conversation
     * @param tracking The BI-Bus tracking object
     * @param primaryRequest The request that started the work
     * @param soapContext The SOAP context that was used for the last request
     * @param baseURL The baseURL of the service to use for cancels/releases
     * @param responder The responder that holds the conversation
     * @param function The function of the request that caused the conversation
     */
    public RestPromptConversation(
            final byte[] result,
            final JsonObject tracking, 
            final JsonObject primaryRequest, 
            final ReportSoapContext soapContext,
            final String baseURL,
            final RestApiResponder responder, 
            final ReportService.Function function) {
        // working is always false, so release() on a prompt conversation always calls release,
        // never cancel.
        super(tracking, primaryRequest, soapContext, baseURL, false, responder, function);
        this.result = result;
    }

    /**
     * Get the result of the conversation
     * @return The result
     */
    public byte[] getResult() {
        return result;
    }
}
