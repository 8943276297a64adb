/*
 * Reads values out of the body of a SOAP request envelope held as dom4j elements: the method
 * element, its objectPath text, and asynchronous option values.
 */
package com.ibm.bi.rest.bridge.utils;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.ibm.bi.rest.bridge.exception.RestBridgeRuntimeException;

import java.util.Iterator;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class SoapRequestHelper {

    private static final Logger logger
            = Hierarchy.getDefaultHierarchy().getLoggerFor( SoapRequestHelper.class.getName() );

    /**
     * The method element is the first child of the SOAP body. Any further children are ignored,
     * and an empty body throws RestBridgeRuntimeException.
     */
    public static Element getMethod(BIBusEnvelope requestEnvelope) {
        logger.debug( "Calling getMethodElement(BIBusEnvelope)" );
        
        Element requestBody = requestEnvelope.getBody();

        Iterator<?> bodyElements = requestBody.elementIterator();
        if (!bodyElements.hasNext()) {
            String msg = "Empty SOAP request body";
            logger.error(msg);
            throw new RestBridgeRuntimeException(msg);
        }

        // The first body element is taken as the method element
        Element methodElement = (Element)bodyElements.next();
        if( logger.isDebugEnabled() ) {
            logger.debug("methodElement: " + methodElement.asXML() );
        }        
        return methodElement;
    }

    public static String getObjectPath(Element methodElement) {
        logger.debug( "Calling getObjectPath(Element)" );
        
        // A null argument or a missing objectPath child throws IllegalArgumentException, while an
        // empty path text throws RestBridgeRuntimeException, so the two exception types separate a
        // malformed element from a blank value.
        if (methodElement == null) {
            throw new IllegalArgumentException("methodElement is null");
        }

        Element objectPath = methodElement.element("objectPath");

        if (objectPath == null) {
            throw new IllegalArgumentException("methodElement.objectPath is null");
        }

        String result = objectPath.getText();

        if (result == null || result.isEmpty()) {
            throw new RestBridgeRuntimeException("objectPath is null or empty");
        }

        if( logger.isDebugEnabled() ) {
            logger.debug( "Returning objectPath: " + result );
        }
        
        return result;
    }

    /**
     * Both arguments are ignored, and RestBridgeAsyncService treats the returned -1 as a signal to
     * read the asyncToolkit configuration instead.
     */
    public static int getAsyncOptionInt(Element methodElement, String optionName) {
        // Options are not read from the request; -1 means not supplied
        logger.debug( "Calling getAsyncOptionInt(Element, String)" );
        return -1;
    }

}
