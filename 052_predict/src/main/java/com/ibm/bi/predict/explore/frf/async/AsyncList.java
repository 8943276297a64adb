/*
 * ArrayList whose accept appends each value while holding the list's lock.
 */
package com.ibm.bi.predict.explore.frf.async;

import java.util.ArrayList;

public class AsyncList<T> extends ArrayList<T> {
  public synchronized void accept(T value) {
    add(value);
  }
}
