/*
 * Command-line configuration tool: main picks a handler by the exact text of the first argument
 * and exits the JVM with the code that handler returns. Most handlers call checkArgs first, which
 * checks the argument count, confirms that args[1] names an existing install root, and records it
 * in the install.dir system property. Many handlers then work between ConfigUtilLog.prepare and
 * ConfigUtilLog.logSep/close, so each run is logged with its result and command name. The
 * user-export, user-import and admin-creation commands rebuild their arguments with a local host
 * and the port stored in the install data file before passing them to ConfigUtilApacheDS.
 */
import com.ibm.bi.configutil.ConfigAAAXMLJsonConvertor;
import com.ibm.bi.configutil.ConfigUtilApacheDS;
import com.ibm.bi.configutil.ConfigUtilCredentials;
import com.ibm.bi.configutil.ConfigUtilFile;
import com.ibm.bi.configutil.ConfigUtilHelper;
import com.ibm.bi.configutil.ConfigUtilLog;
import com.ibm.bi.configutil.ConfigUtilPorts;
import com.ibm.bi.configutil.ConfigUtilXML;
import com.ibm.bi.json.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.w3c.dom.Document;

/**
 * Holds only static state and static methods; every command reads its inputs from the argument
 * array, files under the install root and the path of the running Java executable.
 */
public class ConfigUtil {

    /**
     * Path of the running JVM's java executable, filled once by the static block and passed to
     * ConfigUtilLog.prepare and to every ConfigUtilApacheDS call.
     */
    private static String javaExePath = "";

    static {
        // Built from java.home so child work uses the same JVM; for example java.home
        // "/usr/lib/jvm/jre" gives "/usr/lib/jvm/jre/bin/java".
        String curJavaHome = System.getProperty("java.home");
        javaExePath = curJavaHome + "/bin/java";
    }


    public static void main(String[] args) {

        int exitCode = 0;

        if (args.length > 0) {
            // Matching is exact and case-sensitive on args[0] only; each handler gets the whole
            // array, so args[1] onward keep the positions the handlers expect, with args[1]
            // usually the install path.
            if (args[0].equals("-createUser"))
                exitCode = createUser(args);
            else if (args[0].equals("-useNorbeviaEx"))
                exitCode = switchToNorbeviaEx(args);
            else if (args[0].equals("-createApacheDSAdmin"))
                exitCode = createApacheDSAdmin(args);
            else if (args[0].equals("-configApacheDSLinuxStartup"))
                exitCode = configApacheDSLinuxStartup(args);
            else if (args[0].equals("-configApacheDSWrapper"))
                exitCode = configApacheDSWrapper(args);
            else if (args[0].equals("-configApacheDSInstanceWrapper"))
                exitCode = configApacheDSInstanceWrapper(args);
            else if (args[0].equals("-configApacheDSPort"))
                exitCode = configApacheDSPort(args);
            else if (args[0].equals("-exportUsers"))
                exitCode = exportUsers(args);
            else if (args[0].equals("-exportUsersR5"))
                exitCode = exportUsersR5(args);
            else if (args[0].equals("-importUsers"))
                exitCode = importUsers(args);
            else if (args[0].equals("-useNorbeviaExCogstartup"))
                exitCode = switchCogstartup(args);
            else if (args[0].equals("-getConfigREST"))
                exitCode = getConfigREST(args);
            else if (args[0].equals("-getZKConfig"))
                exitCode = getZKConfig(args);
            else if (args[0].equals("-getZKConfigCM"))
                exitCode = getZKConfigCM(args);
            else if (args[0].equals("-testLogin"))
                exitCode = testLogin(args);
            else if (args[0].equals("-discoverPorts"))
                exitCode = discoverPorts(args);
            else if (args[0].equals("-discoverInformixDRDAPort"))
                exitCode = discoverInformixDRDAPort(args);
            else if (args[0].equals("-discoverInformixPort"))
                exitCode = discoverInformixPort(args);
            else if (args[0].equals("-setLegacyLaunchable"))
                exitCode = setLegacyLaunchable(args);
            else if (args[0].equals("-validateWinPassword"))
                exitCode = validateWindowsPassword(args);
            else if (args[0].equals("-convertServiceRegFile"))
                exitCode = convertServiceRegFile(args);
            else if (args[0].equals("-migrateZKConfig"))
                exitCode = migrateZKConfig(args);
            else if (args[0].equals("-testhost"))
                ConfigUtilHelper.testHost();
            else if (args[0].equals("-getAAAJson"))
                exitCode = printAAAInJson(args);
            else if (args[0].equals("-howtouse"))
                ConfigUtilHelper.printHelpAndExit();
        } else {
            // With no arguments no handler runs and the exit code is 1.
            System.out.println("args.length=0, invalid command.");
            exitCode = 1;
        }

        System.out.println("Command " + (args.length > 0 ? args[0] : "") + " exit with code " + exitCode);

        // Ends the JVM with the handler's result, so callers such as install scripts see 0 for
        // success and 1 for failure.
        System.exit(exitCode);
    }

