package com.ibm.bi.api;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.CommonsRuntimeException;
import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.platform.commons.messages.MessageUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a failure.
 */
public class BIApiException extends CommonsRuntimeException {

  private static final Logger LOGGER = LoggerFactory.getLogger(BIApiException.class);

  private static final long serialVersionUID = 9108354034952058966L;

  private static final String ERRORS_NAME = "errors";
  private static final String CODE_NAME = "code";
  private static final String MESSAGE_NAME = "message";
  private static final String LEVEL_NAME = "level";
  private static final String ERROR_LEVEL_NAME = "error";
  private static final String DESCRIPTION_NAME = "description";
  private static final String MORE_INFO_NAME = "more_info";
  private static final String DETAILS_NAME = "details";
  private static final String LOG_STRING = "Exception";

  /**
   * This stays 400 unless a status is passed in; only the constructor that takes a cause sets 500.
   */
  private int status = Response.Status.BAD_REQUEST.getStatusCode();
  /**
   * This is static, so setOutputStackTrace changes the response of every exception at once.
   */
  private static boolean outputStackTrace = false;

  /**
   * Log the exception using the standard log.
   * 
   * @param msg
   */
  public BIApiException(IMessageKey.Param0 msg) {
    super(new Message(msg));
    // Each constructor logs the exception at error level as soon as it is created, even if it is
    // never thrown.
    LOGGER.error(LOG_STRING, this);
  }

  /**
   * Log the exception using the standard log.
   * 
   * @param status
   *          status code to return
   * @param msg
   */
  public BIApiException(int status, IMessageKey.Param0 msg) {
    super(new Message(msg));
    this.status = status;
    LOGGER.error(LOG_STRING, this);
  }

  /**
   * Log the exception using the standard log.
   * 
   * @param status
   *          status code to return
   * @param msg
   * @param arg0
   */
  public BIApiException(int status, IMessageKey.Param1 msg, String arg0) {
    super(new Message(msg, arg0));
    this.status = status;
    LOGGER.error(LOG_STRING, this);
  }

  /**
   * Log the exception using the standard log.
   * 
   * @param msg
   * @param arg0
   */
  public BIApiException(IMessageKey.Param1 msg, String arg0) {
    super(new Message(msg, arg0));
    LOGGER.error(LOG_STRING, this);
  }

  /**
   * Log the exception using the standard log.
   * 
   * @param msg
   * @param arg0
   * @param arg1
   */
  public BIApiException(IMessageKey.Param2 msg, String arg0, String arg1) {
    super(new Message(msg, arg0, arg1));
    LOGGER.error(LOG_STRING, this);
  }

  /**
   * Log the exception using the standard log.
   * 
   * @param msg
   * @param arg0
   * @param arg1
   * @param arg2
   */
  public BIApiException(IMessageKey.Param3 msg, String arg0, String arg1, String arg2) {
    super(new Message(msg, arg0, arg1, arg2));
    LOGGER.error(LOG_STRING, this);
  }

  public BIApiException(Throwable cause, IMessageKey.Param0 msg) {
    super(cause, new Message(msg));
    this.status = Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
    LOGGER.error(LOG_STRING, this);
  }

  /**
   * Builds {"errors": [...]} with one entry per throwable in the cause chain, this exception
   * first.
   */
  private JsonObject buildError() {
    JsonObject errors = new JsonObject();
    JsonArray errorsArray = new JsonArray();
    Throwable exception = this;

    while (null != exception) {
      JsonObject error = new JsonObject();
      String message = exception.getLocalizedMessage();
      // A null or empty message falls back to toString(), so no entry has an empty message.
      if (null == message || 0 == message.length()) {
        message = exception.toString();
      }
      String[] splitErrorMessage = new String[] {"", message};
      // Only BIApiException messages are split into an error code and text; any other throwable
      // gets an empty code.
      if (exception instanceof BIApiException) {
        splitErrorMessage = MessageUtil.splitErrorCodeAndMessage(message);
      }
      error.put(CODE_NAME, splitErrorMessage[0]);
      error.put(MESSAGE_NAME, splitErrorMessage[1]);
      error.put(LEVEL_NAME, ERROR_LEVEL_NAME);

      // add the other fields with blank values
      error.put(DESCRIPTION_NAME, "");
      error.put(MORE_INFO_NAME, "");

      // A stack trace is added to each entry when the static flag is set or debug logging is on.
      if (outputStackTrace || LOGGER.isDebugEnabled()) {
        error.put(DETAILS_NAME, getStackTraceString(exception));
      }

      errorsArray.add(error);
      exception = exception.getCause();
    }
    errors.put(ERRORS_NAME, errorsArray);
    return errors;
  }

  /**
   * Returns "" for a null throwable, or when closing the writer fails.
   */
  public static String getStackTraceString(Throwable throwable) {
    String stackTrace;
    if (null != throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      stackTrace = stringWriter.toString();
      printWriter.close();
      try {
        stringWriter.close();
      } catch (IOException e) {
        stackTrace = "";
      }
    } else {
      stackTrace = "";
    }
    return stackTrace;
  }

  public Response buildResponse() {
    return Response.status(status).entity(buildError()).type(MediaType.APPLICATION_JSON_TYPE)
        .build();
  }

  /**
   * An existing BIApiException is returned unchanged, keeping its status and not logging again;
   * anything else becomes a 500 INTERNAL_ERROR with the original as cause.
   */
  public static BIApiException wrap(Throwable e) {
    if (e instanceof BIApiException) {
      return (BIApiException) e;
    } else {
      return new BIApiException(e, MessageKeys.INTERNAL_ERROR);
    }
  }

  /**
   * Set whether to output the stack trace in the exception results.
   * 
   * @param flag
   *          true to add to output
   */
  public static void setOutputStackTrace(boolean flag) {
    outputStackTrace = flag;
  }

  /**
   * Get the HTTP status code to be used in the result.
   * 
   * @return status code
   */
  public int getStatusCode() {
    return status;
  }
}
