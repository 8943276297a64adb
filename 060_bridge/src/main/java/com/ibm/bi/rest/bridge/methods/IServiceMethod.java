/*
 * Contract for a bridged service method: run or cancel it, and fill in the working and final
 * asynchronous replies.
 */
package com.ibm.bi.rest.bridge.methods;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.pdk.MessageContext;

public interface IServiceMethod {
	void execute();
	void cancel();
	void workingImpl(MessageContext mc, AsyncContext ac);
	void responseReadyImpl(MessageContext mc, AsyncContext ac);
}
