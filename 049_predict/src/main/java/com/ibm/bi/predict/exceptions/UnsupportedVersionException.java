/*
 * Unchecked error for an unsupported version. UNSUPPORTED_VERSION in ExceptionMessages is a format
 * pattern for listing the valid ranges.
 */
package com.ibm.bi.predict.exceptions;

/**
 * An exception class for unsupported versions
 */
public class UnsupportedVersionException extends PredictException {

   public UnsupportedVersionException() {
      super();
   }

   public UnsupportedVersionException(String msg) {
      super(msg);
   }
   
   public UnsupportedVersionException(String msg, Throwable cause) {
      super(msg, cause);
   }
   
}
