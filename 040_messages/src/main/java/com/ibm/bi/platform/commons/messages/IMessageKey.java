/*
 * Describes a localizable message key: its name, its error code, and the bundle file name from
 * which MessageUtil loads the text. The nested Param0 to Param10 subinterfaces each fix an
 * argument count. Message and CommonsRuntimeException take a ParamN key only together with exactly
 * N argument values, so a mismatched count fails at compile time rather than when formatting. Each
 * subinterface also declares a buildMessage method taking that many values. MessageUtil uses the
 * Param10 variant directly to produce the text.
 */
package com.ibm.bi.platform.commons.messages;

import java.io.Serializable;

/**
 * Internationalization key.
 * 
 */
public interface IMessageKey extends Serializable {

	/**
	 * 
	 * @return the name of the message key
	 */
	String getName();

	/**
	 * Return the error code of the message key.
	 * @return the error code of the message key
	 */
	String getErrorCode();

	/**
	 * 
	 * @return the name of the property file
	 */
	String getBundleFileName();

	/**
	 * A Param10 key needs exactly ten values.
	 */
	public interface Param10 extends IMessageKey {
		Message buildMessage(Object par1, Object par2, Object par3, Object par4, Object par5, Object par6, Object par7, Object par8, Object par9, Object par10);
	}

	public interface Param9 extends IMessageKey {
		Message buildMessage(Object par1, Object par2, Object par3, Object par4, Object par5, Object par6, Object par7, Object par8, Object par9);
	}
	
	public interface Param8 extends IMessageKey {
		Message buildMessage(Object par1, Object par2, Object par3, Object par4, Object par5, Object par6, Object par7, Object par8);
	}

	public interface Param7 extends IMessageKey {
		Message buildMessage(Object par1, Object par2, Object par3, Object par4, Object par5, Object par6, Object par7);
	}

	public interface Param6 extends IMessageKey {
		Message buildMessage(Object par1, Object par2, Object par3, Object par4, Object par5, Object par6);
	}

	public interface Param5 extends IMessageKey {
		Message buildMessage(Object par1, Object par2, Object par3, Object par4, Object par5);
	}

	public interface Param4 extends IMessageKey {
		Message buildMessage(Object par1, Object par2, Object par3, Object par4);
	}

	public interface Param3 extends IMessageKey {
		Message buildMessage(Object par1, Object par2, Object par3);
	}

	public interface Param2 extends IMessageKey {
		Message buildMessage(Object par1, Object par2);
	}

	public interface Param1 extends IMessageKey {
		Message buildMessage(Object par1);
	}

	/**
	 * A Param0 key is built with an empty argument array.
	 */
	public interface Param0 extends IMessageKey {
		Message buildMessage();
	}
}
