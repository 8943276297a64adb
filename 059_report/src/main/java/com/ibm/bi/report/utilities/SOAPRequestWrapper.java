/*
 * Reads the whole request body as text, passes it through SOAPRequestProcessor, and serves the
 * rewritten body from memory through getInputStream. In consumer mode the processor also gets the
 * servlet request and the report store ID taken from a request header; otherwise the
 * single-argument overload runs. process must be called before getInputStream, since the
 * replacement stream is set only when process succeeds. On any exception, process logs it, answers
 * with a 400 plain-text error and returns null instead of the wrapper.
 */
package com.ibm.bi.report.utilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SOAPRequestWrapper extends HttpServletRequestWrapper {
	private final static Logger LOGGER = LoggerFactory.getLogger(SOAPRequestWrapper.class);

	private HttpServletResponse servletResponse = null;

	/**
	 * consumerMode picks which processSoapRequest overload runs; canReceiveDetailedErrors decides
	 * whether the stack trace goes into the error body.
	 */
	private boolean consumerMode = false;
	private boolean canReceiveDetailedErrors = false;
	/**
	 * Stays null until process completes without an exception.
	 */
	private ServletInputStream sis = null;
	
	public SOAPRequestWrapper(HttpServletRequest request, HttpServletResponse servletResponse, boolean consumerMode, boolean canReceiveDetailedErrors) {
		super(request);
		this.servletResponse = servletResponse;
		this.consumerMode = consumerMode;
		this.canReceiveDetailedErrors = canReceiveDetailedErrors;
	}

	public SOAPRequestWrapper process() throws IOException {
		try {
	        // The same charset decodes the original body and encodes the rewritten one, so the
	        // bytes handed on match the declared encoding.
	        String requestEncoding = getCharacterEncoding();
	        if(requestEncoding == null) {
	        		requestEncoding = "UTF-8";
	        }
	        HttpServletRequest request = (HttpServletRequest)getRequest();
	        String newSoapRequest = null;
	        // The wrapped request's stream is read to the end here, so afterwards the body is only
	        // available through the overridden getInputStream.
	        String originalSoapRequest = IOUtils.toString(request.getInputStream(), requestEncoding);

	        SOAPRequestProcessor requestProcessor = new SOAPRequestProcessor();
	        if(consumerMode) {
	        		// Comes from the X-RsCMStoreID header and may be null when that header is
	        		// absent.
	        		String reportstoreid = Util.getRsConsumerModeReportStoreId(request);
	        		newSoapRequest = requestProcessor.processSoapRequest(originalSoapRequest, request, reportstoreid);
	        }
	        else {
	        		newSoapRequest = requestProcessor.processSoapRequest(originalSoapRequest);
	        }

	        // create a new input stream out of the string that was just derived from the original input stream
			final ByteArrayInputStream in = new ByteArrayInputStream(newSoapRequest.getBytes(requestEncoding));

			//create a servlet input stream out of the "in" input stream
			ServletInputStream servletInputStream = new ServletInputStream() {
			    @Override
			    public int read() throws IOException { 
			        return in.read();
			    }

			    @Override
			    public boolean isFinished() {
			        // True once every byte of the rewritten body has been read.
			        return in.available() == 0;
			    }

			    @Override
			    public boolean isReady() {
			        // The data is already in memory, so a read never blocks.
			        return true;
			    }

			    @Override
			    public void setReadListener(ReadListener readListener) {
			        // the whole body is in memory: it is available at once
			        try {
			            if (!isFinished()) {
			                readListener.onDataAvailable();
			            }
			            readListener.onAllDataRead();
			        } catch (IOException e) {
			            readListener.onError(e);
			        }
			    }
			};
			this.sis = servletInputStream; 
		} catch (Exception e) {

			LOGGER.error("failed to pre-process SOAP", e);

			String eMsg = e.getMessage();
			// The exception message is left out when null, and the call stack is added only for
			// users allowed detailed errors.
			String error = "Error building full soap request. " + (eMsg != null? eMsg: "") 
					+ "\r\n" + (this.canReceiveDetailedErrors ? Util.printCallStack(e) : "");

			Util.sendError(this.servletResponse, HttpServletResponse.SC_BAD_REQUEST, error);

			// Signals to the caller that an error response has already been sent.
			return null;
		}

		return this;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		// Returns null if process was never called or failed.
		return this.sis;
	}

}
