/*
 * Defines the message keys used to build BI API messages, such as the internal error that
 * BIApiException.wrap falls back on. A private base class stores each key's name and error code
 * and names one bundle file for every key. Subclasses for zero to ten arguments each build a
 * Message from the key plus exactly that many arguments, so a key's declared ParamN type fixes how
 * many arguments a caller must pass.
 */
package com.ibm.bi.api;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;

/**
 * Messages for BI API.
 */
public class MessageKeys {
  /** Common BI API Messages. */

  // Default Message
  public static final IMessageKey.Param0 INTERNAL_ERROR = new MessageKey0Param("INTERNAL_ERROR");

  // input error
  public static final IMessageKey.Param0 INVALID_DATASET_INPUT = new MessageKey0Param("INVALID_DATASET_INPUT");

  /**
   * Declared like the other keys, but its name, and so what getName and toString return, is the
   * lowercase literal properties exactly as written.
   */
  public static final IMessageKey.Param0 properties = new MessageKey0Param("properties");

  // not found
  public static final IMessageKey.Param1 NOT_FOUND = new MessageKey1Param("NOT_FOUND");

  /**
   * Shared base for every key. It holds the name and an error code and reports the same bundle
   * file for all keys. The name is fixed at construction and doubles as toString, so logging a key
   * prints its name.
   */
  private static class MessageKey implements IMessageKey {
    private String name;
    /**
     * Defaults to empty. Only the two-argument constructor replaces it, and every key declared
     * above uses the one-argument form, so their error codes are empty.
     */
    private String errorCode = "";

    public MessageKey(String nam) {
      this.name = nam;
    }

    /**
     * Argument order is code, then name. It delegates to the one-argument constructor for the
     * name, then overwrites the empty default code.
     */
    public MessageKey(String code, String nam) {
      this(nam);
      this.errorCode = code;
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
      // Fixed for all keys, so every key here reports the same bundle file whatever its argument
      // count.
      return "biApi";
    }

    @Override
    public String getErrorCode() {
      return errorCode;
    }
  }

  /**
   * Keys whose message takes no arguments. Declaring them as IMessageKey.Param0 is what lets
   * BIApiException's Param0 constructors accept them.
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
      return new Message(this);
    }
  }

  /**
   * Keys taking one argument, like NOT_FOUND. buildMessage passes the key and that single argument
   * to Message unchanged.
   */
  private static class MessageKey1Param extends MessageKey implements IMessageKey.Param1 {
    public MessageKey1Param(String name) {
      super(name);
    }

    public MessageKey1Param(String code, String name) {
      super(code, name);
    }

    @Override
    public Message buildMessage(Object arg0) {
      return new Message(this, arg0);
    }
  }

  /**
   * The remaining subclasses repeat this pattern for two to ten arguments. Each buildMessage
   * forwards exactly as many arguments as its IMessageKey.ParamN interface declares, in order.
   */
  private static class MessageKey2Param extends MessageKey implements IMessageKey.Param2 {
    public MessageKey2Param(String name) {
      super(name);
    }

    public MessageKey2Param(String code, String name) {
      super(code, name);
    }

    @Override
    public Message buildMessage(Object arg0, Object arg1) {
      return new Message(this, arg0, arg1);
    }
  }

  private static class MessageKey3Param extends MessageKey implements IMessageKey.Param3 {
    public MessageKey3Param(String name) {
      super(name);
    }

    public MessageKey3Param(String code, String name) {
      super(code, name);
    }

    @Override
    public Message buildMessage(Object arg0, Object arg1, Object arg2) {
      return new Message(this, arg0, arg1, arg2);
    }
  }

  private static class MessageKey4Param extends MessageKey implements IMessageKey.Param4 {
    public MessageKey4Param(String name) {
      super(name);
    }

    public MessageKey4Param(String code, String name) {
      super(code, name);
    }

    @Override
    public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3) {
      return new Message(this, arg0, arg1, arg2, arg3);
    }
  }

  private static class MessageKey5Param extends MessageKey implements IMessageKey.Param5 {
    public MessageKey5Param(String name) {
      super(name);
    }

    public MessageKey5Param(String code, String name) {
      super(code, name);
    }

    @Override
    public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4) {
      return new Message(this, arg0, arg1, arg2, arg3, arg4);
    }
  }

  private static class MessageKey6Param extends MessageKey implements IMessageKey.Param6 {
    public MessageKey6Param(String name) {
      super(name);
    }

    public MessageKey6Param(String code, String name) {
      super(code, name);
    }

    @Override
    public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4,
        Object arg5) {
      return new Message(this, arg0, arg1, arg2, arg3, arg4, arg5);
    }
  }

  private static class MessageKey7Param extends MessageKey implements IMessageKey.Param7 {
    public MessageKey7Param(String name) {
      super(name);
    }

    public MessageKey7Param(String code, String name) {
      super(code, name);
    }

    @Override
    public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4,
        Object arg5, Object arg6) {
      return new Message(this, arg0, arg1, arg2, arg3, arg4, arg5, arg6);
    }
  }

  private static class MessageKey8Param extends MessageKey implements IMessageKey.Param8 {
    public MessageKey8Param(String name) {
      super(name);
    }

    public MessageKey8Param(String code, String name) {
      super(code, name);
    }

    @Override
    public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4,
        Object arg5, Object arg6, Object arg7) {
      return new Message(this, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }
  }

  private static class MessageKey9Param extends MessageKey implements IMessageKey.Param9 {
    public MessageKey9Param(String name) {
      super(name);
    }

    public MessageKey9Param(String code, String name) {
      super(code, name);
    }

    @Override
    public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4,
        Object arg5, Object arg6, Object arg7, Object arg8) {
      return new Message(this, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }
  }

  private static class MessageKey10Param extends MessageKey implements IMessageKey.Param10 {
    public MessageKey10Param(String name) {
      super(name);
    }

    public MessageKey10Param(String code, String name) {
      super(code, name);
    }

    @Override
    public Message buildMessage(Object arg0, Object arg1, Object arg2, Object arg3, Object arg4,
        Object arg5, Object arg6, Object arg7, Object arg8, Object arg9) {
      // Ten arguments, arg0 through arg9, is the highest count any key here can carry.
      return new Message(this, arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9);
    }
  }


}
