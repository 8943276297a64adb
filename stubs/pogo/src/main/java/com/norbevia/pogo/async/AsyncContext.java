/*
 * Stand-in for the dispatcher plug-in API (pogo): one asynchronous conversation. It runs the service's invoke on
 * its own thread and is found again by its id, which travels in the biBusHeader as tracking/conversationContext/id.
 */
package com.norbevia.pogo.async;

import com.norbevia.pogo.pdk.MessageContext;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AsyncContext {

	/** The message context property that holds the conversation of a request. */
	public static final String PROPERTY = "async.context";

	private static final Map<String, AsyncContext> CONVERSATIONS = new ConcurrentHashMap<>();

	private final String id = UUID.randomUUID().toString();
	private final AsyncServiceBase service;
	private final MessageContext messageContext;
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile AsyncState state = AsyncState.EXECUTING;
	private volatile Thread worker;

	AsyncContext(AsyncServiceBase service, MessageContext messageContext) {
		this.service = service;
		this.messageContext = messageContext;
		messageContext.setProperty(PROPERTY, this);
	}

	/** The message context of the request that started the conversation. */
	public MessageContext getMessageContext() {
		return messageContext;
	}

	public AsyncState getState() {
		return state;
	}

	public String getId() {
		return id;
	}

	AsyncServiceBase getService() {
		return service;
	}

	static AsyncContext find(String id) {
		return id == null ? null : CONVERSATIONS.get(id);
	}

	void register() {
		CONVERSATIONS.put(id, this);
	}

	void unregister() {
		CONVERSATIONS.remove(id);
	}

	void start(Runnable work) {
		Thread t = new Thread(() -> {
			try {
				work.run();
			} finally {
				if (state == AsyncState.EXECUTING) {
					state = AsyncState.COMPLETE;
				}
				done.countDown();
			}
		}, "async-" + id);
		t.setDaemon(true);
		worker = t;
		t.start();
	}

	/** Waits up to the given seconds for invoke to end; true if it has. */
	boolean awaitDone(int seconds) {
		try {
			return done.await(Math.max(seconds, 0), TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return done.getCount() == 0;
		}
	}

	boolean isDone() {
		return done.getCount() == 0;
	}

	/** Ends a running conversation in the given state and wakes its worker. */
	void stop(AsyncState newState) {
		if (!isDone()) {
			state = newState;
			Thread t = worker;
			if (t != null) {
				t.interrupt();
			}
		}
	}
}
