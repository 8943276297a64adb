/*
 * Converts arrays of scheduling models to and from JSON bodies for the schedule, subscription and
 * execution vendor media types. JAX-RS first calls isReadable or isWriteable, and only then
 * readFrom or writeTo. Parsing is handed to ModelFactory, and serialization to each model's
 * toJSON. A ScheduleException from either side is wrapped in WebApplicationException, so the
 * runtime turns it into an error response.
 */
package com.ibm.bi.platform.scheduling.providers;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonWriter;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.ibm.bi.platform.scheduling.models.ModelFactory;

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
@Produces({ "application/vnd.ibm.bi.platform.schedule+json",
		"application/vnd.ibm.bi.platform.subscription+json",
		"application/vnd.ibm.bi.platform.execution+json" })
@Consumes({ "application/vnd.ibm.bi.platform.schedule+json",
		"application/vnd.ibm.bi.platform.subscription+json",
		"application/vnd.ibm.bi.platform.execution+json" })
public class BaseModelArrayProvider implements MessageBodyWriter<BaseModel[]>, MessageBodyReader<BaseModel[]> {

	@Override
	public boolean isReadable(Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType) {

		// Whether the body can be read rests entirely on ModelFactory.isModel for the requested
		// class.
		if (ModelFactory.isModel(clazz))
			return true;

		return false;
	}

	@Override
	public BaseModel[] readFrom(Class<BaseModel[]> model, Type type, Annotation[] annotations,
			MediaType mediaType, MultivaluedMap<String, String> headers, InputStream entityStream)
			throws IOException, WebApplicationException {

		// The body is always decoded as UTF-8; a charset parameter on the media type is not
		// consulted.
		InputStreamReader reader = new InputStreamReader(entityStream, Charsets.UTF_8);
		try {
			return ModelFactory.createBaseModelArray(reader, model);
		}
		catch (ScheduleException e) {
			throw new WebApplicationException(e);
		}
	}

	@Override
	public long getSize(BaseModel[] model, Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType) {
		// Returning -1 tells JAX-RS the length is unknown, so no Content-Length comes from this
		// provider.
		return -1;
	}

	@Override
	public boolean isWriteable(Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType) {

		// Only array classes pass here, while BaseModelProvider accepts only non-array ones, so a
		// model class and an array of it go to different providers.
		if (clazz.isArray() && ModelFactory.isModel(clazz))
			return true;

		return false;
	}

	@Override
	public void writeTo(BaseModel[] models, Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> headers, OutputStream entityStream)
			throws IOException, WebApplicationException {

		// Every model is converted before anything is written, so a failing toJSON aborts with
		// nothing on the stream. An empty array is written as an empty JSON array.
		JsonArray obj = new JsonArray();
		for (BaseModel model : models) {
			try {
				obj.add(model.toJSON());
			}
			catch (ScheduleException e) {
				throw new WebApplicationException(e);
			}
		}
		JsonWriter rw = new JsonWriter(false);
		rw.write(entityStream, obj);
	}
}
