/*
 * Lets a group of services report the classes it contributes to an application, and gives
 * implementers setOf to turn a varargs list of classes into a set.
 */
package com.ibm.bi.predict;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

@FunctionalInterface
public interface ServiceRegistration {
  Set<Class<?>> register();

  default Set<Class<?>> setOf(Class<?>... clazzes) {
    return Arrays.stream(clazzes).collect(Collectors.toSet());
  }
}
