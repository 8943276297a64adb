/*
 * Builds the bus SOAP header for a report request. It starts from the inherited default header, or
 * from an empty object when setDoDefaultSoapHeader(false) was called. It then adds the request's
 * authenticity token, CAF context ID and tracking object from the BusRequestContext.
 */
package com.ibm.bi.report.utilities;

import com.ibm.bi.soap.services.SoapContext;

import java.util.Map;

public class ReportSoapContext extends SoapContext {
	private BusRequestContext context;
	private boolean doDefaultSoapHeader = true;

	public ReportSoapContext (BusRequestContext context) {
		super(context.getRequest());

		this.context = context;
		this.setRoutingServerGroup(context.getRoutingServerGroup());
	}
	
	@Override
	public Object getSoapHeader() {
		 Map biBusHeader = this.doDefaultSoapHeader
			? (Map)super.getSoapHeader()
			: json.createObject();

		if (Util.containsString(this.context.getAuthenticityToken())) {
			// An existing CAM map from the default header is reused so its other entries stay;
			// only the authenticityToken key is replaced.
			Map cam = (Map)biBusHeader.get(json.createString("CAM"));

			if (cam == null) {
				cam = json.createObject();
			}

			cam.put(json.createString("authenticityToken"), json.createString(context.getAuthenticityToken()));
			biBusHeader.put(json.createString("CAM"), cam);
		}

		if (Util.containsString(this.context.getCafContextID())) {
			Map caf = (Map)biBusHeader.get(json.createString("CAF"));

			if (caf == null) {
				caf = json.createObject();
			}

			caf.put(json.createString("contextID"), json.createString(context.getCafContextID()));
			biBusHeader.put(json.createString("CAF"), caf);			
		}

		if (this.context.getBusTracking() != null) {
			// Tracking is put whole, replacing any tracking entry the default header carried.
			biBusHeader.put(json.createString("tracking"), context.getBusTracking());
		}

		return biBusHeader;
	}
	
	public BusRequestContext getBusRequestContext() {
		return this.context;
	}

	public void setDoDefaultSoapHeader (boolean doDefaultSoapHeader) {
		this.doDefaultSoapHeader = doDefaultSoapHeader;
	}
}
