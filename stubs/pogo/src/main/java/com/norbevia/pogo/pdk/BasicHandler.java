/*
 * Stand-in for the dispatcher plug-in API (pogo): base of a synchronous request handler. The dispatcher stand-in
 * configures it once and calls invoke for each request it routes to it.
 */
package com.norbevia.pogo.pdk;

import org.apache.log.Logger;

public abstract class BasicHandler {

	protected final Logger logger;

	protected BasicHandler(Logger logger) {
		this.logger = logger;
	}

	public void invoke(MessageContext mc) throws PogoException {
		invokeImpl(mc);
	}

	public abstract void invokeImpl(MessageContext mc) throws PogoException;

	public abstract void configure(Configuration configuration);

	public abstract void reconfigure(Configuration configuration);

	public abstract void dispose();
}
