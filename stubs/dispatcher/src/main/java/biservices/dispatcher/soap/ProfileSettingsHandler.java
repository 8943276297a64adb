/*
 * Stand-in for the dispatcher: how it reads userProfileSettings (JSON text) of roles, sessions and accounts. The SOAP
 * layer writes settings left empty as "" (JsonDeSerializingHandler); the dispatcher reads "" as no settings.
 */
package biservices.dispatcher.soap;

import com.ibm.bi.json.JsonParser;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.Property;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.handlers.DefaultPropertyHandler;
import com.ibm.bi.soap.schema.handlers.JsonDeSerializingHandler;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.stream.XMLStreamException;

final class ProfileSettingsHandler extends DefaultPropertyHandler {

	private final JsonDeSerializingHandler writer = new JsonDeSerializingHandler();

	@Override
	public Object deserialize(DeserializationContext dc, Property prop) throws XMLStreamException {
		Object text = super.deserialize(dc, prop);
		if (dc.json.isNull(text) || dc.json.toString(text).isEmpty()) {
			return dc.json.createObject();
		}
		try {
			return new JsonParser(dc.json).parse(new StringReader(dc.json.toString(text)));
		} catch (IOException e) {
			throw new XMLStreamException(e);
		}
	}

	@Override
	public void serialize(SerializationContext sc, Property prop, Object value) {
		writer.serialize(sc, prop, value);
	}
}
