/*
 * Wraps the platform SOAP bus to add, delete and query notifications for a content object given by
 * its path. The constructor gets a transport from the factory singleton and builds a SoapContext
 * from the incoming servlet request, then joins them into a BiBus kept for the life of the
 * instance. The protected create methods let a subclass swap out each part. Every bus failure is
 * rethrown as a NotificationException carrying a failure key and the object path.
 */
package com.ibm.bi.notification.utils;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.soap.services.SoapTransport;
import com.ibm.bi.soap.services.SoapTransportFactory;

import javax.servlet.http.HttpServletRequest;

public class DeliveryService {

	protected BiBus bus;

	/**
	 * The transport and context are built before the bus, which needs both; an Exception from
	 * createTransport escapes the constructor unwrapped.
	 */
	public DeliveryService( HttpServletRequest request ) throws Exception {
		SoapTransport transport = createTransport();
		bus = createBiBus( transport, createSoapContext(request) );
	}

	protected SoapTransport createTransport() throws Exception {
		SoapTransportFactory factory = SoapTransportFactory.getInstance();
		return factory.create();
	}

	protected BiBus createBiBus( SoapTransport transport, SoapContext sc ) {
		return new BiBus(transport, sc, "/");
	}
	
	protected SoapContext createSoapContext( HttpServletRequest request ) {
		return new SoapContext(request);
	}

	public void addNotification( String objectPath ) throws NotificationException {
		try {
			bus.deliveryService.addNotification( objectPath );
		} catch (Exception e) {
			throw new NotificationException(NotificationMessageKeys.notification_add_failed, e, objectPath);
		}
	}

	public void deleteNotification( String objectPath ) throws NotificationException {
		try {
			bus.deliveryService.deleteNotification( objectPath );
		} catch (Exception e) {
			throw new NotificationException(NotificationMessageKeys.notification_delete_failed, e, objectPath);
		}
	}

	@SuppressWarnings("unchecked")
	public boolean queryNotification( String objectPath ) throws NotificationException {
		boolean state = false;
		try {
			JsonObject result = new JsonObject();
			// Copying the raw result into a JsonObject gives access to containsKey and getArray.
			result.putAll(bus.deliveryService.queryNotification( objectPath ));
			// With no details list, or no detail holding a status, state stays false and the
			// method returns false.
			if ( result.containsKey("details") ) {
				JsonArray details = result.getArray("details");
				for ( int i=0; i < details.size(); i++ ) {
					JsonObject detail = details.getObject(i);
					if ( detail.containsKey("status") ) {
						// notification is turned on
						state = detail.getString("status").equals("on");
						// Only the first detail that has a status counts, and any value other than
						// "on" gives false.
						break;
					}
				}
			}
		} catch (Exception e) {
			throw new NotificationException(NotificationMessageKeys.notification_query_failed, e, objectPath);
		}
		return state;
	}
}
