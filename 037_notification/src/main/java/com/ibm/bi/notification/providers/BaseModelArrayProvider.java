/*
 * Converts arrays of notification models to and from JSON bodies for the two notification media
 * types, as a JAX-RS provider. On reading, the body is decoded as UTF-8 and handed, with the
 * declared type and the injected servlet request, to ModelFactory.createBaseModelArray. On
 * writing, each model's toJSON result is collected into one JsonArray, which is then written as
 * UTF-8 in a single call. Model failures are rethrown as WebApplicationException so they travel
 * through the JAX-RS runtime as web errors.
 */
package com.ibm.bi.notification.providers;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.models.BaseModel;
import com.ibm.bi.notification.models.ModelFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.Charsets;

/**
 * The Class BaseModelArrayProvider.
 */
@Provider
@Produces({
    "application/vnd.ibm.bi.notification+json", "application/vnd.ibm.bi.notification-state+json"
})
@Consumes({
    "application/vnd.ibm.bi.notification+json", "application/vnd.ibm.bi.notification-state+json"
})
public class BaseModelArrayProvider implements
    MessageBodyWriter<BaseModel[]>,
    MessageBodyReader<BaseModel[]>
{

  // Injected per request by the JAX-RS runtime and passed on to ModelFactory when models are
  // built.
  @Context
  protected HttpServletRequest request;


  @Override
  public boolean isReadable(
      Class<?> type,
      Type genericType,
      Annotation[] annotations,
      MediaType mediaType)
  {
    // we only support the class type if its one of our models (i.e. a subclass of BaseModel)
    if (ModelFactory.isModel(type))
    {
      // Acceptance is decided only by ModelFactory.isModel on the requested class; the media type
      // is already limited by the class-level @Consumes.
      return true;
    }
    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.ws.rs.ext.MessageBodyReader#readFrom(java.lang.Class, java.lang.reflect.Type,
   * java.lang.annotation.Annotation[], javax.ws.rs.core.MediaType,
   * javax.ws.rs.core.MultivaluedMap, java.io.InputStream)
   */
  @Override
  public BaseModel[] readFrom(
      Class<BaseModel[]> type,
      Type genericType,
      Annotation[] annotations,
      MediaType mediaType,
      MultivaluedMap<String, String> httpHeaders,
      InputStream entityStream) throws IOException,
      WebApplicationException
  {
    // The charset is fixed to UTF-8, whatever charset parameter the media type carries.
    InputStreamReader reader = new InputStreamReader(entityStream, Charsets.UTF_8);

    try
    {
      // let's create a model based on the reader
      return ModelFactory.createBaseModelArray(reader, type, request);
    }
    catch (NotificationException e)
    {
      throw new WebApplicationException(e);
    }
  }



  /*
   * (non-Javadoc)
   *
   * @see javax.ws.rs.ext.MessageBodyWriter#getSize(java.lang.Object,
   * java.lang.Class, java.lang.reflect.Type, java.lang.annotation.Annotation[],
   * javax.ws.rs.core.MediaType)
   */
  @Override
  public long getSize(
      BaseModel[] models,
      Class<?> type,
      Type genericType,
      Annotation[] annotations,
      MediaType mediaType)
  {
    // -1 tells the JAX-RS runtime the length is not known in advance, so it takes it from what
    // writeTo emits.
    return -1;
  }

  @Override
  public boolean isWriteable(
      Class<?> type,
      Type genericType,
      Annotation[] annotations,
      MediaType mediaType)
  {
    // Only array types are accepted here; BaseModelProvider's isWriteable excludes arrays, so
    // single models and arrays go to separate writers.
    if (type.isArray() && ModelFactory.isModel(type))
    {
      return true;
    }

    return false;
  }


  /*
   * (non-Javadoc)
   *
   * @see javax.ws.rs.ext.MessageBodyWriter#writeTo(java.lang.Object,
   * java.lang.Class, java.lang.reflect.Type, java.lang.annotation.Annotation[],
   * javax.ws.rs.core.MediaType, javax.ws.rs.core.MultivaluedMap,
   * java.io.OutputStream)
   */
  @Override
  public void writeTo(
      BaseModel[] models,
      Class<?> type,
      Type genericType,
      Annotation[] annotations,
      MediaType mediaType,
      MultivaluedMap<String, Object> httpHeaders,
      OutputStream entityStream
      )
          throws IOException, WebApplicationException
  {
    // Everything is built in memory first: if any model's toJSON fails, the exception is thrown
    // before a single byte reaches entityStream.
    JsonArray array = new JsonArray();

    for (BaseModel model : models)
    {
      try
      {
        array.add(model.toJSON());
      }
      catch (NotificationException e)
      {
        throw new WebApplicationException(e);
      }
    }

    // Models appear in the array in input order, so an input of two models gives their two JSON
    // objects in that same order.
    entityStream.write(array.toString().getBytes(Charsets.UTF_8));
  }
}
