package com.ibm.bi.configutil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Scanner;

// This class includes necessary functions to read and write the install information from/to the file installdata.properties.
public class ConfigUtilFile
{
    /**
     * Resolved against the root directory passed to each method, not the process working
     * directory.
     */
    private static final String INSTALLDATA_PROPFILE = "configuration/installData.properties";

    /**
     * Switch rootpath/srcFileName to rootpath/targetFileName, backing up an existing rootpath/targetFileName to rootpath/backupFileName
     * 
     * @param rootpath
     * @param srcFileName
     * @param targetFileName
     * @param backupFileName
     * @return 0: success
     *         1: failed
     */
    public static int switchFile(File rootpath, String srcFileName, String targetFileName, String backupFileName)
    {
        int res = 0;
        try
        {
            // validate the source file
            File srcFile = new File(rootpath, srcFileName);
            if (!srcFile.exists())
            {
                ConfigUtilLog.log("The file '" + srcFileName + "' doesn't exist. Failed to switch to '" + targetFileName
                        + "'.");
                return 1;
            }

            // back up the existing file, and copy the source file to the target file.
            File targetFile = new File(rootpath, targetFileName);
            // If the backup file already exists, this copy has no REPLACE_EXISTING and throws, so
            // the method returns 1 before the target is overwritten.
            if (targetFile.exists())
            {
                File bakFile = new File(rootpath, backupFileName);
                Files.copy(targetFile.toPath(), bakFile.toPath());
            }

            // Runs only after any backup copy succeeded, so the old target is never replaced
            // without first being saved.
            Files.copy(srcFile.toPath(), targetFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);

            ConfigUtilLog.log("The file '" + srcFileName + " is switched to '" + targetFileName
                    + "'.");
        }
        catch (IOException e)
        {
            ConfigUtilLog.log("Unable to switch file '" + srcFileName + "' to '" + targetFileName + "'. - "
                    + e.getMessage());
            res = 1;
        }

        return res;
    }

    /**
     * Grab the properties from installdata.properties file
     * 
     * @param rootDirectory
     * @return Properties
     */
    public static Properties loadInstallDataFile(File rootDirectory)
    {
        // A missing or unreadable file yields an empty Properties rather than null, so callers can
        // test isEmpty().
        Properties properties = new Properties();

        File pFile = new File(rootDirectory, INSTALLDATA_PROPFILE);

        if (pFile.exists())
        {
            try (FileInputStream fileInput = new FileInputStream(pFile))
            {

                // Properties.load reads the stream as ISO-8859-1 and honours escapes, while
                // storeProperties escapes only the backslashes of values, so keys with '=' or ':',
                // or entries with non-Latin-1 characters, may not read back unchanged.
                properties.load(fileInput);
                fileInput.close();
            }
            catch (Exception e)
            {
                ConfigUtilLog.log("Exception when try to load installdata.properties file."
                        + e.toString());
            }
        }

        return properties;
    }

    /**
     * Update or create the install data file with input properties.
     * 
     * @param rootDirectory
     * @param properties
     * @return 0: success
     *         1: failed
     */
    public static int updateInstallDataFile(File rootDirectory, Properties properties)
    {
        int res = 0;
        // FileOutputStream truncates, so the file is rewritten with exactly the given
        // properties; the configuration directory must already exist.
        try (OutputStream out = new FileOutputStream(new File(rootDirectory,
                INSTALLDATA_PROPFILE)))
        {
            storeProperties(properties, out, "Generated");
            out.close();

            ConfigUtilLog.log("Created/Updated the file " + INSTALLDATA_PROPFILE);
        }
        catch (Exception e)
        {
            ConfigUtilLog.log("Exception when output file " + INSTALLDATA_PROPFILE + ". "
                    + e.toString());
            res = 1;
        }

        return res;
    }

