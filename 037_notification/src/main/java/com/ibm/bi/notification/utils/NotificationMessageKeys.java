/*
 * Defines the message keys the notification code uses to report errors, each a static constant
 * whose class fixes how many arguments its message takes. Every key carries its name, an error
 * code and the bundle name "notification". Its buildMessage wraps the key and its arguments in a
 * platform Message. DeliveryService, for example, hands notification_add_failed and the object
 * path to NotificationException. Dispatcher raises dispatch_uri_failed with no argument when its
 * URI cannot be parsed.
 */
package com.ibm.bi.notification.utils;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

public class NotificationMessageKeys {


	// Error Codes
	public static final IMessageKey.Param0 type_message = new MessageKey0Param("type_message");

	public static final IMessageKey.Param0 user_name_empty = new MessageKey0Param("user_name_empty");

	public static final IMessageKey.Param0 unexpected_error = new MessageKey0Param("unexpected_error");

	public static final IMessageKey.Param0 cannot_submit_request = new MessageKey0Param("cannot_submit_request");

	public static final IMessageKey.Param0 execution_not_requested = new MessageKey0Param("execution_not_requested");

	public static final IMessageKey.Param0 notification_json_failed = new MessageKey0Param("notification_json_failed");

	public static final IMessageKey.Param0 notification_init_failed = new MessageKey0Param("notification_init_failed");

	public static final IMessageKey.Param0 notification_links_failed = new MessageKey0Param("notification_links_failed");

	public static final IMessageKey.Param0 notification_list_failed = new MessageKey0Param("notification_list_failed");

	public static final IMessageKey.Param0 link_json_failed = new MessageKey0Param("link_json_failed");

	public static final IMessageKey.Param0 link_resolve_failed = new MessageKey0Param("link_resolve_failed");

	public static final IMessageKey.Param0 template_create_context_failed = new MessageKey0Param("template_create_context_failed");

	public static final IMessageKey.Param0 hts_invalid_id = new MessageKey0Param("hts_invalid_id");

	public static final IMessageKey.Param0 hts_not_found = new MessageKey0Param("hts_not_found");

	public static final IMessageKey.Param0 hts_parse_failed = new MessageKey0Param("hts_parse_failed");

	public static final IMessageKey.Param0 http_execution_failed = new MessageKey0Param("http_execution_failed");

	/**
	 * A Param1 key takes exactly one argument in buildMessage. Only http_request_failed and the
	 * three notification add, delete and query keys are Param1; all the others take none.
	 */
	public static final IMessageKey.Param1 http_request_failed = new MessageKey1Param("http_request_failed");

	/**
	 * DeliveryService passes the object path as the one argument to this key and to the delete and
	 * query keys below.
	 */
	public static final IMessageKey.Param1 notification_add_failed = new MessageKey1Param("notification_add_failed");

	public static final IMessageKey.Param1 notification_delete_failed = new MessageKey1Param("notification_delete_failed");

	public static final IMessageKey.Param1 notification_query_failed = new MessageKey1Param("notification_query_failed");

	public static final IMessageKey.Param0 dispatch_uri_failed = new MessageKey0Param("dispatch_uri_failed");


	/**
	 * {@link IMessageKey} implementation.
	 */
	private static class MessageKey implements IMessageKey {

		/**
		 * The name is returned by both getName and toString, so logging a key prints its name.
		 */
		private String name;
		/**
		 * This stays empty unless one of the two-argument constructors sets it.
		 */
		private String errorCode = "";


		public MessageKey( String name ) {
			this.name = name;
		}

		/**
		 * The error code comes first and the name second, the reverse of how they are stored.
		 */
		public MessageKey( String errorCode, String name ) {
			this(name);
			this.errorCode = errorCode;
		}

		@Override
		public String toString() {
			return name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getBundleFileName() {
			// Every key, whatever its arity, resolves against the same "notification" bundle name.
			return "notification";
		}

		@Override
		public String getErrorCode() {
			return errorCode;
		}

	}

	/**
	 * The arity subclasses differ only in how many arguments buildMessage forwards to Message.
	 */
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {

		public MessageKey0Param(String name) {
			super(name);
		}

		public MessageKey0Param(String errorCode, String name) {
			super(errorCode, name);
		}

		@Override
		public Message buildMessage() {
			// Builds a Message that holds just this key.
			return new Message(this);
		}
	}

	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {

		public MessageKey1Param(String name) {
			super(name);
		}

		public MessageKey1Param(String errorCode, String name) {
			super(errorCode, name);
		}

		@Override
		public Message buildMessage(Object arg1) {
			// Forwards its one argument to Message along with this key.
			return new Message(this, arg1);
		}
	}

	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {

		public MessageKey2Param(String name) {
			super(name);
		}

		public MessageKey2Param(String errorCode, String name) {
			super(errorCode, name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2) {
			// Passes both arguments to Message in call order.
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

		@Override
		public Message buildMessage(Object arg1, Object arg2,Object arg3) {
			// Passes three arguments in call order.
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

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3,Object arg4) {
			// Passes four arguments in call order.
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

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3,Object arg4, Object arg5) {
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

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3,Object arg4, Object arg5,Object arg6) {
			// Passes six arguments in call order.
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

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3,Object arg4, Object arg5,Object arg6,Object arg7) {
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

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3,Object arg4, Object arg5,Object arg6,Object arg7,Object arg8) {
			// Passes eight arguments in call order.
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

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3,Object arg4, Object arg5,Object arg6,Object arg7,Object arg8,Object arg9) {
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
		}
	}

	private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10 {

		public MessageKey10Param(String name) {
			super(name);
		}

		public MessageKey10Param(String errorCode, String name) {
			super(errorCode, name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2, Object arg3,Object arg4, Object arg5,Object arg6,Object arg7,Object arg8,Object arg9,Object arg10) {
			// This is the widest arity: all ten arguments go to Message in call order.
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
		}
	}

}
