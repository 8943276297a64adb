/*
 * Builds BaseModel subclasses from JSON by reflection. A target type may be given as either the
 * model class or an array of it. Single objects and arrays come either from a parsed JsonObject or
 * JsonArray, or straight from a Reader. Every created instance goes through the subclass's
 * (JsonObject, HttpServletRequest) constructor, which is expected to call fromJSON.
 */
package com.ibm.bi.notification.models;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.utils.NotificationMessageKeys;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class ModelFactory {
	
	public static BaseModel createModel( JsonObject json, Class<?> type, HttpServletRequest request )
			throws NotificationException {
		
		BaseModel model = null;
		// Unwrapping the array type lets callers pass a parameter type such as Link[].class and
		// still get single Link instances.
		if( type.isArray() ) {
			type = type.getComponentType();
		}
		
		try {
			// The type needs a public (JsonObject, HttpServletRequest) constructor. A missing
			// constructor, a non-BaseModel type, or an exception thrown inside the constructor
			// (for example by fromJSON) all end up as unexpected_error.
			model = (BaseModel) type.getConstructor( JsonObject.class, javax.servlet.http.HttpServletRequest.class ).newInstance(json,request);
		} catch (Exception e) {
			throw new NotificationException(NotificationMessageKeys.unexpected_error, e);
		}
		return model;
	}
	public static BaseModel createModel(Reader reader,Class<?> type, HttpServletRequest request) throws IOException, NotificationException{
		JsonParser parser = new JsonParser();
		// Unlike createBaseModelArray, parse IOExceptions propagate unwrapped here. A non-object
		// document fails the cast with ClassCastException.
		return createModel((JsonObject) parser.parse(reader),type,request); 
	}
	
	@SuppressWarnings("unchecked")
	public static BaseModel[] createBaseModelArray( Reader reader, Class<?> type, HttpServletRequest request )
			throws NotificationException {
		JsonParser parser = new JsonParser();
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();

		try {
			// One bad element, or a non-array document, aborts the whole call with
			// unexpected_error, and no partial result is returned.
			JsonArray array = (JsonArray) parser.parse( reader );
			for (Object o : array) {
				JsonObject json = (JsonObject) o;
				models.add( createModel( json, type, request ) );
			}
		} catch (Exception e) {
			throw new NotificationException( NotificationMessageKeys.unexpected_error, e );
		}

		return models.toArray(new BaseModel[0]);

	}

	@SuppressWarnings("unchecked")
	public static <M extends BaseModel> M[] createModelArray( JsonArray jsonArray, Class<M> type, HttpServletRequest request )
			throws NotificationException {

		ArrayList<M> arrayList = new ArrayList<M>();

		// Each element must be a JsonObject. Exceptions from createModel propagate as they are,
		// with no wrapping.
		for (Object artifact : jsonArray) {
			JsonObject jsonObj = (JsonObject) artifact;
			BaseModel model = createModel( jsonObj, type, request );
			arrayList.add((M) model );
		}

		// Array.newInstance gives an array whose runtime type matches type, so callers really get
		// a Link[] rather than a BaseModel[]. An empty jsonArray yields an empty array.
		return arrayList.toArray( (M[]) Array.newInstance( type, 0 ) );
	}
	
	/**
	 * True for any BaseModel subclass, and for a one-level array of one.
	 */
	public static boolean isModel( Class<?> type ) {
		boolean isModel = false;
		if( type.isArray() ) {
			type = type.getComponentType();
		}
		if( BaseModel.class.isAssignableFrom( type ) ) {
			isModel = true;
		}
		return isModel;
	}
}
