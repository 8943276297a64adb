/*
 * Connects JAX-RS entity I/O to JsonParser and to the toString() text of JSON values. Reading
 * peeks at the body to return null when it is empty. It parses the body, turns parse errors into
 * 400, and copies a plain JsonObject into the requested subclass when needed. Writing wraps an
 * accepted Collection in a JsonArray and writes its text in the media type's charset, which
 * defaults to UTF-8.
 */
package com.ibm.bi.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * JAX-RS reader and writer of JsonObject and JsonArray entities and of their subclasses (a JsonObject
 * subclass is read as a JsonObject and copied into a new instance of it), and writer of a Collection whose
 * declared elements are JSON values (written as a JsonArray; other collections are left to another writer), for application/json, any other JSON media type (+json) and a missing or wildcard media type.
 * An empty request body reads as null; a malformed one is answered with 400.
 */
@Provider
@Produces({ MediaType.APPLICATION_JSON, "*/*" })
@Consumes({ MediaType.APPLICATION_JSON, "*/*" })
public class JsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object>
{
	private static boolean isJson(MediaType mediaType)
	{
		// A null media type or a wildcard counts as JSON. For example application/vnd.api+json
		// matches, but text/plain does not.
		return mediaType == null || mediaType.isWildcardType() || mediaType.isWildcardSubtype()
				|| mediaType.getSubtype().equals("json") || mediaType.getSubtype().endsWith("+json");
	}

	private static Charset charset(MediaType mediaType)
	{
		String name = mediaType == null ? null : mediaType.getParameters().get(MediaType.CHARSET_PARAMETER);
		// An unknown charset name makes Charset.forName throw UnsupportedCharsetException.
		return name == null ? StandardCharsets.UTF_8 : Charset.forName(name);
	}

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType)
	{
		// Subclasses of JsonObject are accepted, but only JsonArray itself.
		return (JsonObject.class.isAssignableFrom(type) || type == JsonArray.class) && isJson(mediaType);
	}

	@Override
	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException
	{
		// Peeking one byte tells an empty body from content. unread puts it back so the parser
		// still sees the whole body.
		PushbackInputStream in = new PushbackInputStream(entityStream);
		int first = in.read();
		// Only a body with no bytes reads as null. A whitespace-only body reaches the parser and
		// becomes 400.
		if (first == -1)
			return null;
		in.unread(first);
		Object value;
		try {
			// A new JsonParser per call, because a parser keeps the state of the parse in
			// progress.
			value = new JsonParser().parse(new InputStreamReader(in, charset(mediaType)));
		}
		catch (IOException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
		// The parser only makes plain JsonObjects, so a requested subclass is filled through its
		// no-arg constructor.
		if (!type.isInstance(value) && JsonObject.class.isAssignableFrom(type) && value instanceof JsonObject) {
			try {
				JsonObject typed = (JsonObject) type.getDeclaredConstructor().newInstance();
				typed.putAll((JsonObject) value);
				value = typed;
			}
			catch (ReflectiveOperationException e) {
				// The body was valid here; failing to construct the subclass is reported as an
				// IOException, not a 400.
				throw new IOException("Cannot create a " + type.getName() + ": " + e, e);
			}
		}
		// For example, a JSON array sent where a JsonObject is expected ends here with 400.
		if (!type.isInstance(value))
			throw new BadRequestException("The request body is not a " + type.getSimpleName());
		return value;
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType)
	{
		return (JsonObject.class.isAssignableFrom(type) || JsonArray.class.isAssignableFrom(type)
				|| Collection.class.isAssignableFrom(type) && isJsonValue(genericType)) && isJson(mediaType);
	}

	private static boolean isJsonValue(Type collectionType)
	{
		// A raw Collection without type arguments is not accepted.
		if (!(collectionType instanceof ParameterizedType))
			return false;
		Type element = ((ParameterizedType) collectionType).getActualTypeArguments()[0];
		Class<?> raw = element instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) element).getRawType()
				: element instanceof Class ? (Class<?>) element : Object.class;
		// List<Long> and List<Map<String,Object>> pass; List<java.util.Date> does not.
		return raw == String.class || raw == Boolean.class || Number.class.isAssignableFrom(raw)
				|| java.util.Map.class.isAssignableFrom(raw) || Collection.class.isAssignableFrom(raw);
	}

	@Override
	public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType)
	{
		// -1 tells JAX-RS the length is not known in advance.
		return -1;
	}

	@Override
	public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException
	{
		Object json = t instanceof Collection && !(t instanceof JsonArray) ? new JsonArray((Collection<?>) t) : t;
		entityStream.write(json.toString().getBytes(charset(mediaType)));
	}
}
