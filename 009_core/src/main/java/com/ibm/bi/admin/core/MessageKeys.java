/*
 * Defines the admin service's message keys as constants, each pairing a lookup name with an
 * optional error code and fixing through its declared type how many arguments its message takes.
 * The private base class stores the name and code and gives the same bundle name for every key.
 * Each numbered subclass adds only a buildMessage method whose arity matches the
 * IMessageKey.ParamN interface it implements, handing itself and the arguments to a new Message.
 * Callers pick a constant and call buildMessage with exactly that many values, so a wrong argument
 * count is a compile error rather than a formatting surprise.
 */
package com.ibm.bi.admin.core;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

public class MessageKeys {

    /**
     * Shared state for every key: the name and error code are set once by a constructor, and no
     * setters exist, so a constant's identity cannot change after class initialization.
     */
    private static class MessageKey implements IMessageKey {

        private String name;
        /**
         * Keys made with the name-only constructor keep this initial value, so for them
         * getErrorCode never returns null.
         */
        private String errorCode = "";

        public MessageKey(String nam) {
            this.name = nam;
        }

        /**
         * Delegates to the name-only constructor first and only then overwrites the default code,
         * so both fields end up set.
         */
        public MessageKey(String code, String nam) {
            this(nam);
            this.errorCode = code;
        }

