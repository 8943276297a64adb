package com.ibm.bi.content.apps.soap_handlers;

import com.ibm.bi.content.apps.utils.CryptoHelper;
import com.ibm.bi.soap.schema.Property;
import com.ibm.bi.soap.schema.SerializationContext;
import com.ibm.bi.soap.schema.handlers.DefaultPropertyHandler;

public class EncryptingPropHandler extends DefaultPropertyHandler {
	CryptoHelper crypto;
	
	/**
	 * Constructor.
	 */
	public EncryptingPropHandler() {
		this(new CryptoHelper() );
	}
	
	public EncryptingPropHandler(CryptoHelper cryptoHelper) {
		this.crypto = cryptoHelper;
	}
	
	@Override
	public void serialize(SerializationContext sc, Property prop,
			Object value) {
		if ( sc.json.isNull(value) ) {
			super.serialize(sc, prop, value);
			return;
		}
		
		// get the value as a string
		String propValue = sc.json.toString(value).trim();
		
		// see if it starts with <credential> and if so that it does not have an <encryptedValue> in it yet
		if ( (propValue.startsWith("<credential>") && propValue.indexOf("<encryptedValue>")==-1) 
				|| propValue.startsWith("<credentials>") ) {
			// wrap the value in an encryptedValue tag and replace the incoming value
			StringBuilder buf= new StringBuilder(256);
			buf.append("<credential>")
				.append("<encryptedValue>").append(this.crypto.encryptString(propValue)).append("</encryptedValue>")
			    .append("</credential>");
			   
			value = sc.json.createString(buf.toString());
		}

		super.serialize(sc, prop, value);
	}
}