    // Writes the properties as plain key=value lines, escaping only the backslashes of values.
    private static void storeProperties(Properties props, OutputStream out, String comments)
            throws IOException
    {
        // Unlike Properties.store, only a value's backslashes are escaped (doubled), so that
        // Properties.load reads them back; each entry is written as key=value in ISO-8859-1.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
                out, "8859_1"));

        if (comments != null)
        {
            bw.write("#");
            bw.write(comments);
            bw.newLine();
        }

        // The second comment line is the write time, so two writes of the same properties never
        // produce identical files.
        bw.write("#" + new Date().toString());
        bw.newLine();

        Enumeration<Object> e = props.keys();
        while (e.hasMoreElements())
        {
            // Every key and value must be a String; any other type throws ClassCastException and
            // leaves the file partly written.
            String key = (String) e.nextElement();
            String val = (String) props.get(key);

            bw.write(key + "=" + val.replace("\\", "\\\\"));
            bw.newLine();
        }

        bw.flush();
    }

    /**
     * Collect information needed by flipper from the old zookeeper settings.
     * 
     * @param rootpath
     */
    public static Properties collectFlipperConfig(File rootpath)
    {
        Properties retProps = new Properties();

        // The zkserver.1 entry takes precedence: localZookeeper.serverPorts is consulted only when
        // it is absent.
        Properties properties = loadInstallDataFile(rootpath);
        if (!properties.isEmpty())
        {
            if (properties.get("zkserver.1") != null)
            {
                ConfigUtilLog.log("Converting zookeeper client config info to flipper");
                retProps = convertZKFromRemote(properties);
            }
            else if (properties.get("localZookeeper.serverPorts") != null)
            {
                ConfigUtilLog.log("Converting zookeeper server config info into flipper");
                retProps = convertZKFromLocal(properties);
            }
        }

        // Empty when neither key is present, but null when the chosen key holds an empty string.
        return retProps;
    }

    private static Properties convertZKFromLocal(Properties properties)
    {
        String zkValue = properties.getProperty("localZookeeper.serverPorts");
        // The value needs at least one ':'; without it ports[1] throws
        // ArrayIndexOutOfBoundsException.
        if (!zkValue.isEmpty())
        {
            String[] ports = zkValue.split(":");
            Properties retProps = new Properties();
            // For "2181:2888" the contact port is 2181, the sync port 2888, and the coordination
            // port reuses 2181.
            retProps.put("configGroupContactPort", ports[0]);
            retProps.put("configGroupMemberSyncPort", ports[1]);
            retProps.put("configGroupMemberCoordinationPort", ports[0]);

            String hostname = ConfigUtilXML.getHostName();
            String groupName = "GRP_" + hostname;
            retProps.put("configGroupName", groupName);
            retProps.put("configGroupContactHost", hostname);
            return retProps;
        }

        return null;
    }

    private static Properties convertZKFromRemote(Properties properties)
    {
        String zkValue = properties.getProperty("zkserver.1");
        if (!zkValue.isEmpty())
        {
            // Expects "host:port", e.g. "zk1:2181" gives host zk1, contact port 2181 and group
            // GRP_zk1; a value without ':' throws ArrayIndexOutOfBoundsException.
            String[] hostNPorts = zkValue.split(":");
            String remoteHost = hostNPorts[0];
            String contactPort = hostNPorts[1];
            Properties retProps = new Properties();
            retProps.put("configGroupContactPort", contactPort);
            retProps.put("configGroupContactHost", remoteHost);
            retProps.put("configGroupName", "GRP_" + remoteHost);

            HashMap<String, String> flipperPorts = new HashMap<String, String>();
            ConfigUtilPorts.findFlipperPorts(flipperPorts);

            // Properties rejects null values, so if findFlipperPorts leaves either key unset this
            // put throws NullPointerException.
            retProps.put("configGroupMemberSyncPort", flipperPorts.get("configGroupMemberSyncPort"));
            retProps.put("configGroupMemberCoordinationPort",
                    flipperPorts.get("configGroupMemberCoordinationPort"));
            return retProps;
        }

        return null;
    }

    /**
     * Replaces every line that starts with startString, not just the first; an empty startString
     * therefore replaces every line.
     */
    public static int replaceLineStartWith(String path, String startString, String replacingLine)
    {
        int res = 0;

        try
        {
            // read the file, replacing the lines that start with startString
            StringBuilder sb = new StringBuilder();

            try (BufferedReader reader = new BufferedReader(new FileReader(path)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (line.startsWith(startString))
                    {
                        line = replacingLine;
                    }

                    sb.append(line);
                    // Line endings are rewritten as "\n" and a final newline is always added, whatever
                    // the file used before.
                    sb.append("\n");
                }
            }

            // The whole file is held in memory and rewritten in place; FileReader and FileWriter
            // use the platform default charset.
            try (FileWriter out = new FileWriter(path))
            {
                out.append(sb);
            }
        }
        catch (IOException e)
        {
            ConfigUtilLog.log("Unable to modify file '" + path + "'. - " + e.getMessage());

            res = 1;
        }

        return res;
    }

    /**
     * Append the given line to the end of the given file. Return 0 if succeed. Return 1 if failed.
     * 
     * @param path
     * @param lineToAppend
     * @return 0 - success
     *         1 - failed
     */
    public static int appendLineToFile(String path, String lineToAppend)
    {
        int res = 0;

        FileWriter fWriter = null;
        BufferedWriter bWriter = null;
        try
        {
            // fWriter is in 'append' mode
            fWriter = new FileWriter(new File(path).getAbsolutePath(), true);
            bWriter = new BufferedWriter(fWriter);
            // No line separator is added, so the caller must include any needed newline in
            // lineToAppend.
            bWriter.write(lineToAppend);
        }
        catch (IOException e)
        {
            ConfigUtilLog.log("Unable to modify file '" + path + "'. - " + e.getMessage());

            res = 1;
        }
        finally
        {
            try
            {
                if (bWriter != null)
                {
                    // Closing the BufferedWriter flushes it and closes fWriter as well; the second
                    // close has no further effect.
                    bWriter.close();
                }
                if (fWriter != null)
                {
                    fWriter.close();
                }
            }
            catch (IOException e)
            {
                ConfigUtilLog.log("Unable to close file '" + path + "'. - " + e.getMessage());

                res = 1;
            }
        }

        return res;
    }

    /**
     * Returns true if the specified file contains the provided line.
     * 
     * @param path
     * @param line
     * @return
     */
    public static boolean checkIfLineExists(String path, String line)
    {
        Boolean lineExists = false;

        Scanner scanner = null;
        try
        {
            // A missing file throws FileNotFoundException, which is logged and reported as false.
            scanner = new Scanner(new File(path));

            while (scanner.hasNextLine())
            {
                String currentLine = scanner.nextLine();
                // Whole-line, case-sensitive match; leading or trailing spaces make lines differ.
                if (line.equals(currentLine))
                {
                    lineExists = true;
                    break;
                }
            }
        }
        catch (IOException e)
        {
            ConfigUtilLog.log("Unable to check if '" + line + "' exists in '" + path + "'. - "
                    + e.getMessage());
        }
        finally
        {
            if (scanner != null)
            {
                scanner.close();
            }
        }
        return lineExists;
    }
}
