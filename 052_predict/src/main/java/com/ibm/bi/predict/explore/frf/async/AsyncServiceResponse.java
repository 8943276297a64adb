/*
 * Pairs a result value with a success flag; subclasses may narrow isUsable, while requestFailed
 * reflects only the flag.
 */
package com.ibm.bi.predict.explore.frf.async;

public class AsyncServiceResponse<T> {
  protected final boolean wasSuccess;
  protected final T value;
  
  public AsyncServiceResponse(boolean wasSuccess, T value) {
    this.wasSuccess = wasSuccess;
    this.value = value;
  }
  
  public boolean isUsable() {
    return wasSuccess;
  }
   
  public boolean requestFailed() {
    return !wasSuccess;
  }
  
  public T get() {
    return value;
  }
  
}
