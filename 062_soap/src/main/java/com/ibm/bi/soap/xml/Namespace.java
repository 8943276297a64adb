package com.ibm.bi.soap.xml;

/**
 * A namespace for use with a stream or DOM writer.
 *
 * <p>The use of this interface allows one to specify the prefix for a
 * namespace, which is written by the writer in qualified names.
 *
 * <p>If the <code>getPrefix()</code> method returns <code>null</code>, then
 * names in this namespace are written without a prefix.
 *
 */
public interface Namespace {

    /**
     * Namespace for XML Schema instance type.
     */
    public static final DefaultNamespace XSI =
        new DefaultNamespace("http://www.w3.org/2001/XMLSchema-instance", "xsi");

    /**
     * Namespace for XML Schema.
     */
    public static final DefaultNamespace XSD =
        new DefaultNamespace("http://www.w3.org/2001/XMLSchema", "xsd");

    /**
     * The SOAP envelope namespace.
     */
    public static final DefaultNamespace SOAPENV =
        new DefaultNamespace("http://schemas.xmlsoap.org/soap/envelope/", "SOAP-ENV");

    /**
     * The SOAP data encoding namespace.
     */
    public static final DefaultNamespace SOAPENC =
        new DefaultNamespace("http://schemas.xmlsoap.org/soap/encoding/", "SOAP-ENC");

    /**
     * Returns the namespace URI for this namespace.
     *
     * @return the uri
     */
    public String getUri();

    /**
     * Returns the prefix for this namespace, or <code>null</code> if names
     * are written without a prefix.
     *
     * @return the prefix or <code>null</code>
     */
    public String getPrefix();
}
