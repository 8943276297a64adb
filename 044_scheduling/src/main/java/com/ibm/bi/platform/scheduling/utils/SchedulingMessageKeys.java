/*
 * Declares the message keys of the scheduling service as shared constants, each built from the
 * property name it has in the "scheduling" bundle. The nested MessageKey holds that name, and both
 * subclasses inherit the bundle name and the empty error code from it. A key's type, Param0 or
 * Param1, fixes whether its buildMessage takes no argument or one, so callers cannot pass the
 * wrong number of arguments. The string given to each constructor must match a property in the
 * bundle, since it is returned as the key's name.
 */
package com.ibm.bi.platform.scheduling.utils;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

/**
 * Message keys of the scheduling service, all in the "scheduling" bundle. The ParamN type of a
 * key fixes how many arguments its message takes.
 */
public class SchedulingMessageKeys {

	/**
	 * General keys; for example cm_service_failed, ems_service_failed and monitor_service_failed
	 * are passed by the bus services as the key of every failure.
	 */
	public final static IMessageKey.Param0 unexpected_error = new MessageKey0Param("unexpected_error");
	public final static IMessageKey.Param1 object_not_found = new MessageKey1Param("object_not_found");
	public final static IMessageKey.Param1 create_object_failed = new MessageKey1Param("create_object_failed");
	public final static IMessageKey.Param1 cm_rest_failed = new MessageKey1Param("cm_rest_failed");
	public final static IMessageKey.Param0 cm_service_failed = new MessageKey0Param("cm_service_failed");
	public final static IMessageKey.Param0 ems_service_failed = new MessageKey0Param("ems_service_failed");
	public final static IMessageKey.Param0 monitor_service_failed = new MessageKey0Param("monitor_service_failed");
	public final static IMessageKey.Param0 cam_init_failed = new MessageKey0Param("cam_init_failed");
	public final static IMessageKey.Param0 data_encryption_failed = new MessageKey0Param("data_encryption_failed");
	public final static IMessageKey.Param0 user_credential_retrieve_failed = new MessageKey0Param("user_credential_retrieve_failed");
	public final static IMessageKey.Param0 parameter_invalid = new MessageKey0Param("parameter_invalid");
	public final static IMessageKey.Param1 recipient_not_defined = new MessageKey1Param("recipient_not_defined");
	public final static IMessageKey.Param0 base_report_deleted = new MessageKey0Param("base_report_deleted");
	public final static IMessageKey.Param0 reportview_create_failed = new MessageKey0Param("reportview_create_failed");

	/**
	 * Keys for building, loading and checking schedules, one for each set of recurrence properties
	 * that can be missing.
	 */
	public final static IMessageKey.Param0 schedule_undefined = new MessageKey0Param("schedule_undefined");
	public final static IMessageKey.Param0 schedule_load_failed = new MessageKey0Param("schedule_load_failed");
	public final static IMessageKey.Param1 schedule_create_failed = new MessageKey1Param("schedule_create_failed");
	public final static IMessageKey.Param1 schedule_update_failed = new MessageKey1Param("schedule_update_failed");
	public final static IMessageKey.Param1 schedule_retrieve_failed = new MessageKey1Param("schedule_retrieve_failed");
	public final static IMessageKey.Param1 schedule_init_failed = new MessageKey1Param("schedule_init_failed");
	public final static IMessageKey.Param1 unsupported_schedule_type = new MessageKey1Param("unsupported_schedule_type");
	public final static IMessageKey.Param0 daily_properties_undefined = new MessageKey0Param("daily_properties_undefined");
	public final static IMessageKey.Param0 intraday_recurrence_properties_undefined = new MessageKey0Param("intraday_recurrence_properties_undefined");
	public final static IMessageKey.Param0 weekly_properties_undefined = new MessageKey0Param("weekly_properties_undefined");
	public final static IMessageKey.Param0 monthly_abs_properties_undefined = new MessageKey0Param("monthly_abs_properties_undefined");
	public final static IMessageKey.Param0 monthly_rel_properties_undefined = new MessageKey0Param("monthly_rel_properties_undefined");
	public final static IMessageKey.Param0 yearly_properties_undefined = new MessageKey0Param("yearly_properties_undefined");
	public final static IMessageKey.Param0 trigger_properties_undefined = new MessageKey0Param("trigger_properties_undefined");

	/**
	 * Keys for subscriptions and for deleting notifications; most take one argument for their
	 * message.
	 */
	public final static IMessageKey.Param1 subscription_create_failed = new MessageKey1Param("subscription_create_failed");
	public final static IMessageKey.Param0 subscription_retrieve_failed = new MessageKey0Param("subscription_retrieve_failed");
	public final static IMessageKey.Param1 subscription_init_failed = new MessageKey1Param("subscription_init_failed");
	public final static IMessageKey.Param1 subscription_update_failed = new MessageKey1Param("subscription_update_failed");
	public final static IMessageKey.Param1 subscription_delete_failed = new MessageKey1Param("subscription_delete_failed");
	public final static IMessageKey.Param1 subscription_invalid_recipient = new MessageKey1Param("subscription_invalid_recipient");
	public final static IMessageKey.Param0 subscription_max_exceeded = new MessageKey0Param("subscription_max_exceeded");
	public final static IMessageKey.Param1 notification_delete_failed = new MessageKey1Param("notification_delete_failed");

	/**
	 * Shared base of the keys: the name is the property name in the bundle, the error code stays
	 * empty.
	 */
	private static class MessageKey implements IMessageKey {

		/**
		 * The key types are serializable through IMessageKey, so each class declares its own
		 * version id.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * The property name of the message in the bundle, and also what toString and getName
		 * return.
		 */
		private final String name;

		MessageKey(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			// Returns the bare name, so a key printed or logged shows its bundle property name.
			return name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getBundleFileName() {
			// Every key of this class looks up its text in the same "scheduling" bundle.
			return "scheduling";
		}

		@Override
		public String getErrorCode() {
			// Empty for every scheduling key, so no key carries an error code.
			return "";
		}
	}

	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {

		private static final long serialVersionUID = 1L;

		MessageKey0Param(String name) {
			super(name);
		}

		@Override
		public Message buildMessage() {
			// Builds a message from the key alone, for texts that take no argument.
			return new Message(this);
		}
	}

	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {

		private static final long serialVersionUID = 1L;

		MessageKey1Param(String name) {
			super(name);
		}

		@Override
		public Message buildMessage(Object arg1) {
			// Passes the single argument on with the key, for texts that take one argument.
			return new Message(this, arg1);
		}
	}
}
