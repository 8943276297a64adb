/*
 * Bridges an asynchronous SOAP service request to a REST method handler. The constructor reads the
 * servlet request, loads the bridge configuration and then sets the primary wait threshold. invoke
 * picks a handler through MethodFactory, runs it and turns any exception into a SOAP fault. The
 * handler is kept in a field so the later asynchronous callbacks for working, response ready,
 * cancel and abandon can delegate to it. While that field is still null, each of these callbacks
 * falls back to a generic status reply from SoapResponseHelper, and a wait request switches the
 * threshold to the secondary value.
 */
package com.ibm.bi.rest.bridge.service;

import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncServiceBase;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.bridge.config.RestBridgeConfiguration;
import com.ibm.bi.rest.bridge.exception.RestBridgeRuntimeException;
import com.ibm.bi.rest.bridge.methods.IServiceMethod;
import com.ibm.bi.rest.bridge.methods.MethodFactory;
import com.ibm.bi.rest.bridge.utils.SoapRequestHelper;
import com.ibm.bi.rest.bridge.utils.SoapResponseHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public final class RestBridgeAsyncService extends AsyncServiceBase {

    private static final Logger logger 
            = Hierarchy.getDefaultHierarchy().getLoggerFor( RestBridgeAsyncService.class.getName() );

    // Used when 'primaryWaitThreshold' is found neither in the request
    // nor in the configuration
    private static final int DEFAULT_PRIMARY_THRESHOLD = 1;
    
    // Used when 'secondaryWaitThreshold' is found neither in the request
    // nor in the configuration
    private static final int DEFAULT_SECONDARY_THRESHOLD = 30;


    /**
     * Null when loading the configuration failed in the constructor; invoke checks this before
     * doing anything else and replies with a fault.
     */
    private RestBridgeConfiguration bridgeConfig;

    /**
     * The HttpServletRequest associated with the incoming SOAP request.
     * <p>
     * Taken from the message context.
     */
    private final HttpServletRequest httpServletRequest;

    /**
     * Null until invoke obtains a handler from MethodFactory. It stays null if the configuration
     * was missing or getMethodHandler threw, which is why every callback tests it before
     * delegating.
     */
    private IServiceMethod methodHandler;

    public RestBridgeAsyncService(MessageContext messageContext) {
        logMethodCall( "RestBridgeAsyncService() constructor" );

        this.httpServletRequest = (HttpServletRequest)messageContext.getProperty("http_servlet_request");

        // On failure the constructor returns early, so no primary threshold is set and invoke
        // later answers with a fault.
        try {
            this.bridgeConfig = new RestBridgeConfiguration();
        }
        catch( RestBridgeRuntimeException ex ) {
            logger.error( "Failed to create RestBridgeConfiguration", ex );
            this.bridgeConfig = null;
            return;
        }
        
        // Runs only after the configuration has loaded, because the fallback lookup reads the
        // asyncToolkit section of bridgeConfig.
        setPrimaryAsyncThreshold( messageContext );
    }

    // ----------------------------------
    // Primary async methods

    /* (non-Javadoc)
     * @see com.norbevia.pogo.async.AsyncServiceBase#invoke(com.norbevia.pogo.async.AsyncContext)
     */
    @Override
    public void invoke( AsyncContext asyncContext ) {
        logMethodCall( "invoke(AsyncContext)" );
        
        MessageContext mc = asyncContext.getMessageContext();

        if( logger.isDebugEnabled() ) {
            BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
            logBIBusEnvelope( "restBridgeService request: ", requestEnvelope );
        }

        // The fault detail is a fixed message; the exception itself was only logged by the
        // constructor.
        if( this.bridgeConfig == null ) {
            Fault fault = new Fault( "" );
            fault.addDetail( " Failed to load restBridgeService configuration." );
            mc.setFault( fault );
            return;
        }
        
        try {
            // The handler is stored before execute runs, so if execute throws, a fault is returned
            // but later callbacks still delegate to this handler.
            this.methodHandler = MethodFactory.getMethodHandler( this.httpServletRequest, 
                                                                 this.bridgeConfig, 
                                                                 asyncContext );
            this.methodHandler.execute();
        }
        catch( Exception ex ) {
            // The prefix goes into the StringWriter first and the stack trace is printed after it,
            // so the fault detail reads as the message followed by the trace; closing the
            // PrintWriter flushes it.
            StringWriter strWriter = new StringWriter();
            strWriter.append( " restBridgeService request has failed. Caused by: " );
            PrintWriter printWriter = new PrintWriter( strWriter );
            ex.printStackTrace( printWriter );
            printWriter.close();
            
            Fault fault = new Fault( "" );
            fault.addDetail( strWriter.toString() );
            mc.setFault(fault);
            return;
        }

        // A faulted call skips response logging, since the fault already carries the detail.
        if( !mc.isFaulted() && logger.isDebugEnabled() ) {
            BIBusEnvelope responseEnvelope = (BIBusEnvelope)mc.getProperty("response.envelope");
            logBIBusEnvelope( "restBridgeService response: ", responseEnvelope );
        }
    }

    /**
     * Set the threshold value to the value from the optional 'primaryWaitThreshold'
     * option found in the request. If this option value is not found then set
     * to the 'primaryWaitThreshold' option found in the 'asyncToolkit' section
     * of the configuration. Finally, if the 'primaryWaitThreshold' option value
     * cannot be found in either location then use the default value.
     * 
     * @param messageContext
     */
    private void setPrimaryAsyncThreshold(MessageContext messageContext) {
        logMethodCall( "setPrimaryAsyncThreshold(Element)" );
        setAsyncThreshold( messageContext, 
                           "primaryWaitThreshold", 
                           DEFAULT_PRIMARY_THRESHOLD );
    }
    
    // -----------------------------------
    // Secondary async methods
    
    /**
     * Set the threshold value to the value from the optional 'secondaryWaitThreshold'
     * option found in the request. If this option value is not found then set
     * to the 'secondaryWaitThreshold' option found in the 'asyncToolkit' section
     * of the configuration. Finally, if the 'secondaryWaitThreshold' option value
     * cannot be found in either location then use the default value.
     * 
     * @param messageContext
     */
    private void setSecondaryAsyncThreshold( MessageContext messageContext ) {
        logMethodCall( "setSecondaryAsyncThreshold(Element)" );
        setAsyncThreshold( messageContext, 
                           "secondaryWaitThreshold", 
                           DEFAULT_SECONDARY_THRESHOLD );
    }

    /**
     * Set the async threshold from the named option.
     */
    private void setAsyncThreshold( MessageContext messageContext,
                                    String thresholdOptionName,
                                    int defaultValue ) {
        logMethodCall( "setAsyncThreshold(MessageContext, String, int)" );

        BIBusEnvelope requestEnvelope = (BIBusEnvelope)messageContext.getProperty("request.envelope");

        // First check if supplied in request
        Element methodElement = SoapRequestHelper.getMethod( requestEnvelope );
        // getAsyncOptionInt returns -1 here in every case, so the value always comes from the
        // configuration or the default.
        int threshold = SoapRequestHelper.getAsyncOptionInt( methodElement, thresholdOptionName );
        if( threshold == -1 ) {
            // Not supplied in request, check config
            JsonObject asyncToolkitOptions = bridgeConfig.getObject( "asyncToolkit" );
            Long value = asyncToolkitOptions.getLong( thresholdOptionName );
            // Example: if asyncToolkit holds primaryWaitThreshold 5, the threshold becomes 5.
            // Where getLong gives null, the default is used instead, 1 for the primary option or
            // 30 for the secondary. intValue keeps only the low 32 bits of a larger long.
            threshold = (value != null ? value.intValue() : defaultValue );
        }
        
        if( logger.isDebugEnabled() ) {
            logger.debug( "Setting async threshold to: " + threshold);
        }
        // Hands the resolved value to the inherited setAsyncThreshold(int).
        setAsyncThreshold( threshold );
    }
    
    /**
     * Writes the envelope as XML at debug level. Callers check isDebugEnabled first, so the XML is
     * only built when it will be written.
     */
    private void logBIBusEnvelope(String message, BIBusEnvelope envelope) {
        try {
            logger.debug(message);
            if (envelope != null) {
                StringWriter strWriter = new StringWriter();
                envelope.writeAsXML(strWriter);
                logger.debug(strWriter.toString());
            }
            else {
                logger.debug("BIBusEnvelope is null");
            }
        }
        catch (IOException ex) {
            logger.debug("Failed to log BIBusEnvelope", ex);
        }
    }

    private void logMethodCall( String methodName ) {
        if( logger.isDebugEnabled() ) {
            logger.debug("Calling " + methodName);
        }
    }

    // ----------------------------------
    // Other async methods

    @Override
    public void workingImpl(MessageContext mc, AsyncContext ac) {
        logMethodCall( "workingImpl(MessageContext, AsyncContext)" );
        // Before invoke has set a handler, a plain working run response is sent instead.
        if( this.methodHandler != null ) {
            this.methodHandler.workingImpl( mc, ac );
        }
        else {
            SoapResponseHelper helper = new SoapResponseHelper( mc );
            helper.prepareRunResponse( AsynchReplyStatusEnum.working );
        }
    }

    @Override
    public void waitReceived( MessageContext mc, AsyncContext ac ) {
        logMethodCall( "waitReceived(MessageContext, AsyncContext)" );

        BIBusEnvelope requestEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
        if( logger.isDebugEnabled() ) {
            logBIBusEnvelope( "wait request: ", requestEnvelope );
        }
        
        // Each wait request resets the threshold, using the secondaryWaitThreshold option and
        // default 30 rather than the primary values set at construction.
        setSecondaryAsyncThreshold( mc );
    }

    @Override
    public void stillWorkingImpl(MessageContext mc, AsyncContext ac) {
        logMethodCall( "stillWorkingImpl(MessageContext, AsyncContext)" );
        
        // Always replies stillWorking to a wait, without consulting the handler.
        SoapResponseHelper helper = new SoapResponseHelper( mc );
        helper.prepareWaitResponse( AsynchReplyStatusEnum.stillWorking );
    }

    @Override
    protected void cancelImpl(MessageContext mc, AsyncContext ac) {
        logMethodCall( "cancelImpl(MessageContext, AsyncContext)" );
        
        // The handler is asked to stop before the reply is built, and the cancel reply reports
        // complete whether or not a handler existed.
        if( this.methodHandler != null ) {
            this.methodHandler.cancel();
        }
        
        SoapResponseHelper helper = new SoapResponseHelper( mc );
        helper.prepareCancelResponse( AsynchReplyStatusEnum.complete );
    }

    @Override
    public void abandonImpl(AsyncContext ac) {
        logMethodCall( "abandonImpl(AsyncContext)" );
        
        // Sends the same stop request as cancelImpl but builds no response.
        if( this.methodHandler != null ) {
            this.methodHandler.cancel();
        }        
    }

    @Override
    public void responseReadyImpl(MessageContext mc, AsyncContext ac) {
        logMethodCall( "responseReadyImpl(MessageContext, AsyncContext)" );
        // Without a handler, a wait response with status conversationComplete is returned.
        if( this.methodHandler != null ) {
            this.methodHandler.responseReadyImpl( mc, ac );
        }
        else {
            SoapResponseHelper helper = new SoapResponseHelper( mc );
            helper.prepareWaitResponse( AsynchReplyStatusEnum.conversationComplete );
        }
    }

    /**
     * getOutputImpl and releaseImpl only log the call.
     */
    @Override
    public void getOutputImpl( MessageContext mc, AsyncContext ac ) {
        logMethodCall( "getOutputImpl(MessageContext, AsyncContext)" );
    }
    
    @Override
    public void releaseImpl( MessageContext mc ) {
        logMethodCall( "releaseImpl(MessageContext)" );
    }

}
