/*
 * Converts between SOAP-encoded arrays and JSON lists. Reading turns each child element into an
 * item of the array's item type and adds it to a list. Writing emits one "item" child per list
 * entry after an array-type annotation carrying the entry count. In both directions the list is
 * pushed on the context stack while its items are handled and popped afterward, so item handlers
 * see it as their enclosing object.
 */
package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.ArrayType;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.schema.TypeHandler;
import com.ibm.bi.soap.xml.XmlStreamUtils;

import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class ArrayHandler implements TypeHandler {

    @Override
    public Object deserialize(DeserializationContext dc,Type expectedType)
        throws XMLStreamException {
        
        if (dc.isXsiNil()) {
            // Just skip the current element and return null
            XmlStreamUtils.skipElement(dc.reader);
            return dc.json.createNull();
        }
        
        ArrayType arrayType = (ArrayType)expectedType;
        
        List result = dc.json.createArray();
        // The push must be matched by the removal after the loop, or later handlers would see this
        // list as their parent.
        dc.stack.add(result);
        // Each child is one array item; the loop ends at the array's own end tag.
        while (dc.nextTag() != XMLStreamConstants.END_ELEMENT) {
            Type itemType = dc.getElementType(arrayType.getItemType());
            // Items of unknown type are skipped
            if (itemType != null) {
                Object value = itemType.deserialize(dc);
                result.add(value);
            } else {
                // Skipping the whole unknown element keeps the reader aligned for the next sibling
                // item.
                XmlStreamUtils.skipElement(dc.reader);
            }
        }
        
        dc.stack.remove(dc.stack.size()-1);
        
        return result;
    }

    @Override
    public void serialize(SerializationContext sc,String tag, Type expectedType, Object value) {
        ArrayType arrayType = (ArrayType)expectedType;
        Type itemType = arrayType.getItemType();
        sc.writer.element(tag);
        
        // A null array is still written as an element, with a zero count and xsi:nil.
        if (sc.json.isNull(value)) {
            sc.writer.arrayType(itemType, 0);
            sc.writer.xsiNil();
        } else {
        	sc.stack.add(value);
            List items = (List)value;
            sc.writer.arrayType(itemType, items.size());
            for (Object item : items) {
                itemType.serialize(sc,"item",item);
            }
            sc.stack.remove(sc.stack.size()-1);
        }
        
        sc.writer.end();
    }
}
