/*
 * Converts a single scheduling model to and from a JSON body for the schedule, subscription and
 * execution vendor media types, as the non-array counterpart of BaseModelArrayProvider. Reading
 * passes a UTF-8 reader and the target class to ModelFactory.createModel. Writing serializes
 * whatever the model's toJSON returns. A ScheduleException from either side becomes a
 * WebApplicationException, which JAX-RS reports as a server error by default.
 */
package com.ibm.bi.platform.scheduling.providers;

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
public class BaseModelProvider implements MessageBodyWriter<BaseModel>, MessageBodyReader<BaseModel> {

	@Override
	public boolean isReadable(Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType) {

		if (ModelFactory.isModel(clazz))
			return true;

		return false;
	}

	@Override
	public BaseModel readFrom(Class<BaseModel> model, Type type, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> headers, InputStream entityStream) throws IOException, WebApplicationException {

		// The body is decoded as UTF-8 whatever charset the request declares.
		InputStreamReader reader = new InputStreamReader(entityStream, Charsets.UTF_8);
		BaseModel baseModel = null;
		try {
			baseModel = ModelFactory.createModel(reader, model);
		}
		catch (ScheduleException e) {
			throw new WebApplicationException(e);
		}
		return baseModel;
	}

	@Override
	public long getSize(BaseModel model, Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType) {
		// The length is reported as unknown, so the runtime does not set Content-Length from here.
		return -1;
	}

	@Override
	public boolean isWriteable(Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType) {

		// This is the non-array half of the split with BaseModelArrayProvider: a model class is
		// written here, and an array of model classes goes to the other provider.
		if (!clazz.isArray() && ModelFactory.isModel(clazz))
			return true;

		return false;
	}

	@Override
	public void writeTo(BaseModel model, Class<?> clazz, Type type, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> headers, OutputStream entityStream)
			throws IOException, WebApplicationException {

		JsonWriter rw = new JsonWriter(false);
		try {
			// The toJSON argument is evaluated before write touches the stream, so a conversion
			// failure leaves the body empty.
			rw.write(entityStream, model.toJSON());
		}
		catch (ScheduleException e) {
			throw new WebApplicationException(e);
		}
	}
}
