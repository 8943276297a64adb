/*
 * Defines the search service's message keys as shared constants, each typed by how many
 * substitution arguments its message takes, so a caller passing the wrong number of arguments
 * fails to compile. Every key holds a lookup name, which is also its toString result, names the
 * "search" bundle, and carries an error code that stays empty unless the two-argument constructor
 * sets it. A caller invokes buildMessage on a constant with exactly the matching number of
 * arguments, and the key hands itself plus those arguments to a new Message. Nothing in a key
 * changes after construction, so one instance is shared by every caller.
 */
package com.ibm.bi.search.common;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.IMessageKey.Param0;
import com.ibm.bi.platform.commons.messages.IMessageKey.Param1;
import com.ibm.bi.platform.commons.messages.IMessageKey.Param2;
import com.ibm.bi.platform.commons.messages.IMessageKey.Param3;
import com.ibm.bi.platform.commons.messages.Message;

/**
 * Message keys for the search service.
 */
public class SearchMessageKeys {

    /**
     * Declared as the Param1 interface rather than the concrete class, so callers see only
     * buildMessage(Object) and must supply exactly one substitution argument.
     */
    public static final Param1 INTERNAL_ERROR = new MessageKey1Param("INTERNAL_ERROR");
    /**
     * Zero-argument keys expose only buildMessage() with no parameters; the string given here is
     * the name used for the lookup.
     */
    public static final Param0 AUTHENTICATON_REQUIRED = new MessageKey0Param("AUTHENTICATON_REQUIRED");
    public static final Param0 USER_PROFILE_SERVICE_ERROR = new MessageKey0Param("USER_PROFILE_SERVICE_ERROR");
    public static final Param0 NOT_PRIVILEGED_USER_ERROR = new MessageKey0Param("NOT_PRIVILEGED_USER_ERROR");
    public static final Param1 MISSING_POLICY_ERROR = new MessageKey1Param("MISSING_POLICY_ERROR");
    public static final Param1 INVALID_INDEX_NAME = new MessageKey1Param("INVALID_INDEX_NAME");
    public static final Param1 UNKNOWN_INDEX = new MessageKey1Param("UNKNOWN_INDEX");
    public static final Param1 ERROR_CREATING_INDEX = new MessageKey1Param("ERROR_CREATING_INDEX");
    public static final Param1 FIELD_NULL = new MessageKey1Param("FIELD_NULL");
    public static final Param1 MISSING_FIELD = new MessageKey1Param("MISSING_FIELD");
    /**
     * A Param2 key, so buildMessage needs two arguments, in the order the message text expects
     * them.
     */
    public static final Param2 UNKNOWN_FIELD = new MessageKey2Param("UNKNOWN_FIELD");
    public static final Param1 INDEX_ALREADY_EXISTS = new MessageKey1Param("INDEX_ALREADY_EXISTS");
    public static final Param0 INVALID_DATA_FORMAT = new MessageKey0Param("INVALID_DATA_FORMAT");
    public static final Param1 DUPLICATE_UNIQUE_ID = new MessageKey1Param("DUPLICATE_UNIQUE_ID");
    public static final Param2 DOCS_ALREADY_EXIST = new MessageKey2Param("DOCS_ALREADY_EXIST");
    /**
     * Differs from DOCS_ALREADY_EXIST by taking one more argument, three rather than two.
     */
    public static final Param3 DOCS_ALREADY_EXIST_MORE = new MessageKey3Param("DOCS_ALREADY_EXIST_MORE");
    public static final Param3 INVALID_SCHEMA_FIELD_VALUE = new MessageKey3Param("INVALID_SCHEMA_FIELD_VALUE");
    public static final Param1 INVALID_FILTER = new MessageKey1Param("INVALID_FILTER");
    public static final Param1 DUPLICATE_NAME = new MessageKey1Param("DUPLICATE_NAME");
    public static final Param2 INTERNAL_NAME_CONFLICT = new MessageKey2Param("INTERNAL_NAME_CONFLICT");
	public static final Param1 UNSUPPORTED_SCHEMA_FIELD_TYPE = new MessageKey1Param("UNSUPPORTED_SCHEMA_FIELD_TYPE");
	public static final Param1 UNSUPPORTED_OUTPUT_FILE_TYPE = new MessageKey1Param("UNSUPPORTED_OUTPUT_FILE_TYPE");
	public static final Param3 SEARCH_VERSION_MISMATCH = new MessageKey3Param("SEARCH_VERSION_MISMATCH");
	public static final Param2 UNSUPPORTED_RESULT_COUNT = new MessageKey2Param("UNSUPPORTED_RESULT_COUNT");
	public static final Param1 INVALID_COLLECTION_WRITE = new MessageKey1Param("INVALID_COLLECTION_WRITE");
	public static final Param0 MUST_MAKE_TRUSTED_REQUEST = new MessageKey0Param("MUST_MAKE_TRUSTED_REQUEST");
	public static final Param0 NAME_UNAVAILABLE = new MessageKey0Param("NAME_UNAVAILABLE");
	
	

    /*
     * Internal utility classes for creating messages for zero or more substitution parameters. 
     */
    private static class MessageKey implements IMessageKey {
        
        /**
         * The lookup name; toString also returns it, so printing UNKNOWN_INDEX yields
         * "UNKNOWN_INDEX".
         */
        private String name;
        
        /**
         * Starts as an empty string so getErrorCode does not return null for keys built with the
         * name-only constructor.
         */
        private String errorCode = "";
        
        /**
         * Sets only the name; errorCode keeps its empty default.
         */
        public MessageKey(String messageName) {
            this.name = messageName;
        }
        