    /**
     * Needs args[1] as the path to the XML startup file, converts its authentication section with
     * ConfigAAAXMLJsonConvertor, and writes three JSON files into the current working directory.
     */
    private static int printAAAInJson(String[] args) {

        if (args.length < 2) {
            System.out.println("missing full path of cogstartup.xml file");
            return 1;
        }

        String filePath = args[1];

        File cogstartupFile = new File(filePath);
        if (cogstartupFile.exists()) {

            try {
                JsonObject jsonAAA = new JsonObject();
                ConfigAAAXMLJsonConvertor convertor = new ConfigAAAXMLJsonConvertor(filePath);

                // Each part also goes to its own payload file, and both parts are combined below
                // into a third file.
                printToFile(convertor.getAuthentication().toString(), "AAA_authentication_payload.json");
                printToFile(convertor.getAuthProviders().toString(), "AAA_providers_payload.json");

                // The combined object has two keys, "AAA.authentication" and "AAA.authProviders",
                // holding the same objects written to the separate files above.
                jsonAAA.put("AAA.authentication", convertor.getAuthentication());
                jsonAAA.put("AAA.authProviders", convertor.getAuthProviders());
                printToFile(jsonAAA.toString(), "AAA_Get.json");


            } catch (ConfigurationException e) {
                e.printStackTrace();
                return 1;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return 1;
            } catch (Exception e) {
                System.out.println("Unexpected exception: " + "\r\n" + e.getMessage());
                return 1;
            }

        }

        return 0;
    }

    /**
     * The writer creates or truncates the named file and is closed by try-with-resources;
     * FileNotFoundException reaches the caller when the file cannot be opened.
     */
    private static void printToFile(String value, String fileName) throws FileNotFoundException {
        try (PrintWriter out = new PrintWriter(fileName)) {
            out.println(value);
        }
    }

    /**
     * Requires only the command and an existing install path; all further work, including logging,
     * is done by ConfigUtilApacheDS.switchCogstartup.
     */
    private static int switchCogstartup (String[] args)
    {
        // args[0]: command option
        // args[1]: install path
        File rootpath = checkArgs(args, 2);
        if (rootpath == null)
            return 1;

        return ConfigUtilApacheDS.switchCogstartup(args, rootpath, javaExePath);
    }
    /**
     * Migrates the startup file only when its recorded version is before 166; the migration
     * gathers properties with collectFlipperConfig and writes them into the startup file.
     */
    private static int migrateZKConfig(String[] args) {

        int res = 0;

        // args[0]: command option
        // args[1]: install path
        File rootpath = checkArgs( args, 2 );
        if (rootpath == null){
            ConfigUtilLog.log("Missing Install root path as an argument after command " + args[0]);
            return 1;
        }

        ConfigUtilLog.prepare( rootpath, javaExePath, args, "");

        File cogstartupFile = new File (rootpath, "configuration/cogstartup.xml");
        Document cogdoc = ConfigUtilXML.load(cogstartupFile);
        boolean bNeedMigrate = false;
        // When the startup file cannot be loaded, no migration is tried and the result stays 0.
        if  (cogdoc != null)
        {
           bNeedMigrate = ConfigUtilXML.versionBefore(cogdoc, 166f);
        }
        if(bNeedMigrate)
        {
             ConfigUtilLog.log("cogstartup.xml is from previous release, and needs to be upgraded.");
             Properties properties = ConfigUtilFile.collectFlipperConfig(rootpath);
             // A null or empty property set means nothing could be converted, so the command
             // reports failure and does not touch the startup file.
             if (properties == null || properties.isEmpty())
             {
                 ConfigUtilLog.log("Failed to convert zookeeper config data from: " + rootpath + "/configuration/installData.properties");
                 res = 1;

             }
             else
               ConfigUtilXML.updateCogstartupForFlipperConfig(rootpath, properties);
        }

        // Every logged handler ends with a separator and a close carrying the result and the
        // command name, in that order.
        ConfigUtilLog.logSep();
        ConfigUtilLog.close(res, "migrateZKConfig");
        return res;

    }

