/*
 * Marker interface with no methods, implemented by this package's filter node types.
 */
package com.ibm.bi.admin.commons.model.search;

public interface SearchFilter
{
}
