/*
 * Looks up one content store object by its path and turns it into a small JSON description holding
 * its path, storeID and objectClass. getRunnableObject drives the work. getCMObject runs a query
 * that asks for only those two properties, reusing the BI bus header of the envelope given to the
 * constructor. getProperty then pulls each trimmed value text out of the returned item. A failed
 * query or a missing object is rethrown as RestBridgeRuntimeException.
 */
package com.ibm.bi.rest.bridge.cm;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.bridge.exception.RestBridgeRuntimeException;

import java.util.NoSuchElementException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class CMQueryHandler {
	private final static Logger logger = Hierarchy.getDefaultHierarchy().getLoggerFor(CMQueryHandler.class.getName());
	private BIBusEnvelope requestEnvelope;
	
	public CMQueryHandler(BIBusEnvelope requestEnvelope) {
		this.requestEnvelope = requestEnvelope;
	}
	
	/**
	 * Returns, for example, {"path": objectPath, "id": storeID text, "type": objectClass text}. A
	 * property without a value element throws a plain NoSuchElementException, which is not wrapped
	 * because getProperty runs outside the try in getCMObject.
	 */
	public JsonObject getRunnableObject(String objectPath) {
		logMethodCall("getRunnableObject(String)");
		CMClass cmObject = getCMObject(objectPath);
		JsonObject runnableObject = 
			new JsonObject()
				.set("path", objectPath)
				.set("id", getProperty(cmObject, "storeID"))
				.set("type", getProperty(cmObject, "objectClass"));
		
		if (logger.isDebugEnabled()) {
			logger.debug("runnableObject json: " + runnableObject);
		}
		return runnableObject;
	}
	
	private CMClass getCMObject(String objectPath) {
		logMethodCall("getCMObject(String)");
		ContentManagerQueryCommand queryCommand = new ContentManagerQueryCommand(objectPath);
		queryCommand.addQueryPropertyName("objectClass");
		queryCommand.addQueryPropertyName("storeID");
		// The header must be copied from the incoming request's envelope before execute, so that
		// the query is sent with it.
		requestEnvelope.copyBiBusHeaderTo(queryCommand.getRequestEnvelope());
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Calling CM to fetch the object: " + objectPath);
			}
			queryCommand.execute();
			CMClass cmObject = queryCommand.getFirstResultClass();
			if (logger.isDebugEnabled()) {
				logger.debug("Fetched CM object: " + cmObject.getItemElement().asXML());
			}
			return cmObject;
		} catch (CommandExecutionException ex) {
			throw new RestBridgeRuntimeException("CM query for the object '" + objectPath + "' has failed.", ex);
		} catch (NoSuchElementException ex) {
			throw new RestBridgeRuntimeException("CM object not found: " + objectPath, ex);
		}
	}
	
	private String getProperty(CMClass cmObject, String propertyName) {
		logMethodCall("getProperty(CMClass, String)");
		Element propertyElement = cmObject.getPropertyAsElement(propertyName);
		Element value = propertyElement.element("value");
		if (value == null) {
			throw new NoSuchElementException("Missing value element for property '" + propertyName + "'");
		}
		return value.getText().trim();
	}
	
	private void logMethodCall(String methodName) {
		if (logger.isDebugEnabled()) {
			logger.debug("Calling " + methodName);
		}
	}

}
