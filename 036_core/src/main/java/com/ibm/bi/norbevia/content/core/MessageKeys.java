/*
 * Defines the message keys of the content service as typed constants. Each ParamN class ties a
 * key's arity to the matching IMessageKey.ParamN interface, so callers must pass the right
 * argument count to buildMessage or to ContentMessage's constructor. All keys resolve against one
 * bundle base name. A key's name serves as its bundle lookup string, and its error code defaults
 * to "".
 */
package com.ibm.bi.norbevia.content.core;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

public class MessageKeys {
	/**
	 * Each constant's string is both its bundle key and its getName value, so it must match an
	 * entry in the bundle.
	 */
	public final static IMessageKey.Param0 INTERNAL_ERROR = new MessageKey0Param(
			"INTERNAL_ERROR");
	/**
	 * A one-argument key: the bundle pattern should use {0}.
	 */
	public final static IMessageKey.Param1 MISSING_FIELD = new MessageKey1Param(
			"MISSING_FIELD");
	public final static IMessageKey.Param0 INVALID_FIELD = new MessageKey0Param(
			"INVALID_FIELD");
	public final static IMessageKey.Param1 INVALID_FIELD_VALUE = new MessageKey1Param(
			"INVALID_FIELD_VALUE");
	public final static IMessageKey.Param1 INVALID_OBJECT_ID = new MessageKey1Param(
			"INVALID_OBJECT_ID");
	public final static IMessageKey.Param1 INVALID_PATH = new MessageKey1Param(
			"INVALID_PATH");
	public final static IMessageKey.Param0 BAD_REQUEST_CONTENT = new MessageKey0Param(
			"BAD_REQUEST_CONTENT");
	public final static IMessageKey.Param0 NOTAUTHORIZED = new MessageKey0Param(
			"NOTAUTHORIZED");

	/**
	 * Shared base: it stores the name and an optional error code, and supplies the bundle name for
	 * every arity.
	 */
	private static class MessageKey implements IMessageKey {
		private String name;
		/**
		 * Stays "" unless the two-argument constructor is used.
		 */
		private String errorCode = "";

		public MessageKey(String nam) {
			name = nam;
		}

		/**
		 * The argument order is code first, then name.
		 */
		public MessageKey(String code, String nam) {
			this(nam);
			errorCode = code;
		}

		/**
		 * ContentMessage uses toString() as the resource key, so changing this changes every
		 * lookup.
		 */
		public String toString() {
			return name;
		}

		public String getName() {
			return name;
		}

		/**
		 * The base name for ResourceBundle, which then picks locale variants such as
		 * content-service_de.
		 */
		public String getBundleFileName() {
			return "content-service";
		}

		public String getErrorCode() {
			return errorCode;
		}
	}

	/**
	 * The zero-argument arity: buildMessage takes no values.
	 */
	private static class MessageKey0Param extends MessageKey implements
			IMessageKey.Param0 {
		public MessageKey0Param(String name) {
			super(name);
		}

		public MessageKey0Param(String code, String name) {
			super(code, name);
		}

		/**
		 * Wraps this key in a Message with no arguments.
		 */
		public Message buildMessage() {
			return new Message(this);
		}
	}

	/**
	 * The one-argument arity: buildMessage forwards a single value to Message.
	 */
	private static class MessageKey1Param extends MessageKey implements
			IMessageKey.Param1 {
		public MessageKey1Param(String name) {
			super(name);
		}

		public MessageKey1Param(String code, String name) {
			super(code, name);
		}

		public Message buildMessage(Object arg1) {
			return new Message(this, arg1);
		}
	}

	/**
	 * The same pattern for two arguments. From here up, each class adds one parameter to
	 * buildMessage.
	 */
	private static class MessageKey2Param extends MessageKey implements
			IMessageKey.Param2 {
		public MessageKey2Param(String name) {
			super(name);
		}

		public MessageKey2Param(String code, String name) {
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2) {
			return new Message(this, arg1, arg2);
		}
	}

	/**
	 * The three-argument arity.
	 */
	private static class MessageKey3Param extends MessageKey implements
			IMessageKey.Param3 {
		public MessageKey3Param(String name) {
			super(name);
		}

		public MessageKey3Param(String code, String name) {
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3) {
			return new Message(this, arg1, arg2, arg3);
		}
	}

	/**
	 * The four-argument arity.
	 */
	private static class MessageKey4Param extends MessageKey implements
			IMessageKey.Param4 {
		public MessageKey4Param(String name) {
			super(name);
		}

		public MessageKey4Param(String code, String name) {
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3,
				Object arg4) {
			return new Message(this, arg1, arg2, arg3, arg4);
		}
	}

	/**
	 * The five-argument arity.
	 */
	private static class MessageKey5Param extends MessageKey implements
			IMessageKey.Param5 {
		public MessageKey5Param(String name) {
			super(name);
		}

		public MessageKey5Param(String code, String name) {
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3,
				Object arg4, Object arg5) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5);
		}
	}

	/**
	 * The six-argument arity.
	 */
	private static class MessageKey6Param extends MessageKey implements
			IMessageKey.Param6 {
		public MessageKey6Param(String name) {
			super(name);
		}

		public MessageKey6Param(String code, String name) {
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3,
				Object arg4, Object arg5, Object arg6) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6);
		}
	}

	/**
	 * The seven-argument arity.
	 */
	private static class MessageKey7Param extends MessageKey implements
			IMessageKey.Param7 {
		public MessageKey7Param(String name) {
			super(name);
		}

		public MessageKey7Param(String code, String name) {
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3,
				Object arg4, Object arg5, Object arg6, Object arg7) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
		}
	}

	/**
	 * The eight-argument arity.
	 */
	private static class MessageKey8Param extends MessageKey implements
			IMessageKey.Param8 {
		public MessageKey8Param(String name) {
			super(name);
		}

		public MessageKey8Param(String code, String name) {
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3,
				Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7,
					arg8);
		}
	}

	/**
	 * The nine-argument arity.
	 */
	private static class MessageKey9Param extends MessageKey implements
			IMessageKey.Param9 {
		public MessageKey9Param(String name) {
			super(name);
		}

		public MessageKey9Param(String code, String name) {
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3,
				Object arg4, Object arg5, Object arg6, Object arg7, Object arg8,
				Object arg9) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7,
					arg8, arg9);
		}
	}

	/**
	 * The ten-argument arity, the largest defined here.
	 */
	private static class MessageKey10Param extends MessageKey implements
			IMessageKey.Param10 {
		public MessageKey10Param(String name) {
			super(name);
		}

		public MessageKey10Param(String code, String name) {
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3,
				Object arg4, Object arg5, Object arg6, Object arg7, Object arg8,
				Object arg9, Object arg10) {
			// Arguments reach Message in declaration order, so arg1 corresponds to the first
			// placeholder position.
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7,
					arg8, arg9, arg10);
		}
	}
}
