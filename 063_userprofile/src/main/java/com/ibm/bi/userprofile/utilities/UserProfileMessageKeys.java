/*
 * Declares the message keys of the user profile service as typed constants. A private base key
 * carries a name, an error code and a fixed bundle name. A family of subclasses, one for each
 * argument count from zero to ten, adds a buildMessage method taking exactly that many arguments,
 * so callers cannot pass the wrong count. Each public constant is one such key, typed by its
 * interface so that only the matching buildMessage is visible.
 */
package com.ibm.bi.userprofile.utilities;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

/**
 * Holder class for all possible error messages.
 */
public class UserProfileMessageKeys
{

    /**
     * Base message key.
     */
    private static class MessageKey implements IMessageKey
    {

        /**
         * Key name, also returned by toString, so concatenating a key into a string yields this
         * name.
         */
        private String name;
        /**
         * Starts empty and is changed only by the two-argument constructor. Every constant
         * declared below uses the one-argument form, so all of them report an empty error code.
         */
        private String errorCode = "";

        public MessageKey(String name)
        {
            this.name = name;
        }

        public MessageKey(String errorCode, String name)
        {

           // The name is set through the one-argument constructor first, and the error code is
           // then overwritten; reversing these steps would still leave the error code set, since
           // this(name) does not touch it.
           this(name);
           this.errorCode = errorCode;

        }

        public String getName()
        {
            return name;
        }

        public String getBundleFileName()
        {
            // Every key, whatever its argument count, points at the same "userProfileMessages"
            // bundle, so all key names must be unique within that bundle.
            return "userProfileMessages";
        }

        public String getErrorCode()
        {
            return errorCode;
        }

        @Override
        public String toString()
        {
            return this.name;
        }
    }

    /**
     * Message key for a message with 0 known parameters.
     */
    private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0
    {

        public MessageKey0Param(String name)
        {
            super(name);
        }

        public MessageKey0Param(String errorCode, String name)
        {
            super(errorCode, name);
        }

        /**
         * Builds a Message from this key alone. The key supplies the name, bundle and error code.
         */
        public Message buildMessage()
        {
            return new Message(this);
        }

    }

    /**
     * Message key for a message with 1 known parameters.
     */
    private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1
    {

        public MessageKey1Param(String name)
        {
            super(name);
        }

        public MessageKey1Param(String errorCode, String name)
        {
            super(errorCode, name);
        }

        /**
         * Hands this key and the single argument to Message. A key typed as Param1 exposes only
         * this one-argument form.
         */
        public Message buildMessage(Object param0)
        {
            return new Message(this, param0);
        }

    }

    /**
     * Message key for a message with 2 known parameters.
     */
    private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2
    {

        public MessageKey2Param(String name)
        {
            super(name);
        }

        public MessageKey2Param(String errorCode, String name)
        {
            super(errorCode, name);
        }

        public Message buildMessage(Object param0, Object param1)
        {
            // The two arguments are passed to Message in the same order they are given.
            return new Message(this, param0, param1);
        }

    }

    /**
     * Message key for a message with 3 known parameters.
     */
    private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3
    {

        public MessageKey3Param(String name)
        {
            super(name);
        }

        public MessageKey3Param(String errorCode, String name)
        {
            super(errorCode, name);
        }

        public Message buildMessage(Object param0, Object param1, Object param2)
        {
            // Three arguments, passed in order after the key.
            return new Message(this, param0, param1, param2);
        }
    }

    /**
     * Message key for a message with 4 known parameters.
     */
    private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4
    {

        public MessageKey4Param(String name)
        {
            super(name);
        }

        public MessageKey4Param(String errorCode, String name)
        {
            super(errorCode, name);
        }

        public Message buildMessage(Object param0, Object param1, Object param2, Object param3)
        {
            // Four arguments, passed in order after the key.
            return new Message(this, param0, param1, param2, param3);
        }
    }

    /**
     * Message key for a message with 5 known parameters.
     */
    private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5
    {

        public MessageKey5Param(String name)
        {
            super(name);
        }

        public MessageKey5Param(String errorCode, String name)
        {
            super(errorCode, name);
        }

        public Message buildMessage(Object param0, Object param1, Object param2, Object param3,
            Object param4)
        {
            // Five arguments, kept in the order given.
            return new Message(this, param0, param1, param2, param3, param4);
        }
    }

    /**
     * Message key for a message with 6 known parameters.
     */
    private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6
    {

        public MessageKey6Param(String name)
        {
            super(name);
        }

        public MessageKey6Param(String errorCode, String name)
        {
            super(errorCode, name);
        }

        public Message buildMessage(Object param0, Object param1, Object param2, Object param3,
            Object param4, Object param5)
        {
            // Six arguments, passed in order after the key.
            return new Message(this, param0, param1, param2, param3, param4, param5);
        }
    }

