/*
 * Stand-in for the dispatcher plug-in API (pogo): one object of a Content Manager reply, as its item element.
 */
package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import org.dom4j.Element;

public class CMClass {

	private final Element item;

	public CMClass(Element item) {
		this.item = item;
	}

	public Element getItemElement() {
		return item;
	}

	/** The element of the named property (holding its value element), or null if the reply lacks it. */
	public Element getPropertyAsElement(String name) {
		return BIBusEnvelope.child(item, name);
	}
}