    /**
     * Needs only the install path; the conversion result from ConfigUtilXML becomes the exit code.
     */
    private static int convertServiceRegFile(String[] args) {

        // args[0]: command option
        // args[1]: install path
        File rootpath = checkArgs( args, 2 );
        if (rootpath == null)
            return 1;

        int res = 0;

        ConfigUtilLog.prepare( rootpath, javaExePath, args, "");

        res = ConfigUtilXML.convertServiceRegFile(rootpath);

        ConfigUtilLog.logSep();
        ConfigUtilLog.close(res, "convertServiceRegFile");

        return res;

    }

    /**
     * Checks the password in args[1] with ConfigUtilCredentials and maps valid to 0 and invalid to
     * 1; it uses no install root and writes no log.
     */
    public static int validateWindowsPassword(String[] args){
    	boolean isValid = false;
    	if (args.length < 2)
    		return 1;
    	ConfigUtilCredentials credValidator = new ConfigUtilCredentials();
    	isValid = credValidator.validateWindowsCredReq(args[1]);
		
		return isValid ? 0:1;
    }


    /**
     * Returns the install root from args[1], or null after printing the reason, when args has
     * fewer than expectedArgsLengh entries or the path does not exist; callers pass at least 2 so
     * args[1] is present.
     */
    protected static File checkArgs( String[] args, int expectedArgsLengh ) {

        //check input arguments
        if( args.length < expectedArgsLengh)
        {
            System.out.println( "The options length is not valid:  " + args.length);
            return null;
        }

        String installPath = args[1];

        File rootpath = new File( installPath );
        if (!rootpath.exists())
        {
            System.out.println( "File path '" + installPath + "' doesn't exist.");
            return null;
        }

        // Side effect kept for the whole run: later code in the same JVM can read the install root
        // from the install.dir property.
        System.setProperty( "install.dir", installPath );

        return rootpath;
    }

    /**
     * Loads the install data properties, sets Configuration.LegacyLaunchable to args[2] exactly as
     * given, and writes the file back; the write result is the exit code.
     */
    private static int setLegacyLaunchable(String[] args) {

        // args[0]: command option
        // args[1]: norbevia rootpath
        // args[2]: hasLegacyLaunchable
        File rootpath = checkArgs( args, 3 );
        if (rootpath == null)
            return 1;

        int res = 0;
        String hasLegacyLaunchable = args[2];

        ConfigUtilLog.prepare( rootpath, javaExePath, args, "");

        Properties properties = ConfigUtilFile.loadInstallDataFile( rootpath );
        properties.put("Configuration.LegacyLaunchable", hasLegacyLaunchable);
        // update installData.properties
        res = ConfigUtilFile.updateInstallDataFile( rootpath, properties );

        ConfigUtilLog.logSep();
        ConfigUtilLog.close(res, "setLegacyLaunchable");

        return res;
    }

