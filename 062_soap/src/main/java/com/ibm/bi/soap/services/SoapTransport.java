package com.ibm.bi.soap.services;

import java.io.InputStream;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * All SOAP access is done through this interface. 
 *
 */
public interface SoapTransport {

	/**
	 * Send soap request to BIbus
	 * 
	 * @param soapAction the SOAP action of the request
	 * @param ctx Context of the request
	 * @param sis input stream that contains the SOAP message
	 * @return  HttpResponse
	 * @throws Exception
	 */
	public CloseableHttpResponse sendRequest(String soapAction, SoapContext ctx, InputStream sis) throws Exception;

	/**
	 * Send soap request to BIbus within the specified time
	 * 
	 * @param soapAction the SOAP action of the request
	 * @param ctx Context of the request
	 * @param sis input stream that contains the SOAP message
	 * @param timeout the timeout of the request in milliseconds
	 * @return  HttpResponse
	 * @throws Exception
	 */
	public CloseableHttpResponse sendRequest(String soapAction, SoapContext ctx, InputStream sis, int timeout) throws Exception;

	/**
	 * Send soap request to BIbus within the specified time
	 * 
	 * @param soapAction the SOAP action of the request
	 * @param ctx Context of the request
	 * @param sis input stream that contains the SOAP message
	 * @param attachments THe list of the attachment
	 * @param timeout the timeout of the request in milliseconds
	 * @return  HttpResponse
	 * @throws Exception
	 */
	public CloseableHttpResponse sendRequest(String soapAction, SoapContext ctx, InputStream sis,
			List<MimeAttachment> attachments, int timeout) throws Exception ;

}
