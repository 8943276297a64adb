package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.Type;

import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Handler for property wrapper objects: the wrapped value is used directly
 * and the schemaInfo is kept in the meta data of the parent object
 */
public class BasePropHandler extends StructHandler {
    
    @Override
    public Object deserialize(DeserializationContext dc,Type exptectedType) 
        throws XMLStreamException {
        
    	// Read before the struct is consumed, while the reader still sits on this wrapper element.
    	String tag = dc.reader.getLocalName();
        Type type = dc.getElementType(exptectedType);
        Object obj = super.deserialize(dc,type);
        if (dc.json.isNull(obj)) {
            return obj;
        }
        Map result = (Map)obj;
        Object jsSchemaInfo = dc.json.createString("schemaInfo");
        if (result.containsKey(jsSchemaInfo)) {
        	Object schema = result.remove(jsSchemaInfo);
        	// Save the schemaInfo in a special metaData section that will be parsed on serialization
        	if (!dc.stack.isEmpty()) {
        		Map schemas = getSchemaInfos(dc);
        		// Keyed by the element's local name, so serialize can find it again by its tag.
        		schemas.put(dc.json.createString(tag),schema);
        	}
        }
        // In cm REST API the value is a property of the object itself, we simply use the object is value
        Object jsValue = dc.json.createString("value");
        if (result.containsKey(jsValue)) {
            // Only the wrapped value is returned; a wrapper without a value yields null.
            return result.get(jsValue);
        }
        return dc.json.createNull();
    }
    
    /**
     * Returns the schemaInfo map in the parent's meta data, creating the meta data and the map
     * when absent.
     */
    private Map getSchemaInfos(DeserializationContext dc) {
		Object jsSchemaInfo = dc.json.createString("schemaInfo");
		Map parent = (Map)dc.stack.get(dc.stack.size()-1);
		Map meta = new MetaHelper(dc.json).getMeta(parent,true);
		Map schemas = (Map)meta.get(jsSchemaInfo);
		if (schemas == null) {
			schemas = dc.json.createObject();
			meta.put(jsSchemaInfo,schemas);
		}
		return schemas;
    }
    
    /**
     * Lookup only: meta data is not created, and null is returned when the meta data, the
     * schemaInfo map or the entry for this property is missing.
     */
    private Map getSchemaInfo(SerializationContext sc,String propName) {
		Object jsSchemaInfo = sc.json.createString("schemaInfo");
		Map parent = (Map)sc.stack.get(sc.stack.size()-1);
		Map meta = new MetaHelper(sc.json).getMeta(parent,false);
		if (meta != null) {
			Map schemaInfo = (Map)meta.get(jsSchemaInfo);
			if (schemaInfo != null) {
				Object jsTag = sc.json.createString(propName);
				return (Map)schemaInfo.get(jsTag);
			}
		}
		return null;
    }

    @Override
    public void serialize(SerializationContext sc,String tag, Type exptectedType, Object value) {
        // wrap the value back into an object with a value property and the saved schemaInfo
        Map schema = null;
        // schemaInfo can only be restored when writing inside a parent object.
        if (!sc.stack.isEmpty()) {
        	schema = getSchemaInfo(sc,tag);
        }
        Map valueObj = sc.json.createObject();
        if (schema != null) {
        	valueObj.put(sc.json.createString("schemaInfo"),schema);
        }
        valueObj.put(sc.json.createString("value"), value);
        super.serialize(sc,tag,exptectedType,valueObj);
    }
    
}
