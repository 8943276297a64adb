/*
 * Declares the admin common message keys as constants, together with the private IMessageKey
 * classes behind them. Every key reports the bundle name "adminCommon", returns its name from both
 * getName and toString, and has an error code that stays empty unless the two-argument constructor
 * supplies one. There is one subclass for each argument count from zero to ten, and each
 * buildMessage passes the key plus exactly that many arguments to a new Message. The five
 * constants are all zero-argument keys built from a name alone, so their error codes are empty.
 */
package com.ibm.bi.admin.commons.utilities;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

/**
 * This class collects the message key names for admin common. For details about
 * the message key, refer {@link IMessageKey}
 */

public class AdminCommonMessageKeys
{
    /**
     * Each constant passes its own field name as the key name, so getName and toString return, for
     * example, "INTERNAL_ERROR".
     */
    public final static IMessageKey.Param0 INTERNAL_ERROR = new MessageKey0Param("INTERNAL_ERROR");

    public final static IMessageKey.Param0 UNAVAILABLE = new MessageKey0Param("UNAVAILABLE");

    public final static IMessageKey.Param0 NONE = new MessageKey0Param("NONE");

    public final static IMessageKey.Param0 PARAMETER_ERROR = new MessageKey0Param("PARAMETER_ERROR");
    
    public final static IMessageKey.Param0 INVALID_CHARACTERS_ERROR = new MessageKey0Param("INVALID_CHARACTERS_ERROR");
    
    /**
     * Shared base holding the key name and error code; getBundleFileName is fixed, so every key
     * declared here names the same bundle.
     */
    private static class MessageKey implements IMessageKey
    {
        private String name;

        /**
         * Defaults to the empty string, so keys built from a name alone still return a non-null
         * error code.
         */
        private String errorCode = "";

        public MessageKey(String name)
        {
            this.name = name;
        }

        /**
         * The code comes first and the name second; it delegates to the one-argument constructor
         * and then sets the code.
         */
        public MessageKey(String code, String name)
        {
            this(name);
            this.errorCode = code;
        }

        /**
         * Returns the bare name, so concatenating a key into a string yields, e.g.,
         * INTERNAL_ERROR.
         */
        public String toString()
        {
            return name;
        }

        public String getName()
        {
            return name;
        }

        public String getBundleFileName()
        {
            return "adminCommon";
        }

        public String getErrorCode()
        {
            return errorCode;
        }
    }

    /**
     * Zero-argument variant, the only kind the constants above use.
     */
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
         * Builds a Message from the key alone, with no arguments.
         */
        public Message buildMessage()
        {
            return new Message(this);
        }
    }

    /**
     * One-argument variant; buildMessage forwards arg1 to Message.
     */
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

        public Message buildMessage(Object arg1)
        {
            return new Message(this, arg1);
        }
    }

    /**
     * Two-argument variant; arguments reach Message in declared order.
     */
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

        public Message buildMessage(Object arg1, Object arg2)
        {
            return new Message(this, arg1, arg2);
        }
    }

    /**
     * Three-argument variant, same pattern.
     */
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

        public Message buildMessage(Object arg1, Object arg2, Object arg3)
        {
            return new Message(this, arg1, arg2, arg3);
        }
    }

    /**
     * Four-argument variant, same pattern.
     */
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

        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4)
        {
            return new Message(this, arg1, arg2, arg3, arg4);
        }
    }

    /**
     * Five-argument variant, same pattern.
     */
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

        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
        {
            return new Message(this, arg1, arg2, arg3, arg4, arg5);
        }
    }

    /**
     * Six-argument variant, same pattern.
     */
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

        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4,
                Object arg5, Object arg6)
        {
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6);
        }
    }

    /**
     * Seven-argument variant, same pattern.
     */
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

        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
                Object arg6, Object arg7)
        {
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
        }
    }

    /**
     * Eight-argument variant, same pattern.
     */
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

        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
                Object arg6, Object arg7, Object arg8)
        {
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
        }
    }

    /**
     * Nine-argument variant, same pattern.
     */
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

        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
                Object arg6, Object arg7, Object arg8, Object arg9)
        {
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
        }
    }

    /**
     * Ten-argument variant, the largest count supported here.
     */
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

        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5,
                Object arg6, Object arg7, Object arg8, Object arg9, Object arg10)
        {
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
        }
    }
}
