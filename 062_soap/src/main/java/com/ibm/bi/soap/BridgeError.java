/*
 * Declares the keys for the bridge's error messages; each key names an entry in the "soap-bridge"
 * message bundle and turns its arguments into a Message. A private base key holds the key name and
 * an error code, and one subclass per argument count, from zero to ten, adds a buildMessage method
 * with that many parameters. Each public constant is typed by the IMessageKey.ParamN interface it
 * implements, so callers building a message from it must supply exactly that many arguments. The
 * constants are created once, when the class loads, and shared by every caller.
 */
package com.ibm.bi.soap;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

public class BridgeError 
{
	/**
	 * Takes one argument: ContentManager.verifyType passes the name of the missing property, for
	 * example "type", and throws it with HTTP status 400.
	 */
	public static final IMessageKey.Param1 MISSING_PROPERTY = new MessageKey1Param("MISSING_PROPERTY");
	/**
	 * Takes two arguments, the property name and the value found; verifyType passes "type" and the
	 * data's own type when that type differs from the one requested.
	 */
	public static final IMessageKey.Param2 INVALID_PROPERTY_VALUE = new MessageKey2Param("INVALID_PROPERTY_VALUE");
	/**
	 * FieldsQueryParam raises this with HTTP status 400, passing the parameter name "fields" and
	 * the whole fields string that failed to parse, including the required fields appended to it.
	 */
	public static final IMessageKey.Param2 INVALID_QUERY_PARAMETER_VALUE = new MessageKey2Param("INVALID_QUERY_PARAMETER_VALUE");
	/**
	 * Created with the name-only constructor, like the other three constants, so its error code
	 * stays the empty default.
	 */
	public static final IMessageKey.Param1 INVALID_OBJECT_ID = new MessageKey1Param("INVALID_OBJECT_ID");
	
	/**
	 * Holds the state shared by all arities; subclasses add only a buildMessage method, so the
	 * name, bundle and error code behave the same for every key.
	 */
	private static class MessageKey implements IMessageKey
    {
        public MessageKey(String keyName) 
        {
            this.name = keyName;
        }
        
        /**
         * Both parameters are Strings and the code comes first, so swapping them compiles but
         * stores the name as the error code; the chained call sets the name before the default
         * code is replaced.
         */
        public MessageKey(String code, String keyName) 
        {
            this(keyName);
            this.errorCode = code;
        }

        /**
         * Returning the key name means a key placed in a log line or string concatenation prints
         * as its bundle key.
         */
        @Override
        public String toString()
        {
            return this.name;
        }
        
        public String getName()
        {
            return this.name;
        }
        
        /**
         * Every key, whatever its arity, resolves in the same bundle, so a new constant needs a
         * matching entry under its name there.
         */
        public String getBundleFileName()
        {
            return "soap-bridge";
        }
        
        public String getErrorCode()
        {
            return this.errorCode;
        }

        private String name;
        /**
         * Starts as an empty string rather than null, so getErrorCode returns "" for keys built
         * with the name-only constructor.
         */
        private String errorCode = "";
    }
	
	
    ///////////////////////////////////////////////////////////////////////////
    // Key implementations for a fixed number of message arguments
    ///////////////////////////////////////////////////////////////////////////

	
	private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0
    {
		public MessageKey0Param(String name) 
        {
        	super(name);
        }
        
		public MessageKey0Param(String code, String name) 
        {
            super(code, name);
        }

        /**
         * With no arguments the key alone is handed to Message, so the bundle text is used as it
         * stands.
         */
        public Message buildMessage()
        {
            return new Message(this);
        }
    }
	
	private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1
    {
		public MessageKey1Param(String name) 
        {
        	super(name);
        }
        
		public MessageKey1Param(String code, String name) 
        {
            super(code, name);
        }

        /**
         * Passes this key and the single argument to Message; through MISSING_PROPERTY, a call
         * with "type" yields a message about the missing property "type".
         */
        public Message buildMessage(Object argument1)
        {
            return new Message(this, argument1);
        }
    }
	
	private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2
    {
		public MessageKey2Param(String name) 
        {
        	super(name);
        }
        
		public MessageKey2Param(String code, String name) 
        {
            super(code, name);
        }

        /**
         * Arguments are passed on in the order given; for INVALID_PROPERTY_VALUE the property name
         * must come before the offending value.
         */
        public Message buildMessage(Object argument1, Object argument2)
        {
            return new Message(this, argument1, argument2);
        }
    }
	
	private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3
    {
		public MessageKey3Param(String name) 
        {
        	super(name);
        }
        
		public MessageKey3Param(String code, String name) 
        {
            super(code, name);
        }

        public Message buildMessage(Object argument1, Object argument2, Object argument3)
        {
            return new Message(this, argument1, argument2, argument3);
        }
    }
	
	private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4
    {
		public MessageKey4Param(String name) 
        {
        	super(name);
        }
        
		public MessageKey4Param(String code, String name) 
        {
            super(code, name);
        }

        public Message buildMessage(Object argument1, Object argument2, Object argument3, Object argument4)
        {
            return new Message(this, argument1, argument2, argument3, argument4);
        }
    }
	
	private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5
    {
		public MessageKey5Param(String name) 
        {
        	super(name);
        }
        
		public MessageKey5Param(String code, String name) 
        {
            super(code, name);
        }

        public Message buildMessage(Object argument1, Object argument2, Object argument3, Object argument4, Object argument5)
        {
            return new Message(this, argument1, argument2, argument3, argument4, argument5);
        }
    }
	
	private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6
	{
		public MessageKey6Param(String name) 
        {
        	super(name);
        }
        
		public MessageKey6Param(String code, String name) 
        {
            super(code, name);
        }
        
		public Message buildMessage(Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6 )
	    {
            return new Message(this, argument1, argument2, argument3, argument4, argument5, argument6);
        }
	}
	
	private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7
	{
		public MessageKey7Param(String name) 
        {
        	super(name);
        }
		
		public MessageKey7Param(String code, String name) 
        {
            super(code, name);
        }
		
        public Message buildMessage(Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7)
        {
            return new Message(this, argument1, argument2, argument3, argument4, argument5, argument6, argument7);
        }
    }
	
	private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8
	{
		public MessageKey8Param(String name) 
        {
        	super(name);
        }
		
		public MessageKey8Param(String code, String name) 
        {
            super(code, name);
        }
		
        public Message buildMessage(Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7, Object argument8)
        {
            return new Message(this, argument1, argument2, argument3, argument4, argument5, argument6, argument7, argument8);
        }
    }
	
	private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9
	{
		public MessageKey9Param(String name) 
        {
        	super(name);
        }
		
		public MessageKey9Param(String code, String name) 
        {
            super(code, name);
        }
		
        public Message buildMessage(Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7, Object argument8, Object argument9)
        {
            return new Message(this, argument1, argument2, argument3, argument4, argument5, argument6, argument7, argument8, argument9);
        }
    }
	
	private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10
	{
		public MessageKey10Param(String name) 
        {
        	super(name);
        }
		
		public MessageKey10Param(String code, String name) 
        {
            super(code, name);
        }
		
        /**
         * The largest arity here is ten; a message needing more arguments has no key class to
         * build it.
         */
        public Message buildMessage(Object argument1, Object argument2, Object argument3, Object argument4, Object argument5, Object argument6, Object argument7, Object argument8, Object argument9, Object argument10)
        {
            return new Message(this, argument1, argument2, argument3, argument4, argument5, argument6, argument7, argument8, argument9, argument10);
        }
    }
}
