/*
 * Contract for objects exposing a string-keyed map of decorations.
 */
package com.ibm.bi.predict.source.decoration;

import java.util.Map;

public interface Decorator {

  Map<String, Object> decorations();

  Decorator decorate(String key, Object value);
}
