/*
 * Defines typed message keys for the commons_core bundle. Each public constant pairs a key name
 * with an arity-specific interface, so callers must build a Message with exactly the number of
 * arguments that key expects. A shared base class stores the name and an error code. Each
 * subclass's buildMessage passes the key itself plus its arguments, in order, to the Message
 * constructor. All constants here are built from a name alone, so they carry an empty error code.
 */
package com.ibm.bi.platform.commons;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

public class CommonsMessageKeys {

	/**
	 * Informs user that one or more capabilities are required for current operation<br/> 
	 * {0} : String representation of one (or more) missing capabilities to be required
	 */
	public static final IMessageKey.Param1 capabilities_required = new MessageKey1Param(
			"capabilities_required");
	
	/**
	 * Informs user that current operation is subject to capabilities check
	 */
	public static final IMessageKey.Param0 capabilities_check = new MessageKey0Param(
			"capabilities_check");
	
	/**
	 * Takes no arguments; its bundle entry is looked up by the name administrator_user.
	 */
	public static final IMessageKey.Param0 administrator_user = new MessageKey0Param(
			"administrator_user");
	
	public static final IMessageKey.Param0 error_user = new MessageKey0Param(
			"error_user");
	
	/**
	 * Built with two arguments, which reach Message in order as o0 then o1.
	 */
	public static final IMessageKey.Param2 bad_override_header = 
			new MessageKey2Param("bad_override_header");
	
	public static final IMessageKey.Param0 trust_header_required = 
			new MessageKey0Param("trust_header_required");
	
	public static final IMessageKey.Param0 bad_trust_header = 
			new MessageKey0Param("bad_trust_header");
	
	/**
	 * Built with one argument, passed to Message as its only parameter value.
	 */
	public static final IMessageKey.Param1 service_not_trusted = new MessageKey1Param(
			"service_not_trusted");

	/**
	 * Base for every key here; getBundleFileName is fixed, so keys of any arity resolve in the
	 * same bundle.
	 */
	private static class MessageKey implements IMessageKey {

		private String name;
		private String errorCode;
		
		/**
		 * Starts the error code as empty rather than null, so keys made from a name alone report
		 * an empty code.
		 */
		public MessageKey(String name) {
			this.errorCode = "";
			this.name = name;
		}
		
		/**
		 * Delegates first and then overwrites the code; reversing the order would let this(name)
		 * reset errorCode back to empty.
		 */
		public MessageKey(String errorCode, String name) {
			this(name);
			this.errorCode = errorCode;
		}
		
		/**
		 * Returns the bare key name, so logging a constant prints for example
		 * capabilities_required rather than an object identity.
		 */
		public String toString() {
			return this.name;
		}

		public String getName() {
			return this.name;
		}

		public String getBundleFileName() {
			return "commons_core";
		}
		
		public String getErrorCode() {
			return this.errorCode;
		}

	};

	/**
	 * Zero-argument keys such as capabilities_check pass only the key itself to Message.
	 */
	private static class MessageKey0Param extends MessageKey implements
			IMessageKey.Param0 {
		
		public MessageKey0Param(String name) {
			super(name);
		}
		
		public MessageKey0Param(String errorCode, String name) {
			super(errorCode, name);
		}
		
		public Message buildMessage() {
			return new Message(this);
		}

	};

	/**
	 * For example, capabilities_required.buildMessage(missing) hands the key and that one value to
	 * Message, which fills the {0} placeholder described above.
	 */
	private static class MessageKey1Param extends MessageKey implements
			IMessageKey.Param1 {
		
		public MessageKey1Param(String name) {
			super(name);
		}
		
		public MessageKey1Param(String errorCode, String name) {
			super(errorCode, name);
		}
		
		public Message buildMessage(Object o0) {
			return new Message(this, o0);
		}

	};

	/**
	 * Two-argument keys; bad_override_header is the one constant of this arity.
	 */
	private static class MessageKey2Param extends MessageKey implements
			IMessageKey.Param2 {
		
		public MessageKey2Param(String name) {
			super(name);
		}
		
		public MessageKey2Param(String errorCode, String name) {
			super(errorCode, name);
		}
		
		public Message buildMessage(Object o0, Object o1) {
			return new Message(this, o0, o1);
		}

	};

