/*
 * Stand-in for the bus object model enumeration asynchReplyStatusEnum: the status of an asynchronous reply,
 * with its wire value and SOAP type description.
 */
package com.norbevia.developer.schemas.bibus._3;

import javax.xml.namespace.QName;

import org.apache.axis.description.TypeDesc;

public enum AsynchReplyStatusEnum {
	complete,
	conversationComplete,
	prompting,
	stillWorking,
	working;

	private static final TypeDesc typeDesc = new TypeDesc(AsynchReplyStatusEnum.class);

	static {
		typeDesc.setXmlType(new QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchReplyStatusEnum"));
	}

	public String getValue() {
		return name();
	}

	public static TypeDesc getTypeDesc() {
		return typeDesc;
	}
}
