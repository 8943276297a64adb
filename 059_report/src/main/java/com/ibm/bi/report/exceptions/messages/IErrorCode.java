/*
 * Contract for enum-based error codes that pair a string id with a localizable message key.
 */
package com.ibm.bi.report.exceptions.messages;

import com.ibm.bi.platform.commons.messages.IMessageKey;

import java.io.Serializable;

public interface IErrorCode<T extends Enum<T>> extends Serializable
{
	public String getId();
	public IMessageKey getMessageKey();	
	public Enum<T> value();
}
