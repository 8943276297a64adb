/*
 * Supplies an SSLContext together with the protocol names and cipher suites to enable for it.
 */
package com.ibm.bi.flipper.jgroups;

import javax.net.ssl.SSLContext;

public interface SSLContextFactory {
    public SSLContext getSSLContext();

    public String[] getSupportedProtocols();

    public String[] getSupportedCipherSuites(SSLContext ctx);
}
