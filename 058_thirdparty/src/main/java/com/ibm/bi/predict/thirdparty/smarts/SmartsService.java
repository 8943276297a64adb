/*
 * Obtains a Smarts module by ID or from temporary module JSON.
 */
package com.ibm.bi.predict.thirdparty.smarts;

public interface SmartsService {
  SmartsModule smartsModuleByModuleId(String moduleId);
  SmartsModule smartsModuleByTempModule(String tempModule);
}
