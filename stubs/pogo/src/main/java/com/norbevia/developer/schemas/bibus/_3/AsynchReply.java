/*
 * Stand-in for the bus object model class AsynchReply (the reply of an asynchronous request: a status and details):
 * only its SOAP type description, which the plug-ins read to name the bus type.
 */
package com.norbevia.developer.schemas.bibus._3;

import javax.xml.namespace.QName;

import org.apache.axis.description.TypeDesc;

public class AsynchReply implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private static final TypeDesc typeDesc = new TypeDesc(AsynchReply.class, true);

	static {
		typeDesc.setXmlType(new QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchReply"));
	}

	public static TypeDesc getTypeDesc() {
		return typeDesc;
	}
}
