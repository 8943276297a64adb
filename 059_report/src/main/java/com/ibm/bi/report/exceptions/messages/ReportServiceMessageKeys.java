/*
 * Defines the message keys the report service looks up in its "report-service" resource bundle. A
 * private base key holds the bundle entry name and an error code. Its subclasses, one for each
 * argument count from zero to ten, implement the matching IMessageKey.ParamN interface, so a key's
 * type fixes how many arguments its buildMessage takes and passes on to Message. Only the public
 * constants at the end are visible outside. ReportServiceMessages reads a key's toString and
 * getBundleFileName to find its text, and ReportServiceErrors pairs these constants with error
 * identifiers.
 */
package com.ibm.bi.report.exceptions.messages;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

public class ReportServiceMessageKeys
{
	/**
	 * Common state for every key: the bundle entry name and an error code. toString returns the
	 * name, which ReportServiceMessages uses as the lookup string, so the name must match an entry
	 * in the bundle.
	 */
	private static class MessageKey implements IMessageKey
	{
		private String name;
		/**
		 * Starts empty and is replaced only by the two-argument constructor; none of the constants
		 * below use that constructor, so they all keep this default.
		 */
		private String errorCode = "";

		public MessageKey ( String name )
		{
			this.name = name;
		}

		public MessageKey ( String code, String name )
		{
			// Delegating first sets the name; the assignment after it then overrides the default
			// error code.
			this ( name );
			this.errorCode = code;
		}

		@Override
		public String toString()
		{
			return name;
		}

		public String getName()
		{
			return name;
		}

		@Override
		public String getBundleFileName()
		{
			// Every key shares this bundle base name. ResourceBundle.getBundle adds locale
			// suffixes to it, for example looking up report-service_fr for French.
			return "report-service";
		}

		public String getErrorCode()
		{
			return errorCode;
		}
	}
	
	/**
	 * The ParamN subclasses differ only in arity: each buildMessage hands exactly N arguments,
	 * together with the key, to a Message. A Param1 key such as MISSING_FIELD therefore cannot be
	 * built without its one argument, and the compiler enforces this.
	 */
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0
	{
		public MessageKey0Param(String name )
		{
			super( name );
		}
		
		public MessageKey0Param( String code, String name )
		{
			super( code, name );
		}
		
		public Message buildMessage()
		{
			return new Message( this );
		}
	}

	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1
	{
		public MessageKey1Param ( String name )
		{
			super ( name );
		}

		public MessageKey1Param ( String code, String name )
		{
			super ( code, name );
		}

		public Message buildMessage ( Object arg1 )
		{
			return new Message ( this, arg1 );
		}
	}

	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2
	{
		public MessageKey2Param ( String name )
		{
			super ( name );
		}

		public MessageKey2Param ( String code, String name )
		{
			super ( code, name );
		}

		public Message buildMessage ( Object arg1, Object arg2 )
		{
			return new Message ( this, arg1, arg2 );
		}
	}

	private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3
	{
		public MessageKey3Param ( String name )
		{
			super ( name );
		}

		public MessageKey3Param ( String code, String name )
		{
			super ( code, name );
		}

		public Message buildMessage ( Object arg1, Object arg2, Object arg3 )
		{
			return new Message ( this, arg1, arg2, arg3 );
		}
	}
	
	private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4
	{
		public MessageKey4Param ( String name )
		{
			super ( name );
		}

		public MessageKey4Param ( String code, String name )
		{
			super ( code, name );
		}

		public Message buildMessage ( Object arg1, Object arg2, Object arg3, Object arg4 )
		{
			return new Message ( this, arg1, arg2, arg3, arg4 );
		}
	}

	private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5
	{
		public MessageKey5Param ( String name )
		{
			super ( name );
		}

		public MessageKey5Param ( String code, String name )
		{
			super ( code, name );
		}

		public Message buildMessage ( Object arg1, Object arg2, Object arg3, Object arg4, Object arg5 )
		{
			return new Message ( this, arg1, arg2, arg3, arg4, arg5 );
		}
	}

	private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6
	{
		public MessageKey6Param ( String name )
		{
			super ( name );
		}

		public MessageKey6Param ( String code, String name )
		{
			super ( code, name );
		}

		public Message buildMessage ( Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6 )
		{
			return new Message ( this, arg1, arg2, arg3, arg4, arg5, arg6 );
		}
	}

	private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7
	{
		public MessageKey7Param ( String name )
		{
			super ( name );
		}

		public MessageKey7Param ( String code, String name )
		{
			super ( code, name );
		}

		public Message buildMessage ( Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7 )
		{
			return new Message ( this, arg1, arg2, arg3, arg4, arg5, arg6, arg7 );
		}
	}

	private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8
	{
		public MessageKey8Param ( String name )
		{
			super ( name );
		}

		public MessageKey8Param ( String code, String name )
		{
			super ( code, name );
		}

		public Message buildMessage ( Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8 )
		{
			return new Message ( this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8 );
		}
	}

	private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9
	{
		public MessageKey9Param ( String name )
		{
			super ( name );
		}

		public MessageKey9Param ( String code, String name )
		{
			super ( code, name );
		}

		public Message buildMessage ( Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9 )
		{
			return new Message ( this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9 );
		}
	}

	/**
	 * This is the widest variant, taking ten arguments; the constants below use only the zero- and
	 * one-argument kinds.
	 */
	private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10
	{
		public MessageKey10Param ( String name )
		{
			super ( name );
		}

		public MessageKey10Param ( String code, String name )
		{
			super ( code, name );
		}

		public Message buildMessage ( Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10 )
		{
			return new Message ( this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10 );
		}
	}

	/**
	 * Each constant's name must equal its entry key in the report-service bundle, because that
	 * name is what toString returns. Param0 versus Param1 sets how many values a caller supplies.
	 * For example, MISSING_FIELD takes one argument, which MessageFormat substitutes for {0} in
	 * the bundle text.
	 */
	public static final IMessageKey.Param0 INTERNAL_ERROR = new MessageKey0Param("INTERNAL_ERROR");
	public static final IMessageKey.Param1 MISSING_FIELD = new MessageKey1Param("MISSING_FIELD");
	public static final IMessageKey.Param0 INVALID_FIELD = new MessageKey0Param("INVALID_FIELD");
	public static final IMessageKey.Param0 FAILED_RETRIEVING_CONFIGURATION = new MessageKey0Param("FAILED_RETRIEVING_CONFIGURATION");
	public static final IMessageKey.Param0 FAILED_RETRIEVING_USERCAPABILITIES = new MessageKey0Param("FAILED_RETRIEVING_USERCAPABILITIES");
	/**
	 * This key also takes one argument, while INVALID_FIELD, unlike MISSING_FIELD, takes none.
	 */
	public static final IMessageKey.Param1 FAILED_RETRIEVING_CMPROPERTIES = new MessageKey1Param("FAILED_RETRIEVING_CMPROPERTIES");

}
