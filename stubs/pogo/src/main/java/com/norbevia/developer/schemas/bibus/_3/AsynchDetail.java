/*
 * Stand-in for the bus object model class AsynchDetail (one detail of an asynchronous reply):
 * only its SOAP type description, which the plug-ins read to name the bus type.
 */
package com.norbevia.developer.schemas.bibus._3;

import javax.xml.namespace.QName;

import org.apache.axis.description.TypeDesc;

public class AsynchDetail implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private static final TypeDesc typeDesc = new TypeDesc(AsynchDetail.class, true);

	static {
		typeDesc.setXmlType(new QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchDetail"));
	}

	public static TypeDesc getTypeDesc() {
		return typeDesc;
	}
}
