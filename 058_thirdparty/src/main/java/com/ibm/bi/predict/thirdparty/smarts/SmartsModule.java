/*
 * Holds a Smarts module's ID and a function from field ID to concepts. concepts applies that
 * function on every call, so nothing is cached here.
 */
package com.ibm.bi.predict.thirdparty.smarts;

import java.util.List;
import java.util.function.Function;

public class SmartsModule {
  private final String id;

  private final Function<String, List<Concept>> conceptsSupplier;

  public SmartsModule(String id, Function<String, List<Concept>> conceptsSupplier) {
    this.id = id;
    this.conceptsSupplier = conceptsSupplier;
  }

  public List<Concept> concepts(String fieldId) {
    return conceptsSupplier.apply(fieldId);
  }

  public String id() {
    return id;
  }
}
