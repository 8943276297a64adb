package com.ibm.bi.collaboration.utilities;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.SoapContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class CollaborationSoapContext extends SoapContext {

	private JsonArray userCapabilities;
	private boolean useTrustedRequests = false;
	
	public CollaborationSoapContext(HttpServletRequest request) {
		super(request);
	}

	@Override
	public void updateFromResponse(Object cmHeader) {
		// The base update runs on every response, even after capabilities are cached.
		super.updateFromResponse(cmHeader);
		
		if (userCapabilities != null) {
			return; // Capabilities are only read once
		}

		// cmHeader must be a Map here. Anything else throws ClassCastException.
		@SuppressWarnings("unchecked")
		Map<String,Object> bibusHeader = (Map<String,Object>) cmHeader;
		JsonObject userCapabilityCache = (JsonObject) bibusHeader.get("userCapabilityCache");
		// If this header has no cache, userCapabilities stays null and the next response is
		// checked again.
		if ( userCapabilityCache != null ) {
			userCapabilities = userCapabilityCache.getArray("userCapabilities");
		}
	}

	/**
	 * Null until some response has supplied a capability cache with a userCapabilities array.
	 */
	public JsonArray getUserCapabilities() {
		return userCapabilities;
	}

	/**
	 * Set whether or not to use trusted requests.
	 * 
	 * This will not create the CAMFactory automatically.
	 */
	public void useTrustedRequests(boolean value) { 
		this.useTrustedRequests = value; 
	}
	
	/**
	 *   Returns true if trusted requests are set (note, this does not necessarily mean the CAMFactory is present for creating a trusted connection)
	 */
	public boolean isTrusted() { 
		return this.useTrustedRequests; 
	}
	
	/**
	 * Set the message trust on the incoming byte array through the shared CMTrustSetter.
	 * 
	 * If the CAMFactory is missing, the request is returned unchanged.
	 */
	public byte[] setMessageTrust(byte[] request) {
		return getTrustSetter().setMessageTrust(request);
	}

// --------------------------------------
// package internal 
// --------------------------------------
	CMTrustSetter getTrustSetter() { 
		// Package-private so a subclass in this package can return another setter.
		return CMTrustSetter.getInstance(); 
	}
}
