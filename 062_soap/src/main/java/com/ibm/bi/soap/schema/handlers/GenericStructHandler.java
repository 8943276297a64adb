package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.Property;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.StructType;
import com.ibm.bi.soap.schema.Type;

import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for abstract xsd types 
 * In case the type in the object is different than the expected one, the
 * serialized type will be used
 */
public class GenericStructHandler extends StructHandler {
    
    private static final Logger LOG = LoggerFactory.getLogger(GenericStructHandler.class);

	@Override
	public Object deserialize(DeserializationContext dc,Type exptectedType) 
		throws XMLStreamException {
		
		Type actualType = dc.getElementType(exptectedType);
		Map obj = (Map)super.deserialize(dc,actualType);
		if (!dc.json.isNull(obj)) {
			// The type recorded is the name of the type returned by getElementType.
			obj.put(dc.json.createString("type"),dc.json.createString(actualType.getName()));
		}
		return obj;
	}

	/**
	 * An IllegalStateException marks an element of unknown type that has already been skipped; the
	 * property is then left out. Java nulls are not stored.
	 */
	@Override
	protected void putProperty(DeserializationContext dc,Property prop,Map result) throws XMLStreamException {
	    // properties of unknown type are ignored
	    try {
	        Object value = prop.deserialize(dc);
	        if (value != null) {
	            result.put(dc.json.createString(prop.getName()), value);
	        }
	    } catch (IllegalStateException e) {}
	}

    @Override
    public void serialize(SerializationContext sc,String tag,  Type exptectedType, Object value) {
        if (sc.json.isNull(value)) {
            super.serialize(sc,tag,exptectedType,value);
            return;
        }
    	Map jValue = (Map)value;    	
		// The type is read from the caller's map. A missing type, unknown type or type not
		// derived from the expected one only logs a warning, and no element is written.
		Object otype = jValue.get(sc.json.createString("type"));
		if (sc.json.isNull(otype)) {
		    LOG.warn("null object type.");
			return;
		}
    	String stype = sc.json.toString(otype);
    	// The type is resolved only in the expected type's schema.
    	Type actualType = exptectedType.getSchema().getType(stype);
    	if (actualType == null) {
            LOG.warn("Invalid type "+stype);
    		return;
    	}
		// we are always in case where actual type is struct but we just check to strictly follow the schema
    	if (!actualType.isSubclassOf(exptectedType)) {
            LOG.warn("Invalid type "+stype);
    		return;
    	}

        StructType paramValueItemType = (StructType)actualType;
        sc.writer.element(tag).type(actualType);
    	// Pushed so property handlers, such as BasePropHandler, find this object as their parent.
    	sc.stack.add(value);
    	writeProperties(sc,jValue,paramValueItemType);
    	sc.stack.remove(sc.stack.size()-1);
        sc.writer.end();
    }

    protected void writeProperties(SerializationContext sc,Map value,StructType optionType) {
    	// Go by property instead of going by value so that extra props in the value are ignored
        for (Property prop : optionType.properties()) {
        	writeProperty(sc,value,optionType,prop.getName());
        }
    }
    
    /**
     * A key that is absent is skipped; a JSON null value is still handed to the property.
     */
    protected void writeProperty(SerializationContext sc,Map value,StructType optionType,String propName) {
        Object propValue = value.get(sc.json.createString(propName));
        // ignore null values
        if (propValue != null) {
	        Property prop = optionType.getProperty(propName);
	        prop.serialize(sc,propValue);
        }
    }

}
