/*
 * Stand-in for the dispatcher plug-in API (pogo): base of an asynchronous service (the async toolkit).
 * The primary request runs invoke on the conversation's own thread and waits up to the async threshold (seconds):
 * if invoke ends in time its answer is sent, else workingImpl answers and the conversation waits for secondary
 * requests (wait, cancel, release, getOutput) that name it in tracking/conversationContext/id.
 */
package com.norbevia.pogo.async;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;

import org.dom4j.Element;
import org.dom4j.QName;

public abstract class AsyncServiceBase {

	private volatile int asyncThreshold;

	protected void setAsyncThreshold(int seconds) {
		asyncThreshold = seconds;
	}

	public abstract void invoke(AsyncContext asyncContext);

	public abstract void workingImpl(MessageContext mc, AsyncContext ac);

	public void waitReceived(MessageContext mc, AsyncContext ac) {
	}

	public abstract void stillWorkingImpl(MessageContext mc, AsyncContext ac);

	protected abstract void cancelImpl(MessageContext mc, AsyncContext ac);

	public abstract void abandonImpl(AsyncContext ac);

	public abstract void responseReadyImpl(MessageContext mc, AsyncContext ac);

	public abstract void getOutputImpl(MessageContext mc, AsyncContext ac);

	public abstract void releaseImpl(MessageContext mc);

	/**
	 * A response envelope for the request: its biBusHeader is the request's, with the conversation of the
	 * message context in tracking/conversationContext/id; the body is empty, or holds an element of the given name.
	 * It becomes the context's "response.envelope".
	 */
	public static BIBusEnvelope prepareSkeletalResponse(BIBusEnvelope request, MessageContext mc, QName responseName) {
		BIBusEnvelope response = new BIBusEnvelope();
		request.copyBiBusHeaderTo(response);
		AsyncContext ac = (AsyncContext) mc.getProperty(AsyncContext.PROPERTY);
		Element header = response.getBiBusHeader();
		if (ac != null && header != null) {
			Element tracking = BIBusEnvelope.child(header, "tracking");
			if (tracking != null) {
				header.remove(tracking);
			}
			header.addElement("tracking").addElement("conversationContext").addElement("id").setText(ac.getId());
		}
		if (responseName != null) {
			response.getBody().addElement(responseName);
		}
		mc.setProperty("response.envelope", response);
		return response;
	}

	/**
	 * Answers a primary request. Returns the message context that holds the answer: the request's own when invoke
	 * ended within the threshold, else a new one answered by workingImpl.
	 */
	public final MessageContext primaryRequest(MessageContext mc) {
		AsyncContext ac = new AsyncContext(this, mc);
		ac.start(() -> invoke(ac));
		if (ac.awaitDone(asyncThreshold)) {
			return mc;
		}
		ac.register();
		MessageContext reply = secondaryContext(mc, ac);
		workingImpl(reply, ac);
		return reply;
	}

	/**
	 * Answers a secondary request (wait, cancel, release or getOutput, by the local name of the body's method
	 * element) for the conversation named in its header.
	 */
	public static void secondaryRequest(MessageContext mc, String method) {
		BIBusEnvelope request = (BIBusEnvelope) mc.getProperty("request.envelope");
		AsyncContext ac = AsyncContext.find(request.headerText("tracking", "conversationContext", "id"));
		if (ac == null) {
			Fault fault = new Fault("asynchConversationNotFound");
			fault.addDetail("No conversation is known for this " + method + " request.");
			mc.setFault(fault);
			return;
		}
		mc.setProperty(AsyncContext.PROPERTY, ac);
		ac.getService().secondary(mc, ac, method);
	}

	private void secondary(MessageContext mc, AsyncContext ac, String method) {
		switch (method) {
		case "wait":
			waitReceived(mc, ac);
			if (ac.awaitDone(asyncThreshold)) {
				ac.unregister();
				Fault fault = ac.getMessageContext().getFault();
				if (fault != null) {
					mc.setFault(fault);
				} else {
					responseReadyImpl(mc, ac);
				}
			} else {
				stillWorkingImpl(mc, ac);
			}
			break;
		case "cancel":
			ac.unregister();
			cancelImpl(mc, ac);
			ac.stop(AsyncState.CANCELLED);
			break;
		case "release":
			ac.unregister();
			if (!ac.isDone()) {
				ac.stop(AsyncState.ABANDONED);
				abandonImpl(ac);
			}
			releaseImpl(mc);
			break;
		default:
			getOutputImpl(mc, ac);
			break;
		}
	}

	private static MessageContext secondaryContext(MessageContext primary, AsyncContext ac) {
		MessageContext reply = new MessageContext();
		reply.setProperty("request.envelope", primary.getProperty("request.envelope"));
		reply.setProperty("http_servlet_request", primary.getProperty("http_servlet_request"));
		reply.setProperty(AsyncContext.PROPERTY, ac);
		return reply;
	}
}
