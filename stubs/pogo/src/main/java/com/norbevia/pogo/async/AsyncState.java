/*
 * Stand-in for the dispatcher plug-in API (pogo): the state of an asynchronous conversation.
 */
package com.norbevia.pogo.async;

public enum AsyncState {
	EXECUTING,
	COMPLETE,
	CANCELLED,
	ABANDONED
}
