/*
 * Contract for locale-to-content-locale lookup, setup and raw mapping access.
 */
package com.ibm.bi.search.language;

import java.util.Map;

public interface ContentLocaleMap
{
    void initialize();

    Map<String, String> getLocaleMapping();

    String getMappedLocale(String locale);
}
