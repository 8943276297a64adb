/*
 * Defines typed message keys for error messages, each pairing a key name with an optional error
 * code and resolving its text from the "events/errors" bundle. A private base key class holds the
 * name and code, and eleven subclasses add a buildMessage method that takes from zero to ten
 * arguments and wraps the key and those arguments in a Message. The interface each subclass
 * implements fixes how many arguments a caller supplies, so the compiler rejects the wrong count.
 * The one public constant, a zero-argument internal-error key, is what the exception classes pass
 * to Message when no more specific key is given.
 */
package com.ibm.bi.platform.synchromesh.common.exception;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

public class SynchromeshError {

    /**
     * Base for all arity variants; it only carries the name and code, so every subclass shares the
     * same lookup bundle and toString behaviour.
     */
    private static class MessageKey implements IMessageKey {

        private String name;

        /**
         * Defaults to an empty string rather than null, so keys built with the name-only
         * constructor still return a non-null code from getErrorCode.
         */
        private String errorCode = "";

        public MessageKey(String name) {
            this.name = name;
        }

        /**
         * Chains to the name-only constructor first, because the this(...) call must come first in
         * Java, and then overwrites the empty default code.
         */
        public MessageKey(String code, String name) {
            this(name);
            this.errorCode = code;
        }

        /**
         * Returns the name, not the error code, so logging or concatenating a key shows its name,
         * the same value getName gives.
         */
        public String toString() {

            return this.name;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Hard-wired for every key, so all keys here resolve their text from one bundle; a key
         * living elsewhere cannot be expressed with this class.
         */
        public String getBundleFileName() {
            return "events/errors";
        }

        @Override
        public String getErrorCode() {
            return this.errorCode;
        }

    }

    /**
     * Zero-argument variant; its buildMessage takes nothing, matching a message text with no
     * placeholders.
     */
    private static class MessageKey0Param extends MessageKey implements IMessageKey.Param0 {

        public MessageKey0Param(String name) {
            super(name);
        }

        public MessageKey0Param(String code, String name) {
            super(code, name);
        }

        @Override
        public Message buildMessage() {
            // Passes the key itself, so the Message can later read its name, bundle and error code
            // through the IMessageKey methods.
            return new Message(this);
        }
    }

    /**
      * Message key with 1 argument.
      */
    private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {

        public MessageKey1Param(String name) {
            super(name);
        }

        public MessageKey1Param(String code, String name) {
            super(code, name);
        }

        @Override
        public Message buildMessage(Object obj1) {
            // The argument is handed on unchanged; formatting into the message text is left to
            // Message.
            return new Message(this, obj1);
        }
    }

    /**
      * Message key with 2 arguments.
      */
    private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {

        public MessageKey2Param(String name) {
            super(name);
        }

        public MessageKey2Param(String code, String name) {
            super(code, name);
        }

        @Override
        public Message buildMessage(Object obj1, Object obj2) {
            return new Message(this, obj1, obj2);
        }
    }

    /**
      * Message key with 3 arguments.
      */
    private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {

        public MessageKey3Param(String name) {
            super(name);
        }

        public MessageKey3Param(String code, String name) {
            super(code, name);
        }

        @Override
        public Message buildMessage(Object obj1, Object obj2, Object obj3) {
            // Arguments keep their parameter order, so obj1 fills the first placeholder, obj2 the
            // second, and so on.
            return new Message(this, obj1, obj2, obj3);
        }
    }

    /**
      * Message key with 4 arguments.
      */
    private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {

        public MessageKey4Param(String name) {
            super(name);
        }

        public MessageKey4Param(String code, String name) {
            super(code, name);
        }

        @Override
        public Message buildMessage(Object obj1, Object obj2, Object obj3, Object obj4) {
            return new Message(this, obj1, obj2, obj3, obj4);
        }
    }

    /**
      * Message key with 5 arguments.
      */
    private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {

        public MessageKey5Param(String name) {
            super(name);
        }

        public MessageKey5Param(String code, String name) {
            super(code, name);
        }

        @Override
        public Message buildMessage(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5) {
            return new Message(this, obj1, obj2, obj3, obj4, obj5);
        }
    }

    /**
      * Message key with 6 arguments.
      */
    private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6 {

        public MessageKey6Param(String name) {
            super(name);
        }

        public MessageKey6Param(String code, String name) {
            super(code, name);
        }

        @Override
        public Message buildMessage(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6) {
            // Same pattern as the smaller variants; only the count of forwarded arguments differs.
            return new Message(this, obj1, obj2, obj3, obj4, obj5, obj6);
        }
    }

    /**
      * Message key with 7 arguments.
      */
    private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7 {

        public MessageKey7Param(String name) {
            super(name);
        }

        public MessageKey7Param(String code, String name) {
            super(code, name);
        }

        @Override
        public Message buildMessage(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6,
                Object obj7) {
            return new Message(this, obj1, obj2, obj3, obj4, obj5, obj6, obj7);
        }
    }

    /**
      * Message key with 8 arguments.
      */
    private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8 {

        public MessageKey8Param(String name) {
            super(name);
        }

        public MessageKey8Param(String code, String name) {
            super(code, name);
        }

        @Override
        public Message buildMessage(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6,
                Object obj7, Object obj8) {
            return new Message(this, obj1, obj2, obj3, obj4, obj5, obj6, obj7, obj8);
        }
    }

    /**
      * Message key with 9 arguments.
      */
    private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9 {

        public MessageKey9Param(String name) {
            super(name);
        }

        public MessageKey9Param(String code, String name) {
            super(code, name);
        }

        @Override
        public Message buildMessage(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6,
                Object obj7, Object obj8, Object obj9) {
            // Nine arguments are forwarded in order; the key class adds no checks on null or arity
            // beyond the method signature.
            return new Message(this, obj1, obj2, obj3, obj4, obj5, obj6, obj7, obj8, obj9);
        }

    }

    /**
      * Message key with 10 arguments.
      */
    private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10 {

        public MessageKey10Param(String name) {
            super(name);
        }

        public MessageKey10Param(String code, String name) {
            super(code, name);
        }

        @Override
        public Message buildMessage(Object obj1, Object obj2, Object obj3, Object obj4, Object obj5, Object obj6,
                Object obj7, Object obj8, Object obj9, Object obj10) {
            // Largest arity defined here; a message needing eleven or more arguments has no
            // matching key type.
            return new Message(this, obj1, obj2, obj3, obj4, obj5, obj6, obj7, obj8, obj9, obj10);
        }
    }

    /**
     * The code comes first and the name second in this constructor, so swapping them would put the
     * name in getErrorCode and the code in the bundle lookup; the Param0 type means Message is
     * built for it with no arguments, as in new Message(GEN_INTERNAL_ERROR).
     */
    public static final IMessageKey.Param0 GEN_INTERNAL_ERROR = new MessageKey0Param("SYN-GEN-0001", "GEN_INTERNAL_ERROR");

}
