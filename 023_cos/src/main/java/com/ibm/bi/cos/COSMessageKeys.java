/*
 * Defines the message keys the service uses to build localized messages, all resolved against the
 * one bundle named "COSMessages". A private base class holds the key name and an optional error
 * code. One subclass per argument count, from zero to ten, implements the matching
 * IMessageKey.ParamN interface. Each subclass's buildMessage forwards its arguments, in order, to
 * a Message constructor. The public constants are typed by that interface, so a caller must supply
 * exactly the number of arguments the key declares. Every constant here uses the name-only
 * constructor, so each reports an empty error code.
 */
package com.ibm.bi.cos;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

public class COSMessageKeys
{

	/**
	 * Shared base for every arity. The key name serves as the lookup name and as the string form,
	 * so all keys differ only in name and arity.
	 */
	private static class MessageKey implements IMessageKey
	{

		private String name;
		/**
		 * Starts empty, so getErrorCode returns an empty string unless the two-argument
		 * constructor set a code.
		 */
		private String errorCode = "";

		public MessageKey(String nam)
		{
			super();
			name = nam;
		}

		public MessageKey(String code, String nam)
		{
			// Chains to the name-only constructor first, so the name is set and then the code
			// overrides the empty default.
			this(nam);
			errorCode = code;
		}

		@Override
		public String toString()
		{
			// Returns the bare key name, so logging or concatenating a key shows its name rather
			// than an object identity.
			return name;
		}

		public String getName()
		{
			return name;
		}

		public String getBundleFileName()
		{
			// Fixed for every key, so adding a constant needs a matching entry in that bundle and
			// no code change here.
			return "COSMessages";
		}

		public String getErrorCode()
		{
			return errorCode;
		}

	}

	/**
	 * Zero-argument keys; the message text takes no substitutions.
	 */
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0
	{

		/**
		 * @param name
		 *            key
		 */
		public MessageKey0Param(String name)
		{
			super(name);
		}

		/**
		 * @param code
		 *            error code
		 * @param name
		 *            key
		 */
		public MessageKey0Param(String code, String name)
		{
			super(code, name);
		}

		@Override
		public Message buildMessage()
		{
			// The Message is built from the key alone, with nothing to substitute.
			return new Message(this);
		}
	}

	/**
	 * One-argument keys, used below for errors that name a single value such as a type, location
	 * or connection.
	 */
	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1
	{

		/**
		 * @param name
		 *            key
		 */
		public MessageKey1Param(String name)
		{
			super(name);
		}

		/**
		 * @param code
		 *            error code
		 * @param name
		 *            key
		 */
		public MessageKey1Param(String code, String name)
		{
			super(code, name);
		}

		@Override
		public Message buildMessage(Object arg1)
		{
			// The single argument becomes the first substitution in the message.
			return new Message(this, arg1);
		}

	}

	/**
	 * Two-argument keys.
	 */
	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2
	{

		/**
		 * @param name
		 *            key
		 */
		public MessageKey2Param(String name)
		{
			super(name);

		}

		/**
		 * @param code
		 *            error code
		 * @param name
		 *            key
		 */
		public MessageKey2Param(String code, String name)
		{
			super(code, name);
		}

		@Override
		public Message buildMessage(Object arg1, Object arg2)
		{
			// Arguments keep their positions, so arg1 fills the first placeholder and arg2 the
			// second.
			return new Message(this, arg1, arg2);
		}

	}

	/**
	 * Three-argument keys; the pattern is the same as above with one more positional argument.
	 */
	private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3
	{

		/**
		 * @param name
		 *            key
		 */
		public MessageKey3Param(String name)
		{
			super(name);

		}

		/**
		 * @param code
		 *            error code
		 * @param name
		 *            key
		 */
		public MessageKey3Param(String code, String name)
		{
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3)
		{
			// Still overrides the Param3 interface method, so callers reach it through
			// IMessageKey.Param3.
			return new Message(this, arg1, arg2, arg3);
		}

	}

	/**
	 * Four-argument keys.
	 */
	private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4
	{

		/**
		 * @param name
		 *            key
		 */
		public MessageKey4Param(String name)
		{
			super(name);

		}

		/**
		 * @param code
		 *            error code
		 * @param name
		 *            key
		 */
		public MessageKey4Param(String code, String name)
		{
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4)
		{
			return new Message(this, arg1, arg2, arg3, arg4);
		}

	}

