/*
 * Starts an embedded LDAP service when the servlet initializes, but only if a bind-credentials
 * property is set, and stops it when the servlet is destroyed. init reads the property, looks up a
 * root folder through JNDI, builds the shared static provider from that path, then starts it on a
 * configured port. Startup failures are rethrown wrapped in a ServletException.
 */
package com.ibm.bi.admin.account.servlet;

import com.ibm.bi.admin.account.server.LdapServiceProvider;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicStringProperty;

import java.io.File;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountServlet extends HttpServlet {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccountServlet.class);

    private static final long serialVersionUID = 1L;

    private static final String AAA_AUTH_PROVIDER_NORBEVIA_EX_BIND_CREDENTIALS = "AAA.authProvider.NorbeviaEx.bindCredentials";

    /**
     * Shared by every instance of the servlet; it stays null when no credentials are configured,
     * which destroy relies on.
     */
    private static LdapServiceProvider ldapServiceProvider = null;

    public void init() throws ServletException {
        try {
            final DynamicStringProperty dsp = ConfigurationPropertyFactory
                    .getInstance()
                    .getStringProperty(
                            AccountServlet.AAA_AUTH_PROVIDER_NORBEVIA_EX_BIND_CREDENTIALS,
                            "");
            // If the bind credentials are configured, start up the built-in LDAP
            final String propStr = dsp.get();
            // The default value is an empty string, so an unset property skips startup and leaves
            // the provider null.
            if (propStr == null || propStr.isEmpty()) {
                return;
            } else {
                final InitialContext ctx = new InitialContext();
                final Object o = ctx.lookup("account/rootFolder");
                final String rootFolder = o.toString();
                LOGGER.debug("The build-in LDAP path: " + rootFolder);
                AccountServlet.setLdapServiceProvider(rootFolder);
                final DynamicIntProperty dip = ConfigurationPropertyFactory
                        .getInstance().getIntProperty(
                                "Configuration.ApacheDSPort", 0);
                // Falls back to 0 when the port property is unset.
                final int port = dip.get();
                AccountServlet.ldapServiceProvider.startUpLdap(port);
            }
        } catch (final Exception e) {
            throw new ServletException(e);
        }
    }

    // set ldapServiceProvider Class
    private static void setLdapServiceProvider(final String schemaDir)
            throws ServletException {
        try {
            // A relative folder name is resolved against the process working directory.
            ldapServiceProvider = new LdapServiceProvider(new File(schemaDir)
                    .getAbsolutePath());
        } catch (final Exception e) {
            throw new ServletException(e);
        }
    }

    public void destroy() {
        // The provider exists only if init started it.
        if (AccountServlet.ldapServiceProvider != null) {
            AccountServlet.ldapServiceProvider.stopLdap();
        }
    }
}
