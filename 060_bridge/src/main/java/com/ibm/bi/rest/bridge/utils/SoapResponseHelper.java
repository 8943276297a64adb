/*
 * Builds asynchronous reply envelopes for the bridge service. Each instance captures the request
 * envelope from its message context at construction. Each of the three public methods passes its
 * own response element name to prepareResponse, which starts from a skeletal response and adds a
 * result element carrying the given status and an empty details array. Element types are written
 * as xsi:type attributes whose names come from the Axis type descriptions of the object model
 * classes.
 */
package com.ibm.bi.rest.bridge.utils;

import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.pogo.async.AsyncServiceBase;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.apache.axis.description.TypeDesc;
import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class SoapResponseHelper {

    private static final Logger logger
            = Hierarchy.getDefaultHierarchy().getLoggerFor( SoapResponseHelper.class.getName() );

    /**
     * runResponse, waitResponse and cancelResponse all live in this namespace, while the result,
     * status and details children use the bus namespace of BIBusEnvelope.
     */
    private static final Namespace NS_RBS = Namespace.get( "rbs1", "http://developer.norbevia.com/schemas/restBridgeService/1" );

    private static final QName runResponse
            = DocumentHelper.createQName( "runResponse", NS_RBS );
    private static final QName waitResponse
            = DocumentHelper.createQName( "waitResponse", NS_RBS );
    private static final QName cancelResponse
            = DocumentHelper.createQName( "cancelResponse", NS_RBS );

    private final MessageContext messageContext;
    private final BIBusEnvelope requestEnvelope;

    /**
     * The request envelope is read only once, here, so a new helper is needed for each message
     * context, which is how every caller in RestBridgeAsyncService uses it.
     */
    public SoapResponseHelper( MessageContext mc ) {
        this.messageContext = mc;
        this.requestEnvelope
                = (BIBusEnvelope)this.messageContext.getProperty("request.envelope");
    }

    public BIBusEnvelope prepareRunResponse( AsynchReplyStatusEnum statusEnum ) {
        logMethodCall("prepareRunResponse(AsynchReplyStatusEnum)" );
        return prepareResponse( runResponse, statusEnum );
    }

    public BIBusEnvelope prepareWaitResponse( AsynchReplyStatusEnum statusEnum ) {
        logMethodCall("prepareWaitResponse(AsynchReplyStatusEnum)" );
        return prepareResponse( waitResponse, statusEnum );
    }

    public BIBusEnvelope prepareCancelResponse( AsynchReplyStatusEnum statusEnum ) {
        logMethodCall("prepareWaitResponse(AsynchReplyStatusEnum)" );
        return prepareResponse( cancelResponse, statusEnum );
    }

    private BIBusEnvelope prepareResponse( QName responseQName, AsynchReplyStatusEnum statusEnum ) {
        logMethodCall("prepareResponse(QName, AsynchReplyStatusEnum)" );

        BIBusEnvelope responseEnvelope
                = AsyncServiceBase.prepareSkeletalResponse( this.requestEnvelope, this.messageContext, null );

        // The resulting structure is the response element, holding a result of AsynchReply type,
        // which holds the status text and the details array.
        Element responseRoot
                = responseEnvelope.getBody().addElement( responseQName );

        Element resultElement
                = addBIBusElement( responseRoot, "result", AsynchReply.class );

        Element statusElement
                = addBIBusElement( resultElement, "status", AsynchReplyStatusEnum.class );
        statusElement.setText( statusEnum.getValue() );

        // A size of 0 makes the arrayType attribute end in [0], so the details array is declared
        // empty and gets no child elements.
        addBIBusArray( resultElement, "details", AsynchDetail.class, 0 );

        return responseEnvelope;
    }

    private Element addBIBusElement( Element parentElement, String newElementName, Class<?> objectModelClass ) {
        QName newElementQName = new QName( newElementName, BIBusEnvelope.NS_BUS );
        Element newElement = parentElement.addElement( newElementQName );

        // For example, a class whose Axis XML type has local part T produces the attribute value
        // bus-prefix:T.
        String type = addBIBusPrefix( getOMClassTypeName( objectModelClass ) );
        newElement.addAttribute( SOAPEnvelope.XSI_TYPE, type );

        return newElement;
    }


    private Element addBIBusArray( Element parentElement, String newElementName, Class<?> objectModelClass, int arraySize ) {
        QName newElementQName = new QName( newElementName, BIBusEnvelope.NS_BUS );
        Element newElement = parentElement.addElement( newElementQName );

        newElement.addAttribute( SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY );

        // The size is placed inside the type name before the prefix is added, giving
        // bus-prefix:type[0] for an empty array.
        String type = addBIBusPrefix( getOMClassTypeName( objectModelClass ) + "[" + arraySize + "]");
        newElement.addAttribute( SOAPEnvelope.SOAP_ENC_ARRAYTYPE, type );

        return newElement;
    }

    private String addBIBusPrefix(String name) {
        return BIBusEnvelope.NS_BUS.getPrefix() + ":" + name;
    }

    private String getOMClassTypeName(Class<?> objectModelClass) {
        // Needs Axis to have a type description registered for the class. Only the local part of
        // its XML type is kept, and addBIBusPrefix supplies the namespace prefix.
        return TypeDesc.getTypeDescForClass( objectModelClass ).getXmlType().getLocalPart();
    }
    
    private void logMethodCall( String methodName ) {
        if( logger.isDebugEnabled() ) {
            logger.debug("Calling " + methodName);
        }
    }

}
