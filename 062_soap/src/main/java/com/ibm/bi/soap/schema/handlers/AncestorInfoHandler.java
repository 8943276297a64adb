package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.Type;

import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * AncestorInfo is based on base object but has some new properties and a rather
 * large SearchPath property that we don't care about
 */
public class AncestorInfoHandler extends StructHandler {

    @Override
    public Object deserialize(DeserializationContext dc,Type expectedType) 
        throws XMLStreamException {
        
        Type type = dc.getElementType(expectedType);
		Object obj = super.deserialize(dc,type);
		if (dc.json.isNull(obj)) {
			return obj;
		}
		Map result = (Map)obj;
		// Some properties have different name in rest
        renameProperty(dc.json,result,"objectClass","type");
        renameProperty(dc.json,result,"storeID","id");
        renameProperty(dc.json,result,"title","defaultName");

        // searchPath is dropped here, so it never appears in the result and links below are built
        // with a null search path.
        result.remove(dc.json.createString("searchPath"));
        
        // Add the _links meta data if possible
        Object objClass = result.get(dc.json.createString("type"));
        Object id = result.get(dc.json.createString("id"));
        if (!dc.json.isNull(id)) {
            MetaHelper mh = new MetaHelper(dc.json);
            mh.createLinks(result,dc.json.toString(objClass),id,dc.baseURL,null);
        }
        
        return obj;
    }
    
    /**
     * Moves a value to a new key. It does nothing when the old key is absent and overwrites any
     * value already under the new key.
     */
    private void renameProperty(JsonFactory json,Map obj,String oldName, String newName) {
        Object fromName = json.createString(oldName);
        if (obj.containsKey(fromName)) {
            Object value = obj.remove(fromName);
            obj.put(json.createString(newName), value);
        }
    }
    
    @Override
    public void serialize(SerializationContext sc,String tag,Type expectedType,Object value) {
        // read-only type: nothing is written
    }
}