    /**
     * Takes no input beyond the install path; ConfigUtilPorts.findInformixPort supplies the
     * result.
     */
    private static int discoverInformixPort(String[] args) {

        // args[0]: command option
        // args[1]: install path
        File rootpath = checkArgs( args, 2);
        if(rootpath == null)
            return 1;

        int res = 0;

        ConfigUtilLog.prepare( rootpath, javaExePath, args, "");
        res = ConfigUtilPorts.findInformixPort();
        ConfigUtilLog.logSep();

        ConfigUtilLog.close(res, "discoverInformixPort");
        return res;
    }


    /**
     * The length check runs before checkArgs, and checkArgs is given args.length so its own count
     * check always passes and only the path is checked.
     */
    private static int discoverInformixDRDAPort(String[] args) {

        if (args.length <  3)
            return 1;

        // args[0]: command option
        // args[1]: install path
        // args[2]: norbevia_admin password
        File rootpath = checkArgs( args, args.length);
        if(rootpath == null)
            return 1;

        int res = 0;
        String password = args[2];

        ConfigUtilLog.prepare( rootpath, javaExePath, args, "");

        // find the Informix port and determine the right port
        res = ConfigUtilPorts.findInformixDRDAPort(rootpath, password);

        ConfigUtilLog.logSep();

        ConfigUtilLog.close(res, "discoverInformixDRDAPort");
        return res;
    }


    /**
     * With args {"-discoverPorts", "/opt/x", "firstall", "pw"} both flags become true, the
     * password is "pw" and the log name is "discoverPorts-firstall"; any other third argument
     * leaves both flags false and the password empty.
     */
    private static int discoverPorts(String[] args) {

        if (args.length <  3)
            return 1;

        // args[0]: command option
        // args[1]: install path
        // args[2]: firstall
        File rootpath = checkArgs( args, args.length);
        if(rootpath == null)
            return 1;

        int res = 0;
        String isFirst = args[2];
        boolean checkapacheDS = false;
        boolean isReadyToRun = false;
        String password = "";
        // Comparison ignores case, so "FirstAll" also selects the full run, which then needs a
        // fourth argument.
        if(isFirst.equalsIgnoreCase("firstall"))
        {
            checkapacheDS = true;
            isReadyToRun = true;
            // Returns before the log is prepared, so a missing password leaves no log entry.
            if (args.length <  4)
                return 1;
            password = args[3]; //norbevia_admin password
        }

        // The third argument is part of the log name, so runs with different modes are told apart
        // in the log.
        ConfigUtilLog.prepare( rootpath, javaExePath, args, "discoverPorts-" + isFirst);

        res = ConfigUtilPorts.outputPorts(rootpath, checkapacheDS, password, isReadyToRun);

        ConfigUtilLog.logSep();

        ConfigUtilLog.close(res, "discoverPorts-" + isFirst);
        return res;
    }

    /**
     * Asks for the "app_cus" and "flipper" entries through the shared REST retrieval path.
     */
    private static int getZKConfig(String[] args) {

        ArrayList<String> configlist = new ArrayList<>();
        configlist.add("app_cus");
        configlist.add("flipper");

        return retrieveConfig(args, configlist, "getZKConfig");
    }

    /**
     * Same as getZKConfig but with "standbycm_cus" in place of "app_cus".
     */
    private static int getZKConfigCM(String[] args) {

        ArrayList<String> configlist = new ArrayList<>();
        configlist.add("flipper");
        configlist.add("standbycm_cus");

        return retrieveConfig(args, configlist, "getZKConfigCM");

    }

    /**
     * Passes an empty list, so the REST call only checks the credentials; retrieveConfig labels
     * this case "Test login" in its messages.
     */
    public static int testLogin(String[] args) {

        ArrayList<String> configlist = new ArrayList<>();

        return retrieveConfig(args, configlist, "testLogin");

    }

