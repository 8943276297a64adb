package com.ibm.bi.search.common;

/**
 * A document to index, as named by the IIndicesController and IIndicesService interfaces; no member of it is used.
 */
public class IndexDocument {
}
