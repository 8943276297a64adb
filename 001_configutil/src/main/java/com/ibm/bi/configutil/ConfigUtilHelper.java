package com.ibm.bi.configutil;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtilHelper
{
    private static final Logger LOG = LoggerFactory.getLogger(ConfigUtilHelper.class);

    /**
     * args[0] is the command and args[1] and args[2] its fixed parameters; credentials start at
     * index 3. Returns user, password, namespace, or null for fewer than 3 arguments.
     */
    public static String[]  grabCredential(String[] args)
    {
        String[] credentials = new String[3];

        // adapt to the -discoverPorts parameter format
        if (args.length == 3)
        {
            // Exactly three arguments: no credentials were given, so all three fields are empty
            // strings.
            credentials[0] = "";
            credentials[1] = "";
            credentials[2] = "";
        }
        else if (args.length == 4)
        {
            // the second being discover option, and the result will not awalys need the credentail.
            credentials[0] = args[3];
            credentials[1] = "";
            credentials[2] = "";
        }
        // -discoverPorts
        else if (args.length >= 5)
        {
            // With 5 arguments, e.g. user admin and password pw, the result is {admin, pw,
            // NorbeviaEx}.
            credentials[0] = args[3];
            credentials[1] = args[4];

            // Only a sixth argument is taken as the namespace; with 7 or more arguments the
            // namespace still falls back to NorbeviaEx.
            if (args.length == 6)
            {
                credentials[2] = args[5];
            }
            else
            {
                credentials[2] = "NorbeviaEx";
            }
        }
        else
        {
            // too few parameters
            return null;
        }

        return credentials;
    }

    /**
     * credentials must hold at least three entries, as returned by grabCredential; a null array or
     * a null portalURL throws NullPointerException.
     */
    public static int makeRESTCall(String portalURL, String[] credentials, ArrayList<String> configs, String msg, File rootpath)
    {
        int res = 0;

        String user = credentials[0];
        String password = credentials[1];
        String namespace = credentials[2];

        if (portalURL.length() > 0)
        {
            ConfigUtilRESTClient client = new ConfigUtilRESTClient(portalURL, rootpath);

            if (client.isRESTClientValid())
            {
                // Only namespace and user are logged; the password is never written to the log
                // here.
                ConfigUtilLog.log(msg + ": URL='" + client.getBaseURL() + "' as user '" + namespace + "/"
                        + user + "'.");

                // The result is whatever the REST client returns; 1 is returned here for an empty
                // URL or an invalid client.
                res = client.retrieveNUpdateConfigData(user, password, namespace, configs);
            }
            else
            {
                res = 1;
            }
        }
        else
        {
            ConfigUtilLog.log("The input url is empty.");

            res = 1;
        }

        return res;
    }

    /**
     * Parse the host:port from the url.
     * If the protocol is unspecified, we'll return null.
     * Handled formats are like:
     * protocol://host[:port]
     * protocol://host[:port]/
     * protocol://host[:port]/contextroot
     * 
     * @param url
     * @return
     */
    public static String getHostPortFromURL(String url)
    {
        if (url == null || url.length() == 0)
        {
            return null;
        }

        int nextIdx = url.indexOf("://");
        if (nextIdx == -1)
        {
            // no protocol, it must be context root
            return null;
        }
        else
        {
            nextIdx += 3;
        }

        // check if it contain "/p2pd/servlet" or "/bi"
        int slashIdx = url.indexOf("/", nextIdx);
        if (slashIdx != -1)
        {
            // filter the context root
            int contextrootIdx = url.indexOf("/p2pd/servlet", nextIdx);
            // The context root is stripped only when it is the first path segment of the URL.
            if (contextrootIdx == slashIdx)
            {
                // 13 is the length of "/p2pd/servlet"; a following character other than '/', as in
                // "/p2pd/servletX", leaves the URL whole.
                String nextstr = url.substring(contextrootIdx + 13);
                if (nextstr.length() == 0 || nextstr.startsWith("/"))
                {
                    return url.substring(0, slashIdx);
                }
            }

            contextrootIdx = url.indexOf("/bi", nextIdx);
            if (contextrootIdx == slashIdx)
            {
                // 3 is the length of "/bi", so "/bi" and "/bi/..." match but "/bizz" does not.
                String nextstr = url.substring(contextrootIdx + 3);
                if (nextstr.length() == 0 || nextstr.startsWith("/"))
                {
                    return url.substring(0, slashIdx);
                }
            }
        }

        // Any other path, or no path at all, returns the URL unchanged.
        return url.substring(0, url.length());
    }

    /**
     * Get ip address, fqdn hostname and hostname
     * 
     * @return String Array, whose members will be IP address, FQDN hostname, hostname
     */
    public static String[] getFQDNHost()
    {
        // Defaults survive any lookup failure: IP and FQDN empty, host name "localhost".
        String[] lValues = new String[] { "", "", "localhost" };

        // true if not empty and the same as ip, false and ignore in other cases.
        Boolean isFQDNEqualsIP = false;

        try
        {
            InetAddress addr = InetAddress.getLocalHost();

            // Get IP Address
            String ipadd = addr.getHostAddress();
            if (ipadd != null && ipadd.length() > 0)
            {
                lValues[0] = ipadd;
            }

            // Get fqdn hostname, note here the FQDN host name may be equal to the IP address
            String fqdnhostname = addr.getCanonicalHostName();
            if (fqdnhostname != null && fqdnhostname.length() > 0)
            {
                // Compared with the IP string, so a reverse lookup that only echoes the address
                // leaves the FQDN slot empty.
                if (fqdnhostname.equalsIgnoreCase(ipadd))
                {
                    isFQDNEqualsIP = true;
                }
                else
                {
                    lValues[1] = fqdnhostname;
                }

            }

            // Get hostname
            String hostName = addr.getHostName();
            if (hostName != null)
            {
                lValues[2] = hostName;
            }
        }
        catch (UnknownHostException uhe)
        {
            LOG.error(uhe.getMessage());
        }
        catch (Exception e)
        {
            LOG.error(e.getMessage());
        }

        // if fqdn hostname equals IP Address, ignore it
        if (isFQDNEqualsIP)
        {
            lValues[1] = "";
        }

        return lValues;
    }

    /**
     * Get host name by calling function getFQDNHost() first
     * 
     * @return String, host name
     */
    public static String getFQDNHostName()
    {
        String[] host = getFQDNHost();
        return (host[1].isEmpty() ? host[2] // if fqdn name is empty, return hostname
                : host[1]);
    }

    /**
     * Grab FQDN hostname.
     * Before this, should call function getFQDNHost().
     * 
     * @param host
     * @return FQDN hostname if possible, or hostname when the FQDN is absence.
     * @throws Exception
     *             when the parameter length is invalid
     * 
     */
    public static String getFQDNHostName(String[] host) throws Exception
    {
        // Only the length is checked; the entries are assumed to follow the getFQDNHost layout of
        // IP, FQDN, host name.
        if (host.length != 3)
        {
            throw new IllegalArgumentException(
                    "Should call function getFQDNHost() first, and pass the return as input host before calling this function.");
        }

        // if fqdn name is absence, return hostname
        return (host[1].isEmpty() ? host[2] : host[1]);
    }

    /**
     * Test getting IP and host name
     */
    public static void testHost()
    {
        try
        {
            String[] lValues = getFQDNHost();
            System.out.println("IP address = " + lValues[0]);
            System.out.println("FQDN host name = " + lValues[1]);
            System.out.println("Host name = " + lValues[2]);
        }
        catch (Exception e)
        {
            System.out.println("Exception when get FQDNHost - " + e.toString());
        }
    }

    /**
     * Print out the help message.
     */
    public static void printHelpAndExit()
    {
        StringBuilder msg = new StringBuilder();
        msg.append("IBM Norbevia Config Util \n").append("Usage: ConfigUtil [options]")
                .append("\n\tOptions:")
                .append("\n\t\t-createUser <install full path> <user> <password> : Create a default user in NorbeviaEx LDAP name space.")
                .append("\n\t\t-discoverPorts <install full path> <option> <password>: Discover available ports and save them to configuration files. option: firstall, firstcustom, second. When option is firstall, need to provide the user and password.")
                .append("\n\t\t-discoverInformixDRDAPort <install full path> <password>: Discover available DRDA port for informix, return it as exit code.")
                .append("\n\t\t-discoverInformixPort <install full path>: Discover available port for informix, return it as exit code. ")
                .append("\n\t\t-setLegacyLaunchable <install full path> <value>: Set if the current install contain legacy launchable. value= 0 means no legacy launchable. value > 0 means has legacy lanchables.")
                .append("\n\t\t-useNorbeviaEx <install full path> : Switch the configuration to use NorbeviaEx namespace (build in ApacheDS LDAP server).")
                .append("\n\t\t-getConfigREST <install full path> <url> <user> <password> [cm]: Grab the config settings from remote URL with provided user/password.")
                .append("\n\t\t-getZKConfig <install full path> <url> <user> <password> <namespace>: Grab the zookeeper server settings and active CM url from remote URL with provided namespace/user/password.")
                .append("\n\t\t-getZKConfigCM <install full path> <url> <user> <password> <namespace>: Grab the zookeeper server settings and CM url list from remote URL with provided namespace/user/password.")
                .append("\n\t\t-validateWinPassword <password> : vaildate the passowrd with windows password requirements.")
                .append("\n\t\t-testLogin <install full path> <url> <user> <password> [<namespace>]: try login to the remote URL with provided namespace/user/password.If the <namespace> is absent, we'll use the embeded NorbeviaEx LDAP name space.")
                .append("\n\t\t-logDir <log directory>: Put this in the end of a command. It is optional, but apply to all commands. Specify the log directory as an absolute path, or the relative path to the install root directory.");

        System.out.println(msg.toString());
    }

}
