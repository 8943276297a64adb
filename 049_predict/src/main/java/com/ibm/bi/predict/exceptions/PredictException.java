/*
 * Unchecked base type extended by the BadParameters, Binning, Unparseable, UnsupportedVersion and
 * UserMessage exceptions.
 */
package com.ibm.bi.predict.exceptions;

public class PredictException extends RuntimeException {

   public PredictException() {
   }

   public PredictException(String msg) {
      super(msg);
   }
   
   public PredictException(String msg, Throwable cause) {
      super(msg, cause);
   }
   
}
