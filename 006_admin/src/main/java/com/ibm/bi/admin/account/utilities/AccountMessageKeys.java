/*
 * Declares the message keys for the account bundle, each as a constant whose class matches how
 * many arguments its message takes. MessageKey supplies the key name, the fixed bundle name and an
 * error code. Each MessageKeyNParam subclass adds a buildMessage taking exactly N arguments, which
 * hands itself and those arguments to a new Message. Because the constants are typed as
 * IMessageKey.ParamN, a call with the wrong number of arguments fails at compile time rather than
 * when the message is formatted.
 */
package com.ibm.bi.admin.account.utilities;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

public class AccountMessageKeys 
{
	/**
	 * Shared base for every key; name is returned by both getName and toString.
	 */
	private static class MessageKey implements IMessageKey {

		private String	name;

		/**
		 * Defaults to empty so keys made with the name-only constructor report an empty code, not
		 * null; every constant below uses that constructor.
		 */
		private String	errorCode	= "";

		public MessageKey(String name) {
			this.name = name;
		}

		/**
		 * Runs the name-only constructor first, then replaces the empty default code.
		 */
		public MessageKey(String errorCode, String name) {
			this(name);
			this.errorCode = errorCode;
		}

		/**
		 * Returns the bare key name, so concatenating a key into a string gives its name, not
		 * formatted text.
		 */
		public String toString() {
			return name;
		}


		public String getName() {
			return name;
		}

		/**
		 * Every key in this class names the same bundle, account, regardless of its arity.
		 */
		public String getBundleFileName() {
			return "account";
		}

		/**
		 * Empty for the keys declared here, since none passes an error code.
		 */
		public String getErrorCode() {
			return errorCode;
		}
	}

	/**
	 * Keys whose messages take no arguments; buildMessage wraps only the key itself.
	 */
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {
		public MessageKey0Param(String name) {
			super(name);
		}

		public MessageKey0Param(String errorCode, String name) {
			super(errorCode, name);
		}

		public Message buildMessage() {
			return new Message(this);
		}
	}

	/**
	 * One-argument variant; the argument is handed to Message exactly as given.
	 */
	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {
		public MessageKey1Param(String name) {
			super(name);
		}

		public MessageKey1Param(String errorCode, String name) {
			super(errorCode, name);
		}

		public Message buildMessage(Object arg1) {
			return new Message(this, arg1);
		}
	}

	/**
	 * The variants from here through ten arguments repeat this pattern. They differ only in arity
	 * and in which IMessageKey.ParamN they implement.
	 */
	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {
		public MessageKey2Param(String name) {
			super(name);
		}

		public MessageKey2Param(String errorCode, String name) {
			super(errorCode, name);
		}

		public Message buildMessage(Object arg1, Object arg2) {
			return new Message(this, arg1, arg2);
		}
	}

