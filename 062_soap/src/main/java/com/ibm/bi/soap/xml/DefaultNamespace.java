package com.ibm.bi.soap.xml;

/**
 * A namespace given by its URI and prefix. Writers track declared namespaces by object identity.
 */
public class DefaultNamespace implements Namespace {

    private final String uri;
    private final String prefix;

    public DefaultNamespace(String uri, String prefix) {
        this.uri = uri;
        this.prefix = prefix;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getPrefix() {
        return prefix;
    }
}
