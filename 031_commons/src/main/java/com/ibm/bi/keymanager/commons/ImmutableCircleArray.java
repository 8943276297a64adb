/*
 * Hands out elements round-robin, starting at index 0, from a private copy of the constructor's
 * array; an atomic counter lets threads call next concurrently.
 */
package com.ibm.bi.keymanager.commons;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class ImmutableCircleArray<T> {

  private final T[] elts;

  private final AtomicInteger readIndex = new AtomicInteger(-1);

  @SafeVarargs
  public ImmutableCircleArray(T... elts) {
    this.elts = Arrays.copyOf(elts, elts.length);
  }

  public T next() {
    int i = readIndex.incrementAndGet();
    // Once the counter passes the end it is wrapped, e.g. 3 with length 3 gives index 0, and
    // compareAndSet stores the wrapped value only if no other thread moved the counter first.
    if (i >= elts.length) {
      int previous = i;
      i %= elts.length;
      readIndex.compareAndSet(previous, i);
    }
    return elts[i];
  }

  public int size() {
    return elts.length;
  }
}
