package com.ibm.bi.soap.schema.handlers;

import com.ibm.bi.json.JsonParser;
import com.ibm.bi.json.JsonWriter;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.Property;
import com.ibm.bi.soap.schema.SerializationContext;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * This property just have a string value that contains a json object
 * This property handler just parse it or write it as object
 */
public class JsonDeSerializingHandler extends DefaultPropertyHandler {

    @Override
    public Object deserialize(DeserializationContext dc,Property prop) 
        throws XMLStreamException {
        // Get the String represnetation first and then parse it
        Object strvalue = super.deserialize(dc,prop);
        // A null or empty element gives an empty object, never JSON null.
        if (dc.json.isNull(strvalue) || dc.json.toString(strvalue).isEmpty()) {
        	// null is treated as an empty object
            return dc.json.createObject();
        }
        JsonParser parser = new JsonParser(dc.json);
        try {
            // An IOException from the parser is rethrown as XMLStreamException.
            return parser.parse(new StringReader(dc.json.toString(strvalue)));
        } catch (IOException ioe) {
            throw new XMLStreamException(ioe);
        }
    }

    @Override
    public void serialize(SerializationContext sc, Property prop,Object value) {
        // A null value goes to the default handler unchanged; any value that is not a Map is
        // refused.
        if (!sc.json.isNull(value)) {
            if (!(value instanceof Map)) {
                throw new IllegalArgumentException("Property '" + prop.getName() + "' conains invalid value type " + value.getClass().getCanonicalName());
            }
            // An empty object is written as an empty string rather than as "{}".
            if (((Map)value).isEmpty()) {
                value = sc.json.createString("");
            } else {
                // write the json data as string to the output stream
                // Use the no formatting to make the string smaller 
                JsonWriter wrt = new JsonWriter(sc.json,/* formatted */false);
                StringWriter sw = new StringWriter();
                try {
                    wrt.write(sw,value);
                } catch (IOException e) {
                    // serialize declares no checked exceptions, so the IOException is wrapped in
                    // an unchecked one.
                    throw new RuntimeException(e);
                }
                value = sc.json.createString(sw.toString());
            }
        }
        super.serialize(sc,prop,value);
    }

}
