/*
 * Builds a FastPatternContext from one request JSON, parsing the base data context properties
 * first and then mixing in the fast pattern settings from the same object.
 */
package com.ibm.bi.predict.fastpattern;

import com.ibm.bi.predict.service.PredictContextFactory;

import org.apache.commons.json.JSONObject;

public class FastPatternContextFactory implements PredictContextFactory {

  @Override
  public FastPatternContext make(JSONObject parameters) {

    final FastPatternContext context = new FastPatternContext();
    context.loadDataContextProperties(parameters);
    context.mixinParameters(parameters);

    return context;
  }

}
