/*
 * Converts Palette objects to and from JSON request and response bodies for JAX-RS. readFrom
 * parses the body as UTF-8 JSON into a Palette. writeTo sends the palette as a one-element "data"
 * array, after toJson has added a "_meta" block whose self link is built from the palette's "type"
 * and ID. Both directions accept Palette and its subclasses, and getSize reports the length as
 * unknown.
 */
package com.ibm.bi.content.appres.palettes;

import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.json.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.Charsets;

@Provider
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class PaletteProvider implements MessageBodyWriter<Palette>, MessageBodyReader<Palette> {

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations,
			MediaType mediaType) 
	{
		return Palette.class.isAssignableFrom(type);
	}

	@Override
	public Palette readFrom(Class<Palette> type, Type genericType, Annotation[] annotations,
			MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
			throws IOException, WebApplicationException 
	{
		JsonParser parser = new JsonParser(DefaultJsonFactory.instance);
		// The body is decoded as UTF-8 whatever charset the request headers name.
		InputStreamReader reader = new InputStreamReader(entityStream, Charsets.UTF_8);
		// The parsed top-level value is cast to JsonObject, so a body whose root is not a JSON
		// object fails here.
		JsonObject json = (JsonObject) parser.parse(reader);
		Palette palette = new Palette(json);
		palette.removeUnrecognizedProperties();
		return palette;
	}

	@Override
	public long getSize(Palette t, Class<?> type, Type genericType, Annotation[] annotations,
			MediaType mediaType) 
	{
		// Returning -1 tells the JAX-RS runtime that the length is not known in advance.
		return -1;
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations,
			MediaType mediaType) 
	{
		return Palette.class.isAssignableFrom(type);
	}

	@Override
	public void writeTo(Palette t, Class<?> type, Type genericType, Annotation[] annotations,
			MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
			OutputStream entityStream) throws IOException, WebApplicationException 
	{
		JsonObject result = new JsonObject();
		// Even a single palette is sent as a one-element array under "data", giving
		// {"data":[{...,"_meta":{...}}]}.
		result.put("data", new JsonArray(new Object [] { toJson(t) }));
		JsonWriter writer = new JsonWriter(DefaultJsonFactory.instance, true);
		writer.write(entityStream, result);
	}

	static JsonObject toJson(Palette palette) {
		JsonObject paletteJson = palette.getJson();
		// The "_meta" key is put into the object that getJson returns, so any "_meta" already
		// there is replaced.
		paletteJson.put("_meta", makeMetaInformation(palette));
		return paletteJson;
	}
	
	static JsonObject makeMetaInformation(Palette palette) {
		JsonObject _meta = new JsonObject();
		JsonObject links = new JsonObject();
		JsonObject self = new JsonObject();

		_meta.put("links", links);
		links.put("self", self);
		String mimeType = palette.getJson().getString("type");
		self.put("mimeType", mimeType);
		// The URL is the collection name that DocTypeInfo maps the "type" to, plus the ID; a
		// collection "palettes" and ID "abc" give "/bi/v1/palettes/abc".
		self.put("url", "/bi/v1/" + DocTypeInfo.collectionNameForMimeType(mimeType) + "/" +
			palette.getID());

		return _meta;
	}
}
