/*
 * Writes lists of Palette as JSON in JAX-RS responses. isWriteable accepts only a List whose
 * generic type has exactly Palette as its argument. writeTo converts each palette in list order
 * and wraps the array in one object before writing it to the entity stream. getSize does not
 * report a length in advance.
 */
package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes the palette lists (GenericEntity of List&lt;Palette&gt;) of PaletteResourceImpl as JSON: every palette as
 * PaletteProvider writes one, in one "data" array, e.g. {"data":[{..., "_meta":{...}}, ...]}.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class PaletteListProvider implements MessageBodyWriter<List<Palette>> {

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// The check needs the generic type: a raw List is not a ParameterizedType and is refused,
		// and any argument other than Palette.class itself fails the == comparison.
		return List.class.isAssignableFrom(type) && genericType instanceof ParameterizedType
				&& ((ParameterizedType) genericType).getActualTypeArguments()[0] == Palette.class;
	}

	@Override
	public long getSize(List<Palette> t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// -1 tells the runtime the length is unknown.
		return -1;
	}

	@Override
	public void writeTo(List<Palette> palettes, Class<?> type, Type genericType, Annotation[] annotations,
			MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
			throws IOException, WebApplicationException {
		JsonArray data = new JsonArray();
		// The list order is kept, and an empty list gives {"data":[]}.
		for (Palette palette : palettes) {
			data.add(PaletteProvider.toJson(palette));
		}
		JsonObject result = new JsonObject();
		result.put("data", data);
		new JsonWriter(DefaultJsonFactory.instance, true).write(entityStream, result);
	}
}