    /**
     * Message key for a message with 7 known parameters.
     */
    private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7
    {

        public MessageKey7Param(String name)
        {
            super(name);
        }

        public MessageKey7Param(String errorCode, String name)
        {
            super(errorCode, name);
        }

        public Message buildMessage(Object param0, Object param1, Object param2, Object param3,
            Object param4, Object param5, Object param6)
        {
            // Seven arguments, kept in the order given.
            return new Message(this, param0, param1, param2, param3, param4, param5, param6);
        }
    }

    /**
     * Message key for a message with 8 known parameters.
     */
    private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8
    {

        public MessageKey8Param(String name)
        {
            super(name);
        }

        public MessageKey8Param(String errorCode, String name)
        {
            super(errorCode, name);
        }

        public Message buildMessage(Object param0, Object param1, Object param2, Object param3,
            Object param4, Object param5, Object param6, Object param7)
        {
            // Eight arguments, passed in order after the key.
            return new Message(this, param0, param1, param2, param3, param4, param5, param6, param7);
        }
    }

    /**
     * Message key for a message with 9 known parameters.
     */
    private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9
    {

        public MessageKey9Param(String name)
        {
            super(name);
        }

        public MessageKey9Param(String errorCode, String name)
        {
            super(errorCode, name);
        }

        public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4,
            Object arg5, Object arg6, Object arg7, Object arg8)
        {
            // Nine arguments, passed in order after the key.
            return new Message(this, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
        }
    }

    /**
     * Message key for a message with 10 known parameters.
     */
    private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10
    {
        public MessageKey10Param(String name)
        {
            super(name);
        }

        public MessageKey10Param(String errorCode, String name)
        {
            super(errorCode, name);
        }

        public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4,
            Object arg5, Object arg6, Object arg7, Object arg8, Object arg9)
        {
            // Ten arguments, the largest count this family supports.
            return new Message(this, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
        }
    }

    /**
     * Constructor.
     */
    public UserProfileMessageKeys() {
        // does nothing
    }

    /**
     * The constants come in pairs: a short key and a matching "_description" key. Each string must
     * equal the name used in the bundle.
     */
    public static final IMessageKey.Param0 type_name_missing = new MessageKey0Param("type_name_missing");
    public static final IMessageKey.Param0 type_name_missing_description = new MessageKey0Param("type_name_missing_description");
    public static final IMessageKey.Param0 type_name_invalid = new MessageKey0Param("type_name_invalid");
    /**
     * One of only two description keys typed as Param1, so building it requires exactly one
     * argument.
     */
    public static final IMessageKey.Param1 type_name_invalid_description = new MessageKey1Param("type_name_invalid_description");
    public static final IMessageKey.Param0 json_error = new MessageKey0Param("json_error");
    public static final IMessageKey.Param0 json_error_description = new MessageKey0Param("json_error_description");
    public static final IMessageKey.Param0 initialization_failure = new MessageKey0Param("initialization_failure");
    public static final IMessageKey.Param0 initialization_failure_description = new MessageKey0Param("initialization_failure_description");
    public static final IMessageKey.Param0 current_user_search_failure = new MessageKey0Param("current_user_search_failure");
    public static final IMessageKey.Param0 current_user_search_failure_description = new MessageKey0Param("current_user_search_failure_description");
    public static final IMessageKey.Param0 object_not_found = new MessageKey0Param("object_not_found");
    /**
     * The second description key taking one argument. Every other key here takes none.
     */
    public static final IMessageKey.Param1 object_not_found_description = new MessageKey1Param("object_not_found_description");
    public static final IMessageKey.Param0 empty_userPreferenceVars_entry = new MessageKey0Param("empty_userPreferenceVars_entry");
    public static final IMessageKey.Param0 empty_userPreferenceVars_entry_description = new MessageKey0Param("empty_userPreferenceVars_entry_description");
    public static final IMessageKey.Param0 cm_query_failed = new MessageKey0Param("cm_query_failed");
    public static final IMessageKey.Param0 cm_query_failed_description = new MessageKey0Param("cm_query_failed_description");
    public static final IMessageKey.Param0 cm_credential_not_found = new MessageKey0Param("cm_credential_not_found");
    public static final IMessageKey.Param0 cm_credential_not_found_description = new MessageKey0Param("cm_credential_not_found_description");
    /**
     * Both keys use the zero-argument form, so building them passes no details into the message.
     */
    public static final IMessageKey.Param0 unexpected_error = new MessageKey0Param("unexpected_error");
    public static final IMessageKey.Param0 unexpected_error_description = new MessageKey0Param("unexpected_error_description");
    public static final IMessageKey.Param0 token_login_parameters_invalid = new MessageKey0Param("token_login_parameters_invalid");
    public static final IMessageKey.Param0 token_login_parameters_invalid_description = new MessageKey0Param("token_login_parameters_invalid_description");
    public static final IMessageKey.Param0 token_login_failure = new MessageKey0Param("token_login_failure");
    public static final IMessageKey.Param0 token_login_failure_description = new MessageKey0Param("token_login_failure_description");
}