	/**
	 * The 3- to 10-argument classes repeat the same pattern, each forwarding its arguments to
	 * Message in declaration order.
	 */
	private static class MessageKey3Param extends MessageKey implements
			IMessageKey.Param3 {
		
		public MessageKey3Param(String name) {
			super(name);
		}
		
		public MessageKey3Param(String errorCode, String name) {
			super(errorCode, name);
		}
		
		public Message buildMessage(Object o0, Object o1, Object o2) {
			return new Message(this, o0, o1, o2);
		}

	};

	private static class MessageKey4Param extends MessageKey implements
			IMessageKey.Param4 {

		public MessageKey4Param(String name) {
			super(name);
		}
		
		public MessageKey4Param(String errorCode, String name) {
			super(errorCode, name);
		}
		
		public Message buildMessage(Object o0, Object o1, Object o2, Object o3) {
			return new Message(this, o0, o1, o2, o3);
		}

	};

	private static class MessageKey5Param extends MessageKey implements
			IMessageKey.Param5 {

		public MessageKey5Param(String name) {
			super(name);
		}
		
		public MessageKey5Param(String errorCode, String name) {
			super(errorCode, name);
		}
		
		public Message buildMessage(Object o0, Object o1, Object o2, Object o3,
				Object o4) {
			return new Message(this, o0, o1, o2, o3, o4);
		}

	};

	private static class MessageKey6Param extends MessageKey implements
			IMessageKey.Param6 {

		public MessageKey6Param(String name) {
			super(name);
		}
		
		public MessageKey6Param(String errorCode, String name) {
			super(errorCode, name);
		}
		
		public Message buildMessage(Object o0, Object o1, Object o2, Object o3,
				Object o4, Object o5) {
			return new Message(this, o0, o1, o2, o3, o4, o5);
		}

	};

	private static class MessageKey7Param extends MessageKey implements
			IMessageKey.Param7 {

		public MessageKey7Param(String name) {
			super(name);
		}
		
		public MessageKey7Param(String errorCode, String name) {
			super(errorCode, name);
		}
		
		public Message buildMessage(Object o0, Object o1, Object o2, Object o3,
				Object o4, Object o5, Object o6) {
			return new Message(this, o0, o1, o2, o3, o4, o5, o6);
		}

	};

	private static class MessageKey8Param extends MessageKey implements
			IMessageKey.Param8 {

		public MessageKey8Param(String name) {
			super(name);
		}
		
		public MessageKey8Param(String errorCode, String name) {
			super(errorCode, name);
		}
		
		public Message buildMessage(Object o0, Object o1, Object o2, Object o3,
				Object o4, Object o5, Object o6, Object o7) {
			return new Message(this, o0, o1, o2, o3, o4, o5, o6, o7);
		}

	};

	private static class MessageKey9Param extends MessageKey implements
			IMessageKey.Param9 {

		public MessageKey9Param(String name) {
			super(name);
		}
		
		public MessageKey9Param(String errorCode, String name) {
			super(errorCode, name);
		}
		
		public Message buildMessage(Object o0, Object o1, Object o2, Object o3,
				Object o4, Object o5, Object o6, Object o7, Object o8) {
			return new Message(this, o0, o1, o2, o3, o4, o5, o6, o7, o8);
		}

	};

	/**
	 * Largest arity: ten arguments, o0 through o9, forwarded in that order.
	 */
	private static class MessageKey10Param extends MessageKey implements
			IMessageKey.Param10 {

		public MessageKey10Param(String name) {
			super(name);
		}
		
		public MessageKey10Param(String errorCode, String name) {
			super(errorCode, name);
		}
		
		public Message buildMessage(Object o0, Object o1, Object o2, Object o3,
				Object o4, Object o5, Object o6, Object o7, Object o8, Object o9) {
			return new Message(this, o0, o1, o2, o3, o4, o5, o6, o7, o8, o9);
		}

	};
}
