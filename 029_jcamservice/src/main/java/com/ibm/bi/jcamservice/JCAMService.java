package com.ibm.bi.jcamservice;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Implementation of the JCAM message handler 
 */
public class JCAMService extends BasicHandler {

	private static final Logger LOGGER = Hierarchy.getDefaultHierarchy().getLoggerFor(JCAMService.class.getName());
	
	private CSKSyncer cskSyncer;
	
	public JCAMService() {
		super(LOGGER);
		cskSyncer = new CSKSyncer();
	}
	
	/**
	 * Constructor taking the CSK syncer to use
	 * @param theCskSyncer
	 */
	JCAMService(CSKSyncer theCskSyncer) {
		// Package-private, so only code in this package can supply its own syncer.
		super(LOGGER);
		cskSyncer = theCskSyncer;
	}
	
	/**
	 * Invoke the JCAM Service and synchronize the CSK named in the request
	 *  
	 * @param mc the message context
	 */
	public void invokeImpl(MessageContext mc) throws PogoException {
		// Retrieve the request BIBusEnvelope 
		BIBusEnvelope requestEnv = (BIBusEnvelope)mc.getProperty("request.envelope");

		// Read the key identifier from the request body
		String keyid = null;
		InputStream is = (InputStream) mc.getProperty("request.body");
		try {
			if(is != null) {
				JSONObject jsonObj = JSONObject.parse(is);
				// A body without "keyid" leaves it null, so no key is synced and the request is
				// still accepted.
				keyid = (String)jsonObj.get("keyid");
			}
		
		} catch (IOException e1) {
			LOGGER.error("Error trying to parse key sync request " + e1.getLocalizedMessage());
		}
		
		// sync the current CSK, or the CSK with the given identifier
		try {
			if (keyid != null) {
				// "csk" selects the current key; any other value is decoded as a Base64 digest.
				if ("csk".equals(keyid)) {
					cskSyncer.syncCurrentCSK();
				} else { 	
					cskSyncer.syncCSKWithId(keyid);
				}
			}
		} catch (CAMCryptoException e) {
			LOGGER.error("Error trying to sync CSK " + keyid + " " + e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			LOGGER.error("Error trying to sync CSK " + keyid + " " + e.getLocalizedMessage());
		}
		
		// Set the response HTTP status and set the response to the accepted JSON
		mc.setResponseName("jcamresponse");
		// Always 202: parse and sync errors caught above are only logged, so they never change the
		// status.
		mc.setProperty("jcamresponse.status_code", Integer.toString(202));
		mc.setProperty("jcamresponse.envelope", requestEnv);

		StringBuilder dispAttachment = new StringBuilder();
		dispAttachment.append("Content-Type: application/json; charset=utf-8");
		// Two CRLFs end the attachment's header block; the JSON body follows the blank line.
		dispAttachment.append("\r\n");
		dispAttachment.append("\r\n");
		dispAttachment.append("{\"status\": \"accepted\"}");
		
		// Create the response
		List<InputStream> attachments = new ArrayList<InputStream>();
		try {
			attachments.add(new ByteArrayInputStream(dispAttachment.toString().getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			
		}
		// Attachments are handed over as an iterator over the single JSON part.
		mc.setProperty("jcamresponse.attachments", attachments.iterator());
	}

	public synchronized void configure(Configuration theConfiguration) {
	}

	public synchronized void dispose() {
	}

	public synchronized void reconfigure(Configuration theConfiguration) {
	}
	

}
