package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.Type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

/**
 * Handler for abstract Base class 
 * In case the type in the object is different than the expected one, the
 * serialized type will be used
 */
public class BaseClassHandler extends StructHandler {

	public static final String TYPE_PROPERTY = "type";

	@Override
	public Object deserialize(DeserializationContext dc,Type exptectedType) 
		throws XMLStreamException {
		
		Type type = dc.getElementType(exptectedType);
		Object obj = super.deserialize(dc,type);
		if (dc.json.isNull(obj)) {
			return obj;
		}
		Map result = (Map)obj;
		// Some properties have different name in rest
		mapPropertyNames(dc.json,result,true);
		// Records the resolved element type, which may be a subclass of the expected one, and
		// overwrites any existing "type" value.
		result.put(dc.json.createString(TYPE_PROPERTY),dc.json.createString(type.getName()));
		createLinks(dc,result,type);
		return obj;
	}
	
	/**
	 * Renames are collected first and applied after the loop, because changing the map while
	 * iterating its entrySet would throw ConcurrentModificationException. The list holds pairs:
	 * old key at an even index, new key right after it. Names that mapProperty maps to null keep
	 * their name.
	 */
	private void mapPropertyNames(JsonFactory json,Map result,boolean toRest) {
		ArrayList renamed = new ArrayList();
		for (Map.Entry entry : (Set<Map.Entry>)result.entrySet()) {
			String propName = json.toString(entry.getKey());
			String mappedName = PropEnumHandler.mapProperty(propName,toRest);
			if (mappedName != null) {
				renamed.add(entry.getKey());
				renamed.add(json.createString(mappedName));
			}
		}
		for (int i = 0; i < renamed.size(); i+=2) {
			Object value = result.remove(renamed.get(i));
			result.put(renamed.get(i+1), value);
		}
	}
	
	/**
	 * Links need an id; searchPath is passed on and may be null.
	 */
	private void createLinks(DeserializationContext dc,Map obj,Type type) {
		Object jsStoreID = obj.get(dc.json.createString("id"));
		if (dc.json.isNull(jsStoreID)) {
			return;
		}
		Object jsSearchPath = obj.get(dc.json.createString("searchPath"));
        MetaHelper metaHelper = new MetaHelper(dc.json);
        metaHelper.createLinks(obj,type.getName(),jsStoreID,dc.baseURL,jsSearchPath);
	}

    @Override
    public void serialize(SerializationContext sc,String tag,  Type exptectedType, Object value) {
        if (sc.json.isNull(value)) {
            super.serialize(sc,tag,exptectedType,value);
            return;
        }
        Map item = new LinkedHashMap((Map)value);
        // The type is removed from a copy of the caller's map. With no type, an unknown type, or one not
        // derived from the expected type, the expected type is used.
        Type useType = exptectedType;
        Object otype = item.remove(sc.json.createString(TYPE_PROPERTY));
        if (!sc.json.isNull(otype)) {
            String stype = sc.json.toString(otype);
            // xsd types are looked up first, then bus types.
            Type subType = sc.getType("xsd",stype);
            if (subType == null) {
                subType = sc.getType("bus",stype);
            }
            // if type exists and it is subclass of the expected type, then actually use it
            if ((subType != null) && (subType.isSubclassOf(exptectedType))) {
                useType = subType;
            }
        }        
        // Names go back to their SOAP form before the struct is written.
        mapPropertyNames(sc.json,item,false);
        super.serialize(sc,tag,useType,item);
    }

}
