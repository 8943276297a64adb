/*
 * Empty marker interface; it declares no methods that implementers must provide.
 */
package com.ibm.bi.platform.commons.crypto.api;

public interface Parameters {
}
