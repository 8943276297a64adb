/*
 * Unchecked error for parameters that cannot be parsed. It only adds a distinct type to
 * PredictException, so callers can catch parse failures apart from other errors.
 */
package com.ibm.bi.predict.exceptions;

/**
 * An exception class for checking the parameters
 */
public class UnparseableParametersException extends PredictException {

   public UnparseableParametersException() {
      super();
   }

   public UnparseableParametersException(String msg) {
      super(msg);
   }
   
   public UnparseableParametersException(String msg, Throwable cause) {
      super(msg, cause);
   }
   
}
