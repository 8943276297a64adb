package com.ibm.bi.predict.exceptions;

import com.ibm.bi.predict.result.MessageCode;

/**
 * An exception class carrying a message code for the user
 */
public class UserMessageException extends PredictException {
	private final MessageCode messageCode;
	
   /**
    * No text message is set, so getMessage() returns null. The content for the user is carried by
    * the message code alone.
    */
   public UserMessageException(MessageCode msg) {
	   messageCode = msg;
   }

   public MessageCode getMessageCode() {
	return messageCode;
}  
}