    private static int getConfigREST(String[] args) {

        ArrayList<String> configlist = new ArrayList<>();
        configlist.add("flipper");

        // Exactly six arguments select the standby list; for example six args give {"flipper",
        // "stanbycm_r2r"}, while three to five give {"flipper", "app_r2r"}.
        if (args.length == 6) {
            configlist.add("stanbycm_r2r"); //standby 1CM
        }
        else {
            configlist.add("app_r2r");
        }

        return retrieveConfig(args, configlist, "getConfigREST");

    }

    /**
     * Shared REST path: accepts 3 to 6 arguments, takes the portal URL from args[2] and the
     * credentials from ConfigUtilHelper.grabCredential, then asks makeRESTCall for the listed
     * config entries.
     */
    private static int retrieveConfig(String[] args, ArrayList<String> configs, String optionname) {
        if(args.length > 6 || args.length < 3)
            return 1;

        File rootpath = checkArgs( args, args.length);
        if(rootpath == null)
            return 1;

        ConfigUtilLog.prepare( rootpath, javaExePath, args, "");

        int res = 0;

        String portalURL = args[2];
        String []credentials = ConfigUtilHelper.grabCredential(args);
        // The message text depends on the option name, so the shared failure line reads "Unable to
        // Test login" or "Unable to Query configuration data".
        String msg = optionname.equals("testLogin") ?  "Test login" : "Query configuration data";
        // A null from grabCredential means the user name, password or namespace could not be read,
        // so no REST call is made and the result is 1.
        if(credentials == null)
        {
            ConfigUtilLog.log("The user name, password or namespace id is not valid.");
            res = 1;
        } else {
            res = ConfigUtilHelper.makeRESTCall(portalURL, credentials, configs, msg, rootpath);
        }


        // Only a result of exactly 1 adds the failure line; the result is still logged and
        // returned either way.
        if(res == 1)
            ConfigUtilLog.log("Unable to " + msg);

        ConfigUtilLog.logSep();
        ConfigUtilLog.close(res, optionname);
        return res;
    }


    /**
     * Needs only the install path; ConfigUtilApacheDS.switchToNorbeviaEx does the work with the
     * full argument array.
     */
    private static int switchToNorbeviaEx(String[] args) {

        // args[0]: command option
        // args[1]: install path
        File rootpath = checkArgs( args, 2 );
        if (rootpath == null)
            return 1;

        return ConfigUtilApacheDS.switchToNorbeviaEx(args, rootpath, javaExePath);
    }


    /**
     * Requires at least four arguments and passes them unchanged to ConfigUtilApacheDS.createUser.
     */
    private static int createUser(String[] args) {

        // args[0]: -createUser
        // args[1]: install path
        File rootpath = checkArgs( args, 4 );
        if (rootpath == null)
            return 1;

        return ConfigUtilApacheDS.createUser(args, rootpath, javaExePath);
    }


    /**
     * Reshapes four user arguments into the seven-element form
     * ConfigUtilApacheDS.createApacheDSAdmin reads: command, install path, host, port, a fixed
     * value, then the new user name and password.
     */
    private static int createApacheDSAdmin(String[] args) {

        // args[0]: -createApacheDSAdmin
        // args[1]: install path
        // args[2]: new user name
        // args[3]: new password
        File rootpath = checkArgs( args, 4 );
        if (rootpath == null)
            return 1;

        // For {"-createApacheDSAdmin", "/opt/x", "admin2", "pw"} the array becomes
        // {"-createApacheDSAdmin", "/opt/x", "localhost", port, "secret", "admin2", "pw"}.
        String []newArgs = new String[7];
        newArgs[0] = args[0];
        newArgs[1] = args[1];
        newArgs[2] = "localhost";
        // The port comes from Configuration.ApacheDSPort in the install data file.
        newArgs[3] = getInstallApacheDSPort( rootpath );
        newArgs[4] = "secret";
        newArgs[5] = args[2];
        newArgs[6] = args[3];

        return ConfigUtilApacheDS.createApacheDSAdmin(newArgs, rootpath, javaExePath);
    }


    /**
     * Needs only the install path and passes the original arguments through.
     */
    private static int configApacheDSLinuxStartup(String[] args) {

        // args[0]: command option
        // args[1]: install path
        File rootpath = checkArgs( args, 2 );
        if (rootpath == null)
            return 1;

        return ConfigUtilApacheDS.configApacheDSLinuxStartup(args, rootpath, javaExePath);
    }


