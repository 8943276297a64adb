/*
 * Declares the commons_core message keys as typed constants. The interface type of each constant
 * fixes how many arguments its buildMessage accepts, so a call with the wrong count fails to
 * compile. All keys share MessageKey, which holds the name returned by both toString and getName,
 * a fixed bundle name and an error code. Nested subclasses cover zero to ten arguments, and each
 * wraps itself and its arguments in a new Message. The constants here use only the zero-, one- and
 * two-argument forms, and none sets an error code.
 */
package com.ibm.bi.platform.commons;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

public class CommonsMessageKeys {

	/**
	 * The string passed in is the key name that getName and toString return; buildMessage here
	 * takes one argument.
	 */
	public final static IMessageKey.Param1	capabilities_required		= new MessageKey1Param("capabilities_required");
	public final static IMessageKey.Param0	capabilities_check			= new MessageKey0Param("capabilities_check");   
	
	public final static IMessageKey.Param0	administrator_user			= new MessageKey0Param("administrator_user");
	public final static IMessageKey.Param0	error_user					= new MessageKey0Param("error_user");
	/**
	 * Typed as Param2, so callers must write bad_override_header.buildMessage(a, b).
	 */
	public final static IMessageKey.Param2	bad_override_header			= new MessageKey2Param("bad_override_header");   
	
	public final static IMessageKey.Param0	trust_header_required		= new MessageKey0Param("trust_header_required");
	public final static IMessageKey.Param0	bad_trust_header			= new MessageKey0Param("bad_trust_header");
 	public final static IMessageKey.Param1	service_not_trusted			= new MessageKey1Param("service_not_trusted");

	
	
	
	
	/**
	 * Shared base for all arities; its fields are set only in constructors.
	 */
	private static class MessageKey implements IMessageKey {

		private String	name;
		/**
		 * Stays empty unless the two-argument constructor is used, which takes the code first and
		 * the name second.
		 */
		private String  errorCode = "";

		public MessageKey(String nam){
			name = nam;
		}

		public MessageKey(String code, String nam){
			this(nam);
			errorCode = code;
		}

		@Override
		public String toString(){
			// Printing a key yields its name rather than an object identity.
			return name;
		}

		@Override
		public String getName(){
			return name;
		}

		@Override
		public String getBundleFileName(){
			// Every key in this class resolves against the same bundle, whatever its subclass.
			return "commons_core";
		}
		
		@Override
		public String getErrorCode(){
			return errorCode;
		}
	}
	
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {

		public MessageKey0Param(String name) {
			super(name);
		}
		public MessageKey0Param(String code, String name) {
			super(code,name);
		}

		@Override
		public Message buildMessage() {
			// Each call creates a new Message carrying this key; nothing is cached between calls.
			return new Message(this);
		}

	}

	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {

		public MessageKey1Param(String name) {
			super(name);
		}
		public MessageKey1Param(String code, String name) {
			super(code,name);
		}

		@Override
		public Message buildMessage(Object arg1) {
			return new Message(this, arg1);
		}

	}

	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {

		public MessageKey2Param(String name) {
			super(name);
		}
		public MessageKey2Param(String code, String name) {
			super(code,name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2) {
			return new Message(this, arg1, arg2);
		}

	}

	/**
	 * The three- to ten-argument variants repeat the same pattern with more arguments, and no
	 * constant in this class uses them.
	 */
	private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {

		public MessageKey3Param(String name) {
			super(name);
		}
		public MessageKey3Param(String code, String name) {
			super(code,name);
		}
		
		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3) {
			return new Message(this, arg1, arg2, arg3);
		}

	}

	private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {

		public MessageKey4Param(String name) {
			super(name);
		}
		public MessageKey4Param(String code, String name) {
			super(code,name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4) {
			return new Message(this, arg1, arg2, arg3, arg4);
		}

	}
	
	private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {

		public MessageKey5Param(String name) {
			super(name);
		}
		public MessageKey5Param(String code, String name) {
			super(code,name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5);
		}

	}
	
	private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6 {

		public MessageKey6Param(String name) {
			super(name);
		}
		public MessageKey6Param(String code, String name) {
			super(code,name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6);
		}

	}
	
	private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7 {

		public MessageKey7Param(String name) {
			super(name);
		}
		public MessageKey7Param(String code, String name) {
			super(code,name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
		}

	}
	
	private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8 {

		public MessageKey8Param(String name) {
			super(name);
		}
		public MessageKey8Param(String code, String name) {
			super(code,name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
		}

	}
	
	private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9 {

		public MessageKey9Param(String name) {
			super(name);
		}
		public MessageKey9Param(String code, String name) {
			super(code,name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
		}

	}
	
	/**
	 * The highest arity defined here; a key needing more arguments has no matching class.
	 */
	private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10 {

		public MessageKey10Param(String name) {
			super(name);
		}
		public MessageKey10Param(String code, String name) {
			super(code,name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
		}

	}
}
