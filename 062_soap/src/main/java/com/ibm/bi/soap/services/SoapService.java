package com.ibm.bi.soap.services;

import com.ibm.bi.soap.schema.Method;
import com.ibm.bi.soap.schema.SoapDeserializer;
import com.ibm.bi.soap.schema.SoapFaultHandler;
import com.ibm.bi.soap.schema.SoapSerializer;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.schema.TypeLibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * This class represents the running instance of a service class
 */
public abstract class SoapService {
	/**
	 * 30000 milliseconds, which is 30 seconds, passed to the transport as the request timeout.
	 */
	private int DEFAULT_REQUEST_TIMEOUT = 30000;
	protected BiBus bus;

	public SoapService(BiBus bus) {
		this.bus = bus;
	}

	/**
	 * Returns an instance of an handler class which extends {@link SoapFaultHandler}
	 *
	 * @return the fault handler used when parsing responses
	 */
	protected abstract SoapFaultHandler getSoapFaultHandler();
	
	/**
	 * Invoke the SOAP request
	 *
	 * @param m The method to be invoked
	 * @param params the param in name-value pair
	 * @return The return value of the method invoked
	 * @throws Exception
	 */
	protected Object invoke(Method m, Map params) throws Exception {
		return invoke( m, params, DEFAULT_REQUEST_TIMEOUT );
	}
	
	/**
	 * Invoke the SOAP request with time_out
	 *
	 * @param m The method to be invoked
	 * @param params the param in name-value pair
	 * @param requestTimeout The timeout of the request
	 * @return The return value of the method invoked
	 * @throws Exception
	 */
	protected Object invoke(Method m, Map params,int requestTimeout) throws Exception {
		DataStream dataStream =new DataStream();
		// Serialization runs before the try block, so a failure here sends nothing and leaves no
		// response to close.
		List<MimeAttachment> attachments=serializeRequest(m, params, dataStream);
		CloseableHttpResponse response = null;
		try {
			SoapContext ctx = bus.getContext();
			InputStream is = null;
			
		    if (ctx.isTrusted()) {
		        // For a trusted context, the complete serialized message goes through
		        // setMessageTrust, and the returned bytes are sent in place of the original ones.
		        byte[] buf = ctx.setMessageTrust(dataStream.getBytes());
		        is = new ByteArrayInputStream(buf);
		    } else {
		    	is = dataStream.getInputStream();
		    }
			response = bus.getTransport().sendRequest(m.getSoapAction(), ctx, is, attachments, requestTimeout);
			return parseResponse(response, m);
		} finally {
			IOUtils.closeQuietly(dataStream);
			// The response is closed as soon as parseResponse returns, so parsing must read
			// everything it needs from the entity stream before then.
			IOUtils.closeQuietly(response);
		}
	}
	
	/**
	 * Serialize a SOAP request
	 *
	 * @param m The method={@link Method} or operation passed in
	 * @param params The parameters
	 * @param dataStream DataStream object
	 * @return a List of {@link MimeAttachment}
	 */
	private List<MimeAttachment> serializeRequest(Method m, Map params,DataStream dataStream) {
		Object header = bus.getContext().getSoapHeader();
		TypeLibrary typeLib = BiBus.getTypeLibrary();
		Type biBusHeader = typeLib.getSchemaByName("bus").getType("biBusHeader");
		SoapSerializer serializer = new SoapSerializer(typeLib, bus.getJsonFactory());
		List<MimeAttachment> result= serializer.writeSoapRequest(dataStream, header, biBusHeader, m, params);
		// The SOAP header is cleared after it has been written, so it applies to one request only.
		// The reset runs only when writeSoapRequest returns normally.
		bus.getContext().resetSoapHeader();
		return result;
	}
	
	/**
	 * Parse the response 
	 *
	 * @param response
	 * @param m
	 * @return the body of the response
	 * @throws XMLStreamException
	 * @throws {@link SoapException}
	 * @throws IOException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Object parseResponse(CloseableHttpResponse response, Method m) throws XMLStreamException, SoapException, IOException {
		TypeLibrary typeLib = BiBus.getTypeLibrary();
		Type biBusHeader = typeLib.getSchemaByName("bus").getType("biBusHeader");
		SoapDeserializer d = new SoapDeserializer(typeLib, bus.getJsonFactory(), bus.getBaseUrl());
		Map result = d.parseSOAPResponse(response.getEntity().getContent(), 
										biBusHeader, 
										m, 
										getSoapFaultHandler());
		// The context takes its state from the response header before the body is returned to the
		// caller.
		bus.getContext().updateFromResponse(result.get(bus.getJsonFactory().createString("header")));
		
		return result.get(bus.getJsonFactory().createString("body"));
	}
	
	private static class DataStream extends ByteArrayOutputStream {
		DataStream() {
			super();
		}
		
		/**
		 * @return an input stream over the data written so far
		 */
		InputStream getInputStream() {
			// Wraps the internal buffer without copying it. Only the first count bytes are valid.
			return new ByteArrayInputStream(this.buf, 0, this.count);
		}
		
		/**
		 * returns the byte array containing data of the DataStream object
		 * 
		 * @return a byte array
		 */
		byte[] getBytes() {
			// Returns the internal array itself when it is exactly full; otherwise it returns a
			// trimmed copy. For example, a 32-byte buffer holding 20 bytes gives a new 20-byte
			// array.
			if (this.buf.length == this.count) {
				return this.buf;
			} else {
				return Arrays.copyOf(this.buf, this.count);
			}
		}
	}
}