        @Override
        public String toString() {
            return name;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Every key declared here reports this one bundle, so all of them are resolved against the
         * same message file; a key from another bundle would need its own override.
         */
        public String getBundleFileName() {
            return "admin-service"; //$NON-NLS-1$
        }

        public String getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Arity zero: used for keys whose text takes no inserted values, such as INTERNAL_ERROR.
     */
    private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {

        public MessageKey0Param(String name) {
            super(name);
        }

        public MessageKey0Param(String code, String name) {
            super(code, name);
        }

        /**
         * Passes the key itself, not just its name, so the Message can reach the name, error code
         * and bundle name through it.
         */
        public Message buildMessage() {
            return new Message(this);
        }

    }

    /**
     * Arity one; the classes that follow repeat the same shape, each adding one more argument to
     * buildMessage and to the Message constructor call.
     */
    private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {

        public MessageKey1Param(String name) {
            super(name);
        }

        public MessageKey1Param(String code, String name) {
            super(code, name);
        }

        /**
         * The argument is passed through unchanged and in position, so the value ends up as the
         * message's only inserted argument.
         */
        public Message buildMessage(Object o1) {
            return new Message(this, o1);
        }

    }

    private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {

        public MessageKey2Param(String name) {
            super(name);
        }

        public MessageKey2Param(String code, String name) {
            super(code, name);
        }

        public Message buildMessage(Object o1, Object o2) {
            return new Message(this, o1, o2);
        }

    }

    private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {

        public MessageKey3Param(String name) {
            super(name);
        }

        public MessageKey3Param(String code, String name) {
            super(code, name);
        }

        public Message buildMessage(Object o1, Object o2, Object o3) {
            return new Message(this, o1, o2, o3);
        }

    }

    private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {

        public MessageKey4Param(String name) {
            super(name);
        }

        public MessageKey4Param(String code, String name) {
            super(code, name);
        }

        public Message buildMessage(Object o1, Object o2, Object o3, Object o4) {
            return new Message(this, o1, o2, o3, o4);
        }

    }

    private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {

        public MessageKey5Param(String name) {
            super(name);
        }

        public MessageKey5Param(String code, String name) {
            super(code, name);
        }

        public Message buildMessage(Object o1, Object o2, Object o3, Object o4, Object o5) {
            return new Message(this, o1, o2, o3, o4, o5);
        }

    }

    private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6 {

        public MessageKey6Param(String name) {
            super(name);
        }

        public MessageKey6Param(String code, String name) {
            super(code, name);
        }

        public Message buildMessage(Object o1, Object o2, Object o3, Object o4, Object o5, Object o6) {
            return new Message(this, o1, o2, o3, o4, o5, o6);
        }

    }

    private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7 {

        public MessageKey7Param(String name) {
            super(name);
        }

        public MessageKey7Param(String code, String name) {
            super(code, name);
        }

        public Message buildMessage(Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7) {
            return new Message(this, o1, o2, o3, o4, o5, o6, o7);
        }

    }
    
    private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8 {

        public MessageKey8Param(String name) {
            super(name);
        }

        public MessageKey8Param(String code, String name) {
            super(code, name);
        }

        public Message buildMessage(Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8) {
            return new Message(this, o1, o2, o3, o4, o5, o6, o7, o8);
        }

    }
    
    private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9 {

        public MessageKey9Param(String name) {
            super(name);
        }

        public MessageKey9Param(String code, String name) {
            super(code, name);
        }

        public Message buildMessage(Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8, Object o9) {
            return new Message(this, o1, o2, o3, o4, o5, o6, o7, o8, o9);
        }

    }
    
    /**
     * Largest arity defined here; a key needing more than ten inserted values has no matching
     * class in this file.
     */
    private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10 {

        public MessageKey10Param(String name) {
            super(name);
        }

        public MessageKey10Param(String code, String name) {
            super(code, name);
        }

        /**
         * Arguments are passed in the same order they are received, so o1 is always the first
         * value handed to Message and o10 the last.
         */
        public Message buildMessage(Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8, Object o9, Object o10) {
            return new Message(this, o1, o2, o3, o4, o5, o6, o7, o8, o9, o10);
        }

    }

    /**
     * Error-group keys, numbered ADM-ERR-001 upward; each name string equals its field name. The
     * declared interface type sets the call shape: MISSING_FIELD is Param1, so
     * MISSING_FIELD.buildMessage(x) is its only form, while INVALID_FIELD, a Param0, takes no
     * argument at all.
     */
    public static final IMessageKey.Param0 INTERNAL_ERROR = new MessageKey0Param("ADM-ERR-001", "INTERNAL_ERROR");
    public static final IMessageKey.Param1 MISSING_FIELD = new MessageKey1Param("ADM-ERR-002", "MISSING_FIELD");
    public static final IMessageKey.Param0 INVALID_FIELD = new MessageKey0Param("ADM-ERR-003", "INVALID_FIELD");
    public static final IMessageKey.Param1 INVALID_FIELD_VALUE = new MessageKey1Param("ADM-ERR-004", "INVALID_FIELD_VALUE");
    public static final IMessageKey.Param1 INVALID_OBJECT_ID = new MessageKey1Param("ADM-ERR-005", "INVALID_OBJECT_ID");
    public static final IMessageKey.Param1 NO_CAPABILITY = new MessageKey1Param("ADM-ERR-006", "NO_CAPABILITY");
    public static final IMessageKey.Param1 INVALID_CONNECTION_STRING = new MessageKey1Param("ADM-ERR-007", "INVALID_CONNECTION_STRING");
    public static final IMessageKey.Param1 CANNOT_COMPUTE_LICENSE_LEVEL = new MessageKey1Param("ADM-ERR-008", "CANNOT_COMPUTE_LICENSE_LEVEL");
    public static final IMessageKey.Param0 ACCESS_DENIED = new MessageKey0Param("ADM-ERR-009", "ACCESS_DENIED");
    public static final IMessageKey.Param0 CM_VERSION_MISMATCH = new MessageKey0Param("ADM-ERR-010", "CM_VERSION_MISMATCH");
    public static final IMessageKey.Param0 BAD_DATA = new MessageKey0Param("ADM-ERR-011", "BAD_DATA");
    public static final IMessageKey.Param0 EMPTY_PAYLOAD = new MessageKey0Param("ADM-ERR-012", "EMPTY_PAYLOAD");
    public static final IMessageKey.Param1 UNSUPPORTED_PUT_DATA = new MessageKey1Param("ADM-ERR-013", "UNSUPPORTED_PUT_DATA");
    public static final IMessageKey.Param1 MISSING_FIELD_VALUE = new MessageKey1Param("ADM-ERR-014", "MISSING_FIELD_VALUE");
    public static final IMessageKey.Param1 MISSING_VALUE = new MessageKey1Param("ADM-ERR-015", "MISSING_VALUE");
    public static final IMessageKey.Param1 TENANT_FOLDER_CREATION_ERROR = new MessageKey1Param("ADM-ERR-016", "TENANT_FOLDER_CREATION_ERROR");

    /**
     * Keys in the ADM-STA group; apart from FAILED_TO_PROCESS, which takes one argument, all of
     * them take none.
     */
    public static final IMessageKey.Param0 NO_RESULT_FOUND = new MessageKey0Param("ADM-STA-001", "NO_RESULT_FOUND");
    public static final IMessageKey.Param0 NOT_REPORT_ID = new MessageKey0Param("ADM-STA-002", "NOT_REPORT_ID");
    public static final IMessageKey.Param0 NO_OWNER = new MessageKey0Param("ADM-STA-003", "NO_OWNER");
    public static final IMessageKey.Param0 NOT_SCHEDULE_ID = new MessageKey0Param("ADM-STA-004", "NOT_SCHEDULE_ID");
    public static final IMessageKey.Param0 NO_CREDENTIAL_FOUND = new MessageKey0Param("ADM-STA-005", "NO_CREDENTIAL_FOUND");
    public static final IMessageKey.Param0 NO_OWNER_ID = new MessageKey0Param("ADM-STA-006", "NO_OWNER_ID");
    public static final IMessageKey.Param1 FAILED_TO_PROCESS = new MessageKey1Param("ADM-STA-007", "FAILED_TO_PROCESS");
    public static final IMessageKey.Param0 NO_PROFILE_FOUND = new MessageKey0Param("ADM-STA-008", "NO_PROFILE_FOUND");

    /**
     * Keys in the ADM-SYS group; only NO_ID_FOUND takes an argument.
     */
    public static final IMessageKey.Param1 NO_ID_FOUND = new MessageKey1Param("ADM-SYS-001", "NO_ID_FOUND");
    public static final IMessageKey.Param0 INVALID_LICENSE_STATUS = new MessageKey0Param("ADM-SYS-002", "INVALID_LICENSE_STATUS");
    public static final IMessageKey.Param0 NO_INSTALL_FILE = new MessageKey0Param("ADM-SYS-003", "NO_INSTALL_FILE");

    /**
     * The single key in the ADM-COS group, taking one argument.
     */
    public static final IMessageKey.Param1 INVALID_CONNECTIONTYPE = new MessageKey1Param("ADM-COS-001", "INVALID_CONNECTIONTYPE");

    /**
     * Built with the name-only constructor, so these two carry no error code and getErrorCode
     * returns the default set on the base class.
     */
    public static final IMessageKey.Param0 UNAVAILABLE = new MessageKey0Param("UNAVAILABLE");
    public static final IMessageKey.Param0 NONE = new MessageKey0Param("NONE");

}