        /**
         * Runs the name-only constructor first, then replaces the empty code; passing null here
         * makes getErrorCode return null.
         */
        public MessageKey(String code, String messageName) {
            this(messageName);
            errorCode = code;
        }
        
        /**
         * Returns the bare name, so string concatenation of INVALID_FILTER gives "INVALID_FILTER"
         * rather than an object identity string.
         */
        @Override
        public String toString() {
            return name;
        }
        
        public String getName() {
            return name;
        }
        
        /**
         * Every key in this class reports the same bundle name, so all the names declared above
         * share one bundle.
         */
        public String getBundleFileName() {
            return "search";
        }

        /**
         * Empty for every constant declared above, since each is built with the name-only
         * constructor.
         */
        public String getErrorCode() {
            return errorCode;
        }
    }
    
    /**
     * Binds the shared key fields to the Param0 contract; both constructors just forward to the
     * base class.
     */
    private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {
        public MessageKey0Param(String name) {
            super(name);
        }
        
        public MessageKey0Param(String code, String name) {
            super(code, name);
        }
        
        /**
         * Creates a new Message on every call; nothing is cached, so each result is independent.
         */
        @Override
        public Message buildMessage() {
            return new Message(this);
        }
        
    }

    /**
     * One-argument variant; the same forwarding pattern repeats for each argument count below.
     */
    private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {
        public MessageKey1Param(String name) {
            super(name);
        }
        
        public MessageKey1Param(String code, String name) {
            super(code, name);
        }
        
        /**
         * The argument is forwarded as an Object with no check, so whatever is passed, null
         * included, goes to Message unchanged.
         */
        @Override
        public Message buildMessage(Object arg1) {
            return new Message(this, arg1);
        }
        
    }

    /**
     * Two-argument variant used by the Param2 constants above.
     */
    private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {
        public MessageKey2Param(String name) {
            super(name);
        }
        
        public MessageKey2Param(String code, String name) {
            super(code, name);
        }
        
        /**
         * Argument order is preserved when forwarding: arg1 first, then arg2.
         */
        @Override
        public Message buildMessage(Object arg1, Object arg2) {
            return new Message(this, arg1, arg2);
        }
        
    }

    /**
     * Three-argument variant used by the Param3 constants above.
     */
    private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {
        public MessageKey3Param(String name) {
            super(name);
        }
        
        public MessageKey3Param(String code, String name) {
            super(code, name);
        }
        
        /**
         * Forwards the three arguments in order along with this key.
         */
        @Override
        public Message buildMessage(Object arg1, Object arg2, Object arg3) {
            return new Message(this, arg1, arg2, arg3);
        }
        
    }

    /**
     * Four-argument variant; it follows the same shape, matching IMessageKey.Param4.
     */
    private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {
        public MessageKey4Param(String name) {
            super(name);
        }
        
        public MessageKey4Param(String code, String name) {
            super(code, name);
        }
        
        /**
         * Forwards four arguments in order along with this key.
         */
        @Override
        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4) {
            return new Message(this, arg1, arg2, arg3, arg4);
        }
        
    }

    /**
     * Five-argument variant matching IMessageKey.Param5.
     */
    private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {
        public MessageKey5Param(String name) {
            super(name);
        }
        
        public MessageKey5Param(String code, String name) {
            super(code, name);
        }
        
        @Override
        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4,
                Object arg5) {
            // The key itself always comes first, followed by the arguments in order.
            return new Message(this, arg1, arg2, arg3, arg4, arg5);
        }
        
    }

    /**
     * Six-argument variant matching IMessageKey.Param6.
     */
    private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6 {
        public MessageKey6Param(String name) {
            super(name);
        }
        
        public MessageKey6Param(String code, String name) {
            super(code, name);
        }
        
        @Override
        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4,
                Object arg5, Object arg6) {
            // Forwards six arguments in order along with this key.
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6);
        }
        
    }

    /**
     * Seven-argument variant matching IMessageKey.Param7.
     */
    private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7 {
        public MessageKey7Param(String name) {
            super(name);
        }
        
        public MessageKey7Param(String code, String name) {
            super(code, name);
        }
        
        @Override
        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4,
                Object arg5, Object arg6, Object arg7) {
            // Forwards seven arguments in order along with this key.
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
        }
        
    }

    /**
     * Eight-argument variant matching IMessageKey.Param8.
     */
    private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8 {
        public MessageKey8Param(String name) {
            super(name);
        }
        
        public MessageKey8Param(String code, String name) {
            super(code, name);
        }
        
        @Override
        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4,
                Object arg5, Object arg6, Object arg7, Object arg8) {
            // Forwards eight arguments in order along with this key.
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
        }
        
    }

    /**
     * Nine-argument variant matching IMessageKey.Param9.
     */
    private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9 {
        public MessageKey9Param(String name) {
            super(name);
        }
        
        public MessageKey9Param(String code, String name) {
            super(code, name);
        }
        
        @Override
        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4,
                Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {
            // Forwards nine arguments in order along with this key.
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
        }
        
    }

    /**
     * Ten-argument variant, the largest count in this class, matching IMessageKey.Param10.
     */
    private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10 {
        public MessageKey10Param(String name) {
            super(name);
        }
        
        public MessageKey10Param(String code, String name) {
            super(code, name);
        }
        
        @Override
        public Message buildMessage(Object arg1, Object arg2, Object arg3, Object arg4,
                Object arg5, Object arg6, Object arg7, Object arg8, Object arg9, Object arg10) {
            // Forwards all ten arguments in order along with this key.
            return new Message(this, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10);
        }
        
    }
}