    private static int configApacheDSWrapper(String[] args) {

        // args[0]: command option
        // args[1]: install path
        File rootpath = checkArgs( args, 2 );
        if (rootpath == null)
            return 1;

        return ConfigUtilApacheDS.configApacheDSWrapper(args, rootpath, javaExePath);
    }


    private static int configApacheDSInstanceWrapper(String[] args) {

        // args[0]: command option
        // args[1]: install path
        File rootpath = checkArgs( args, 2 );
        if (rootpath == null)
            return 1;

        return ConfigUtilApacheDS.configApacheDSInstanceWrapper(args, rootpath, javaExePath);
    }


    /**
     * Appends the stored port as a third argument; the port is checked for null before
     * ConfigUtilApacheDS.configApacheDSPort is called, and a missing port returns 1.
     */
    private static int configApacheDSPort(String[] args) {

        // args[0]: command option
        // args[1]: install path
        File rootpath = checkArgs( args, 2 );
        if (rootpath == null)
            return 1;

        String []newArgs = new String[3];
        newArgs[0] = args[0];
        newArgs[1] = args[1];
        String installPort = getInstallApacheDSPort(rootpath);
        if (installPort == null)
            return 1;
        newArgs[2] = installPort;

        return ConfigUtilApacheDS.configApacheDSPort(newArgs, rootpath, javaExePath);
    }


    /**
     * Reads Configuration.ApacheDSPort from the install data file; Properties.get returns null
     * when the key is absent.
     */
    private static String getInstallApacheDSPort(File rootpath) {

        Properties properties = ConfigUtilFile.loadInstallDataFile( rootpath );
        return (String) properties.get( "Configuration.ApacheDSPort" );
    }


    /**
     * For {"-exportUsers", "/opt/x", "pw", "out.ldif"} the rebuilt array is {"-exportUsers",
     * "/opt/x", "localhost", port, "pw", "out.ldif"}, so the admin password and target file shift
     * from positions 2 and 3 to 4 and 5.
     */
    private static int exportUsers(String[] args) {

        // args[0]: -exportUsers
        // args[1]: install path
        // args[2]: norbevia_admin password
        // args[3]: file to export users
        File rootpath = checkArgs( args, 4 );
        if (rootpath == null)
            return 1;

        String []newArgs = new String[6];
        newArgs[0] = args[0];
        newArgs[1] = args[1];
        newArgs[2] = "localhost";
        newArgs[3] = getInstallApacheDSPort( rootpath );
        newArgs[4] = args[2];
        newArgs[5] = args[3];

        return ConfigUtilApacheDS.exportUsers(newArgs, rootpath, javaExePath);
    }

    /**
     * Unlike exportUsers, does no port lookup and passes the three original arguments unchanged.
     */
    private static int exportUsersR5(String[] args) {

        // args[0]: -exportUsersR5
        // args[1]: install path
        // args[2]: file to export users
        File rootpath = checkArgs( args, 3 );
        if (rootpath == null)
            return 1;

        return ConfigUtilApacheDS.exportUsersR5(args, rootpath, javaExePath);
    }

    /**
     * Rebuilds six arguments like exportUsers, but with a fixed value at position 4 and the import
     * file moved from args[2] to position 5.
     */
    private static int importUsers(String[] args) {

        // args[0]: -importUsers
        // args[1]: install path
        // args[2]: file for import users
        File rootpath = checkArgs( args, 3 );
        if (rootpath == null)
            return 1;

        String []newArgs = new String[6];
        newArgs[0] = args[0];
        newArgs[1] = args[1];
        newArgs[2] = "localhost";
        newArgs[3] = getInstallApacheDSPort( rootpath );
        newArgs[4] = "secret";
        newArgs[5] = args[2];

        return ConfigUtilApacheDS.importUsers(newArgs, rootpath, javaExePath);
    }


}