	private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {
		public MessageKey3Param(String name) {
			super(name);
		}

		public MessageKey3Param(String errorCode, String name) {
			super(errorCode, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3) {
			return new Message(this, arg1, arg2, arg3);
		}
	}

	private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {
		public MessageKey4Param(String name) {
			super(name);
		}

		public MessageKey4Param(String errorCode, String name) {
			super(errorCode, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4) {
			return new Message(this, arg1, arg2, arg3, arg4);
		}
	}

	private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {
		public MessageKey5Param(String name) {
			super(name);
		}

		public MessageKey5Param(String errorCode, String name) {
			super(errorCode, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5);
		}
	}

	private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6 {
		public MessageKey6Param(String name) {
			super(name);
		}

		public MessageKey6Param(String errorCode, String name) {
			super(errorCode, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6);
		}
	}

	private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7 {
		public MessageKey7Param(String name) {
			super(name);
		}

		public MessageKey7Param(String errorCode, String name) {
			super(errorCode, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6,
				Object arg7) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
		}
	}

	private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8 {
		public MessageKey8Param(String name) {
			super(name);
		}

		public MessageKey8Param(String errorCode, String name) {
			super(errorCode, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6,
				Object arg7, Object arg8) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
		}
	}

	private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9 {
		public MessageKey9Param(String name) {
			super(name);
		}

		public MessageKey9Param(String errorCode, String name) {
			super(errorCode, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6,
				Object arg7, Object arg8, Object arg9) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
		}
	}

	/**
	 * The largest arity declared in this class; buildMessage forwards all ten arguments in order.
	 */
	private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10 {
		public MessageKey10Param(String name) {
			super(name);
		}

		public MessageKey10Param(String errorCode, String name) {
			super(errorCode, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6,
				Object arg7, Object arg8, Object arg9, Object arg10) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
		}
	}


    /**
     * Each constant's name string matches its field name, and its declared ParamN type fixes the
     * argument count. For example, NO_ACCOUNT_FOUND.buildMessage(x) takes exactly one argument,
     * while INTERNAL_ERROR.buildMessage() takes none.
     */
    public static final IMessageKey.Param0 INTERNAL_ERROR = new MessageKey0Param("INTERNAL_ERROR");
	public static final IMessageKey.Param1 NO_ACCOUNT_FOUND = new MessageKey1Param("NO_ACCOUNT_FOUND");	
	public static final IMessageKey.Param0 INVALID_CHARACTERS_ERROR = new MessageKey0Param("INVALID_CHARACTERS_ERROR");	
	public static final IMessageKey.Param0 CONNECT_SERVER_ERROR = new MessageKey0Param("CONNECT_SERVER_ERROR");	
	public static final IMessageKey.Param0 CREATE_ACCOUNT_ERROR = new MessageKey0Param("CREATE_ACCOUNT_ERROR");	
	/**
	 * The delete, get and check account errors each take one argument, so their buildMessage needs
	 * one value.
	 */
	public static final IMessageKey.Param1 DELETE_ACCOUNT_ERROR = new MessageKey1Param("DELETE_ACCOUNT_ERROR");	
	public static final IMessageKey.Param1 GET_ACCOUNT_ERROR = new MessageKey1Param("GET_ACCOUNT_ERROR");	
	public static final IMessageKey.Param1 CHECK_ACCOUNT_ERROR = new MessageKey1Param("CHECK_ACCOUNT_ERROR");	
	public static final IMessageKey.Param0 ROOT_UNIT_ERROR = new MessageKey0Param("ROOT_UNIT_ERROR");	
	public static final IMessageKey.Param1 NO_ACCOUNT_FOR_ID_ERROR = new MessageKey1Param("NO_ACCOUNT_FOR_ID_ERROR");	
	public static final IMessageKey.Param0 PARAMETER_ERROR = new MessageKey0Param("PARAMETER_ERROR");
	public static final IMessageKey.Param0 DUPLICATED_NAME_ERROR = new MessageKey0Param("DUPLICATED_NAME_ERROR");	
	public static final IMessageKey.Param0 OBJECT_NOT_FOUND = new MessageKey0Param("OBJECT_NOT_FOUND");
	public static final IMessageKey.Param1 ONLY_SUPPORT_PARTIAL_RETORE_MSG = new MessageKey1Param("ONLY_SUPPORT_PARTIAL_RETORE_MSG");	
	public static final IMessageKey.Param0 PASSWORD_ERROR = new MessageKey0Param("PASSWORD_ERROR");
	public static final IMessageKey.Param0 GROUPS_LOOPED = new MessageKey0Param("GROUPS_LOOPED");	
	public static final IMessageKey.Param0 INVALID_CONTENT_TYPE = new MessageKey0Param("INVALID_CONTENT_TYPE");	
	/**
	 * INVALID_PROPERTY and NO_CAPABILITY are one-argument keys; the remaining keys below take no
	 * arguments.
	 */
	public static final IMessageKey.Param1 INVALID_PROPERTY = new MessageKey1Param("INVALID_PROPERTY");	
	public static final IMessageKey.Param1 NO_CAPABILITY = new MessageKey1Param("NO_CAPABILITY");
	public static final IMessageKey.Param0 MISSING_NAME_ERROR = new MessageKey0Param("MISSING_NAME_ERROR");
	public static final IMessageKey.Param0 MISSING_DEPLOYMENT_FOLDER = new MessageKey0Param("MISSING_DEPLOYMENT_FOLDER");
	public static final IMessageKey.Param0 JSONOBJECT_DUPLICATE = new MessageKey0Param("JSONOBJECT_DUPLICATE");
}
