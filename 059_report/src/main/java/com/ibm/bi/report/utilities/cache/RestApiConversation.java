package com.ibm.bi.report.utilities.cache;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.handler.RestApiResponder;
import com.ibm.bi.report.utilities.ReportServiceConfig;
import com.ibm.bi.report.utilities.ReportSoapContext;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.ReportService;
import com.ibm.bi.soap.services.SoapTransportFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that tracks REST conversations requiring multiple REST calls.
 *
 */
public class RestApiConversation {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestApiConversation.class);
    
    /**
     * Plain HashMap. Every access below is inside synchronized (conversations).
     */
    private static Map<String, RestApiConversation> conversations = 
        new HashMap<String, RestApiConversation>();
    
    private JsonObject tracking;
    private JsonObject primaryRequest;
    private RestApiResponder responder;
    private ReportSoapContext soapContext;
    private String baseURL;
    private ReportService.Function function;
    private boolean working;
    
    /**
     * Milliseconds; zero until putConversation sets it.
     */
    private long timestamp;
    
    /**
     * Constructor
     * @param tracking The BI-Bus tracking object
     * @param primaryRequest The request that started the work
     * @param soapContext The SOAP context that was used for the last request
     * @param baseURL The baseURL of the service to use for cancels/releases
     * @param working If the report is working
     * @param responder The responder that holds the conversation
     * @param function The function of the request that caused the conversation
     */
    public RestApiConversation(
            final JsonObject tracking, 
            final JsonObject primaryRequest, 
            final ReportSoapContext soapContext,
            final String baseURL,
            final boolean working,
            final RestApiResponder responder, 
            final ReportService.Function function) {
        this.tracking = tracking;
        this.primaryRequest = primaryRequest;
        this.responder = responder;
        this.soapContext = soapContext;
        this.baseURL = baseURL;
        this.function = function;
        this.working = working;
    }

    /**
     * Get the BI-Bus tracking object for this conversation
     * @return The BI-Bus tracking object
     */
    public JsonObject getTracking() {
        return tracking;
    }

    /**
     * Get the request that started this conversation
     * @return The primary request
     */
    public JsonObject getPrimaryRequest() {
        return primaryRequest;
    }

    /**
     * Get the responder for this conversation
     * @return the responder for this conversation.
     */
    public RestApiResponder getResponder() {
        return responder;
    }

    /**
     * get the function for this conversation
     * @return the function for this conversation
     */
    public ReportService.Function getFunction() {
        return function;
    }
    
    /**
     * Release a saved conversation; a working report is cancelled instead.
     */
    public void release() {
        final BiBus biBus;
        // These calls change the stored SOAP context itself before the bus is created.
        soapContext.getBusRequestContext().setBusTracking(tracking);
        soapContext.setDoDefaultSoapHeader(false);
        try {
            biBus = new BiBus(SoapTransportFactory.getInstance().create(), soapContext, baseURL);
            // A working report is cancelled, any other is released. Errors are only logged, never
            // thrown.
            if (working) {
                biBus.reportService.cancel(primaryRequest);
            } else {
                biBus.reportService.release(primaryRequest);
            }
        } catch (Exception e) {
            LOGGER.error("Error during cancel/release.", e);
        }
    }
    
    /**
     * Clean up all of the conversations that have aged more than 
     * {@code ReportServiceConfig.getInstance().getRestConversationLifetime()}.
     * @param now The current time
     * @return A list of the conversations to release.
     */
    private static List<RestApiConversation> clean(final long now) {
        List<RestApiConversation> conversationsToClean = null;
        // The configured lifetime is in seconds and is turned into milliseconds: 300 gives 300000.
        // The product is an int, so it holds up to 2147483 seconds.
        final int lifetime = 
            ReportServiceConfig.getInstance().getRestConversationLifetime() * 1000;
        final Iterator<Map.Entry<String, RestApiConversation>> iter =
            conversations.entrySet().iterator();
        while (iter.hasNext()) {
            final RestApiConversation conversation = iter.next().getValue();
            // Strictly greater, so an age equal to the lifetime survives. With a lifetime of 300
            // s, a timestamp of 1000 ms and now at 301001 ms, the age is 300001 ms, so the
            // conversation is removed.
            if ((now - conversation.timestamp) > lifetime) {
                if (conversationsToClean == null) {
                    conversationsToClean = new ArrayList<RestApiConversation>();
                }
                conversationsToClean.add(conversation);
                iter.remove();
            }
        }
        // Null when nothing expired; release(null) then does nothing.
        return conversationsToClean;
    }
    
    /**
     * release all conversationsto release
     * @param conversations the conversationsto release.
     */
    private static void release(final List<RestApiConversation> conversations) {
        if (conversations != null) {
            for (RestApiConversation conversation : conversations) {
                conversation.release();
            }
        }        
    }

    /**
     * 
     * @param id The id of the conversation
     * @param camPassport The CAM passport to make sure only proper users get their conversations
     * @param conversation The conversation to add.
     */
    public static void putConversation(final String id,
            final String camPassport,
            final RestApiConversation conversation) {
        final List<RestApiConversation> conversationsToRelease;
        synchronized (conversations) {
            // The key is id followed by camPassport. Putting the same pair again replaces the
            // earlier conversation without releasing it.
            conversations.put(id + camPassport, conversation);
        
            // update and cleanup
            final long now = System.currentTimeMillis();
            // Set inside the same lock before clean runs, so the conversation just added is never
            // expired here.
            conversation.timestamp = now;
        
            conversationsToRelease = clean(now);
        }
        // Remote cancel or release runs outside the synchronized block, so slow bus calls do not
        // hold up other threads using the map.
        release(conversationsToRelease);
    }

    /**
     * Fetch a conversation from the storage pool.
     * @param id The ID of the request used to find the object.
     * @param camPassport The CAM passport of the user making the request
     * @return The conversation associated with id and camPassport, or null if there is none
     */
    public static RestApiConversation getConversation(final String id,
            final String camPassport) {
        RestApiConversation conversation = null;
        final List<RestApiConversation> conversationsToRelease;
        synchronized (conversations) {
            // A found conversation is refreshed before cleaning, which extends its life and keeps
            // it out of this round's release list.
            conversation = conversations.get(id + camPassport);
            // update and cleanup
            final long now = System.currentTimeMillis();
            if (conversation != null) {
                conversation.timestamp = System.currentTimeMillis();
            }
            conversationsToRelease = clean(now);
        }
        release(conversationsToRelease);
        
        return conversation;
    }

    /**
     * Remove a conversation from the conversation pool.
     * @param id The ID of the request used to find the object.
     * @param camPassport The CAM passport of the user making the request
     * @return The conversation associated with id and camPassport
     */
    public static RestApiConversation popConversation(final String id,
            final String camPassport) {
        
        RestApiConversation conversation = null;
        final List<RestApiConversation> conversationsToRelease;
        synchronized (conversations) {
            // A popped conversation is not released here. The caller owns it from now on.
            conversation = conversations.remove(id + camPassport);
            // cleanup (no need to update as we are removing this entry)
            conversationsToRelease = clean(System.currentTimeMillis());
        }
        release(conversationsToRelease);
        
        return conversation;
    }
}