	/**
	 * Five-argument keys.
	 */
	private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5
	{

		/**
		 * @param name
		 *            key
		 */
		public MessageKey5Param(String name)
		{
			super(name);

		}

		/**
		 * @param code
		 *            error code
		 * @param name
		 *            key
		 */
		public MessageKey5Param(String code, String name)
		{
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
		{
			return new Message(this, arg1, arg2, arg3, arg4, arg5);
		}

	}

	/**
	 * Six-argument keys.
	 */
	private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6
	{

		/**
		 * @param name
		 *            key
		 */
		public MessageKey6Param(String name)
		{
			super(name);

		}

		/**
		 * @param code
		 *            error code
		 * @param name
		 *            key
		 */
		public MessageKey6Param(String code, String name)
		{
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
									Object arg6)
		{
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6);
		}

	}

	/**
	 * Seven-argument keys.
	 */
	private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7
	{

		/**
		 * @param name
		 *            key
		 */
		public MessageKey7Param(String name)
		{
			super(name);

		}

		/**
		 * @param code
		 *            error code
		 * @param name
		 *            key
		 */
		public MessageKey7Param(String code, String name)
		{
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
									Object arg6, Object arg7)
		{
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
		}

	}

	/**
	 * Eight-argument keys.
	 */
	private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8
	{

		/**
		 * @param name
		 *            key
		 */
		public MessageKey8Param(String name)
		{
			super(name);

		}

		/**
		 * @param code
		 *            error code
		 * @param name
		 *            key
		 */
		public MessageKey8Param(String code, String name)
		{
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
									Object arg6, Object arg7, Object arg8)
		{
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
		}

	}

	/**
	 * Nine-argument keys.
	 */
	private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9
	{

		/**
		 * @param name
		 *            key
		 */
		public MessageKey9Param(String name)
		{
			super(name);

		}

		/**
		 * @param code
		 *            error code
		 * @param name
		 *            key
		 */
		public MessageKey9Param(String code, String name)
		{
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
									Object arg6, Object arg7, Object arg8, Object arg9)
		{
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
		}
	}

	/**
	 * Ten-argument keys, the largest arity defined, so no key here can take more than ten
	 * substitutions.
	 */
	private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10
	{

		/**
		 * @param name
		 *            key
		 */
		public MessageKey10Param(String name)
		{
			super(name);

		}

		/**
		 * @param code
		 *            error code
		 * @param name
		 *            key
		 */
		public MessageKey10Param(String code, String name)
		{
			super(code, name);
		}

		public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
									Object arg6, Object arg7, Object arg8, Object arg9, Object arg10)
		{
			// All ten arguments are passed through unchanged and in order.
			return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
		}
	}

	// Internal error
	public static final IMessageKey.Param0 INTERNAL_ERROR = new MessageKey0Param("INTERNAL_ERROR");
	/**
	 * Takes two arguments, so callers must pass both even when only one detail is known.
	 */
	public static final IMessageKey.Param2 S3_ERROR = new MessageKey2Param("S3_ERROR");
	/**
	 * Declared with one argument and referenced by the spelling used here, which must match the
	 * bundle entry exactly.
	 */
	public static final IMessageKey.Param1 UNKNOW_TYPE_ERROR = new MessageKey1Param("UNKNOW_TYPE_ERROR");

	public static final IMessageKey.Param1 BAD_CONNECTION_ERROR = new MessageKey1Param("BAD_CONNECTION_ERROR");
	/**
	 * Takes two arguments, unlike the other connection and location errors, which take one.
	 */
	public static final IMessageKey.Param2 NOT_FOUND_ERROR = new MessageKey2Param("NOT_FOUND_ERROR");

	public static final IMessageKey.Param1 BAD_OBJECT_ID = new MessageKey1Param("BAD_OBJECT_ID");
	public static final IMessageKey.Param1 BAD_LOCATION_ERROR = new MessageKey1Param("BAD_LOCATION_ERROR");

	public static final IMessageKey.Param1 LOCATION_DISABLED = new MessageKey1Param("LOCATION_DISABLED");
	public static final IMessageKey.Param1 CONNECTION_DISABLED = new MessageKey1Param("CONNECTION_DISABLED");

	/**
	 * Needs no arguments, so callers build it with buildMessage().
	 */
	public static final IMessageKey.Param0 FILENAME_REQUIRED = new MessageKey0Param("FILENAME_REQUIRED");

	/**
	 * Start and failure of an upload each take one argument.
	 */
	public static final IMessageKey.Param1 START_UPLOAD = new MessageKey1Param("START_UPLOAD");
	public static final IMessageKey.Param1 ERROR_UPLOAD = new MessageKey1Param("ERROR_UPLOAD");

}
