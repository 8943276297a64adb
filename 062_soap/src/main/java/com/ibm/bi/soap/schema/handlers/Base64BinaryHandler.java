package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.services.MimeAttachment;

/**
 * Handler for base64binary type
 * In case the object is a MimeAttachment, then just serialize it
 * as attachment of the SOAP message
 */
public class Base64BinaryHandler extends StringHandler {
    
    @Override
    public void serialize(SerializationContext sc,String tag,Type expectedType,Object value) {
        // An attachment is sent beside the message, and the element only carries an href to its
        // content id. Other values are written inline as text by StringHandler.
        if (value instanceof MimeAttachment) {
            serializeAttachment(sc,tag,(MimeAttachment)value);
        } else {
            super.serialize(sc,tag,expectedType,value);
        }
    }
    
    private void serializeAttachment(SerializationContext sc,String tag,MimeAttachment attachment) {
        sc.addAttachment(attachment);
        sc.writer.element(tag).href(attachment.getContentId()).end();
    }
}
