package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.Type;

import javax.xml.stream.XMLStreamException;

/**
 * Handler for the abstract base routing rule type
 * The routingRuleObject type is always used instead of the expected one
 */
public class BaseRoutingRuleHandler extends StructHandler {

	@Override
	public Object deserialize(DeserializationContext dc,Type exptectedType) 
		throws XMLStreamException {
		
		// Both directions use routingRuleObject from the expected type's schema in place of the
		// expected type.
		return super.deserialize(dc,exptectedType.getSchema().getType("routingRuleObject"));
	}

    @Override
    public void serialize(SerializationContext sc,String tag,  Type exptectedType, Object value) {
        super.serialize(sc,tag,exptectedType.getSchema().getType("routingRuleObject"),value);        
    }

}
