/*
 * Filters every incoming request. It wraps the request so the transaction header is rewritten for
 * this hop, then fills the thread's MDC with the transaction ids and request details before
 * passing the wrapped request down the chain.
 */
package com.ibm.bi.logging.glug.support.web;

import com.ibm.bi.logging.glug.support.BITransactionHeader;

import java.io.IOException;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.HeaderElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.spi.MDCAdapter;

/**
 * a filter that just handles our own internal transaction protocol
 *
 */
@WebFilter(urlPatterns = { "/*" }, dispatcherTypes = DispatcherType.REQUEST)
public class BITransactionFilter implements Filter {
	private static final Logger LOGGER = LoggerFactory.getLogger(BITransactionFilter.class);
	
	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		
		final P2PDRequestWrapper requestWrapper = new P2PDRequestWrapper((HttpServletRequest) request);
		
		final MDCAdapter mdc = MDC.getMDCAdapter();
		// MDC is per thread and container threads are reused, so keys from an earlier request are
		// cleared before this one and again, in finally, after it.
		mdc.clear();
		try {
			// Runs first, because setupContext removes only its own keys, so the transaction ids
			// survive.
			addTransactionHeaderToMDC(mdc, requestWrapper);
			GlugLoggingContext.setupContext(requestWrapper, mdc);
			
			// Downstream code receives the wrapper and so sees this hop's header and cookie.
			chain.doFilter(requestWrapper, response);
		} finally {
			mdc.clear();
		}
	}
	
	private void addTransactionHeaderToMDC(MDCAdapter mdc, P2PDRequestWrapper req) {
		BITransactionHeader header = req.getTransactionHeader();
		for(HeaderElement element:header.getElements()) {
			mdc.put(element.getName(), element.getValue());
		}
	}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		LOGGER.debug("BITransactionFilter initialized in {}", fConfig.getServletContext().getContextPath());
	}
}
