package com.ibm.bi.admin.commons.json;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Produces;

/**
 * Supplies the default JsonEngine to the services that @Inject one.
 */
@Dependent
public class JsonEngineProvider {

	@Produces
	public JsonEngine getJsonEngine() {
		return JsonEngineFactory.getDefaultEngine();
	}
}
